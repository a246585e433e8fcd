/*
 * Builds the login screen. It inflates the layout, tints the reset and register links with the
 * theme's primary colour, shows the host, and passes login, reset and register clicks to the
 * activity's LoginController. The login button starts disabled, and a shared TextWatcher re-runs
 * the empty-field check after each edit to either field. That check enables the button and
 * switches its colour only when both fields hold text. Once the view exists, lines read from a
 * legal-info file feed a RecyclerView; a failed read is caught, leaves the list empty and hides
 * the legal heading. The host activity must be a HomeActivity, or the casts throw.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterItemsAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.Objects

class LoginDialogFragment : Fragment() {

    internal lateinit var view: View
    internal lateinit var loginButton : TextView
    internal lateinit var resetPassword : TextView
    internal lateinit var register : TextView
    internal lateinit var userName  : EditText
    internal lateinit var password : TextInputEditText
    internal lateinit var endPoint : TextView
    internal lateinit var loginController : LoginController
    /**
     * Legal entries shown in the list; it stays empty when the file cannot be read, and the legal
     * heading is then hidden.
     */
    internal var buttons : ArrayList<String> = ArrayList<String>()

    /**
     * Attached to both the user name and password fields, so any edit to either one decides again
     * whether login may be pressed.
     */
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }
    }

    // Reads the legal entries, one per line, from the app's files directory
    private fun getArrayOfStrings(): ArrayList<String> {
        var path = activity?.filesDir?.absolutePath
        path = path + "/legal-info/order" + ".txt"
        val br: BufferedReader
        val list = ArrayList<String>()
        // Opening throws FileNotFoundException, which is an IOException, when the file is absent;
        // the caller catches it, so a missing file gives no legal items.
        br = BufferedReader(FileReader(path))
        // Each line becomes one entry in file order: a two-line file gives a list of size 2, and
        // an empty file gives an empty list.
        var line: String? = br.readLine()
        while (line != null) {
            list.add(line);
            line = br.readLine();
        }
        br.close();
        return list;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.login_dialog_layout, container, false)

        // The theme's primaryColor must be non-null, because the !! below throws otherwise; it
        // tints both the reset and register links.
        var mainColor = (Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).agyliaApplication.appTheme

        val primaryColor = mainColor?.primaryColor
        loginButton = view.findViewById<TextView>(R.id.login_login_btn)
        resetPassword = view.findViewById<TextView>(R.id.login_reset_pass_btn)
        resetPassword.setTextColor(ColorParsing.ParseRGBA(primaryColor!!))
        register = view.findViewById<TextView>(R.id.login_register_btn)
        legalList = view.findViewById<RecyclerView>(R.id.login_legal_list)
        register.setTextColor(ColorParsing.ParseRGBA(primaryColor!!))
        userName = view.findViewById<EditText>(R.id.login_user_name_txt)
        password = view.findViewById<TextInputEditText>(R.id.login_password)
        endPoint = view.findViewById<TextView>(R.id.login_end_point_txt)

        // The register link is hidden when the registration value is null or empty; any other
        // value leaves it as inflated.
        if((Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).agyliaApplication.applicationScope?.getRegistration() == null) { register.visibility = View.INVISIBLE }
        else{   if((Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).agyliaApplication.applicationScope?.getRegistration() == ""){
                register.visibility = View.INVISIBLE
        } }
        loginController = (Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).loginController

        // Starts disabled; checkFieldsForEmptyValues in onViewCreated then sets the real state and
        // colour.
        loginButton.isEnabled = false
        // The fields are read at click time, so the text sent is the text present then, not the
        // text present when the listener was set.
        loginButton.setOnClickListener{ loginController.performAuthenticate(userName.text.toString(), password.text.toString()) }
        resetPassword.setOnClickListener{ loginController.showResetPasswordDialog() }
        register.setOnClickListener{ loginController.showRegisterDialog() }

        userName.addTextChangedListener(mTextWatcher)
        password.addTextChangedListener(mTextWatcher)
        endPoint.setText((Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).agyliaApplication.applicationScope?.getHost())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An IOException from reading the file skips the adapter setup and leaves buttons empty.
        try {
            buttons = getArrayOfStrings()
            legalList = view!!.findViewById<RecyclerView>(R.id.login_legal_list)
            legalList.adapter = RegisterItemsAdaptor(loginController, buttons)
            val manager = LinearLayoutManager(context)
            legalList.layoutManager = manager
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // With no legal entries the list has nothing to show, so the legal heading is removed from
        // the layout as well.
        if(buttons.size < 1){ view!!.findViewById<TextView>(R.id.login_legal_txt).visibility = View.GONE }

        // Runs once here because no text change fires before the user types, so the button gets
        // its correct state and colour from the start.
        checkFieldsForEmptyValues()

    }

    /**
     * Enables login only when both fields are non-empty and then colours it. For example, user
     * name "a" with an empty password gives a disabled, grey button, while both fields filled
     * gives an enabled button in colorPrimary. It uses the view field, so it must run after
     * onCreateView.
     */
    internal fun checkFieldsForEmptyValues() {
        // This is the same view as loginButton, found by its id, so the enabled state set here is
        // what the colour check below reads.
        val button = view!!.findViewById<TextView>(R.id.login_login_btn)
        val name = userName.getText().toString()
        val passwordText = password.getText().toString()
        button.isEnabled = if (name == "" || passwordText == "") false else true
        if(loginButton.isEnabled) loginButton.setBackgroundColor((Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).resources.getColor(R.color.colorPrimary)) else loginButton.setBackgroundColor((Objects.requireNonNull(activity, "null cannot be cast to non-null type com.obvotec.agylia.agylia.HomeActivity.HomeActivity") as HomeActivity).resources.getColor(R.color.materialGrey300))
    }

    /**
     * Assigned in onCreateView and again in onViewCreated from the same id.
     */
    internal lateinit var legalList: RecyclerView
}
