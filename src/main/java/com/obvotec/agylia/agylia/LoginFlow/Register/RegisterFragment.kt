/*
 * Collects registration input (username or e-mail, password, an accept switch and server-defined
 * profile fields) and passes it to the login controller's confirm dialog. onViewCreated makes
 * every text change and switch toggle rerun checkFields. It reads lines from legal-info/order.txt
 * for the config list and asks PAPIEndpoint for the profile fields. Fetched fields fill fieldsMap
 * (label to server name) and registerValues (label to empty string) before the fields adapter is
 * built, and that adapter gets this fragment and the same registerValues map. checkFields
 * recomputes the next button's state and rebinds its click handler on every call.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registration form. The next button is enabled only when the password matches the regex, the
 * username is non-empty (a valid e-mail when it is the e-mail), the accept switch is on and every
 * value in registerValues is non-empty.
 */
class RegisterFragment : Fragment() {
    var fragmentView: View? = null
    /**
     * Keys are "Username", "Password" and each shown field label. At click time choice values are
     * added under the field name, plus "Email Address" in e-mail mode. Any value whose toString is
     * empty keeps the next button disabled.
     */
    internal var registerValues = LinkedHashMap<String, Any>()
    /**
     * Maps a label to the server field name and is sent to the confirm dialog together with
     * registerValues.
     */
    internal var fieldsMap = LinkedHashMap<String, String>()
    internal lateinit var fieldsList: RecyclerView
    /**
     * One entry per line of order.txt, in file order; stays empty when the file cannot be read.
     */
    internal var buttons = ArrayList<String>()
    internal lateinit var configList: RecyclerView
    internal lateinit var acceptSwitch: Switch
    // Stays empty when the profile fields cannot be fetched.
    internal var field = Field()
    /**
     * Null only when the fragment has no arguments. The username watcher then takes the e-mail
     * branch because it tests == false, while checkFields and getFields test == true.
     */
    private val useEmailAsUsername: Boolean?
        get() = arguments?.getBoolean("useEmailAsUsername")

    internal lateinit var fieldListAdaptor: RegisterFieldsAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.register_fragment_layout, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reruns the checks each time the fragment comes back; onViewCreated has already set
        // acceptSwitch by this point.
        checkFields()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view
        fieldsList = view.findViewById(R.id.fields_list) as RecyclerView

        val application = activity?.application as AgyliaApplication
        val applicationScope = application.applicationScope
        applicationScope!!.registration


        // In e-mail mode the username box is relabelled as the e-mail address, and the "mail"
        // profile field is later dropped in getFields.
        if (useEmailAsUsername == true) {
            val usernameLabel = view?.findViewById(R.id.usernameLayout) as TranslatedTextInputLayout
            usernameLabel.hint = activity?.resources?.getString(R.string.email_address)
            val username = view?.findViewById(R.id.username) as TextInputEditText
            username.invalidate()

        }


        try {
            buttons = getArrayOfStrings()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val doneButton = view.findViewById(R.id.done_btn) as View

        // Done leaves the form through the activity's back handling, without submitting.
        doneButton.setOnClickListener {
            activity!!.onBackPressed()
        }

        // Seeds both credential keys so the empty-value scan in checkFields sees them before any
        // typing.
        registerValues["Username"] = (view?.findViewById(R.id.username) as TextInputEditText).text.toString()
        registerValues["Password"] = (view?.findViewById(R.id.password) as TextInputEditText).text.toString()

        (view?.findViewById(R.id.username) as TextInputEditText).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (useEmailAsUsername == false) {
                    checkFields()
                } else {
                    // An invalid email also sets the error; checkFields then turns the button off.
                    // The value is still stored below.
                    if (isValidEmail(s.toString())) {
                        checkFields()
                    } else {
                        (view?.findViewById(R.id.username) as TextInputEditText).setError("Enter a valid email address", null)
                        checkFields()
                    }

                }
                registerValues["Username"] = (view?.findViewById(R.id.username) as TextInputEditText).text.toString()
            }


            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Ignore
            }

            override fun afterTextChanged(s: Editable) {
                // Ignore
            }
        })


        (view?.findViewById(R.id.password) as TextInputEditText).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both values are stored before checkFields runs, so its registerValues scan sees
                // the current password text.
                registerValues["Username"] = (view?.findViewById(R.id.username) as TextInputEditText).text.toString()
                registerValues["Password"] = (view?.findViewById(R.id.password) as TextInputEditText).text.toString()
                checkFields()

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Ignore
            }

            override fun afterTextChanged(s: Editable) {
                // Ignore
            }
        })

        acceptSwitch = view.findViewById(R.id.agree_switch) as Switch
        translate(this.acceptSwitch)
        // Toggling the switch only reruns the checks; its state is read there and is not stored in
        // registerValues.
        acceptSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            checkFields()
        }
        // Asynchronous: the profile fields and their empty seed values arrive later, so the button
        // may be re-evaluated once they are in.
        getFields()

        // The cast means this fragment only works inside HomeActivity, and checkFields relies on
        // that as well.
        val loginController = (activity as HomeActivity).loginController
        configList = view.findViewById(R.id.config_list) as RecyclerView
        // buttons was read from order.txt above, so the config list is built from the already
        // loaded lines.
        configList.adapter = RegisterItemsAdaptor(loginController, buttons)
        configList.layoutManager = LinearLayoutManager(context)

        (view?.findViewById(R.id.nextbtn) as TranslatedButton).post {
            checkFields()
        }
    }

    private fun getFields() {
        val application = activity?.application as AgyliaApplication
        val service = PAPIEndpoint(application)
        service.GetProfileFields(object : Callback<Field> {
            override fun onResponse(call: Call<Field>, response: Response<Field>) {
                if (response.isSuccessful) {

                    // A successful response with no body throws here. field then refers to the
                    // same object that the application keeps.
                    application.fields = response.body()!!

                    field = application.fields!!

                    val fields = field.fields
                    // Only non-admin fields are kept; the loop below also removes "mail" in e-mail
                    // mode.
                    val nonAdminFields = fields.filter { it.isAdminOnly == false }
                    val fieldList = ArrayList<ProfileField>()
                    fieldList.addAll(nonAdminFields)

                    var i = 0
                    // Each removal resets i to 0 and rescans. Example: [A, mail, B] maps A at i=0,
                    // removes mail at i=1, remaps A at i=0, then maps B. The size guards stop
                    // indexing into a list that a removal has just emptied.
                    while (i < fieldList.size) {

                        if (fieldList.size >= 1) {
                            if (fieldList[i].isAdminOnly) {
                                fieldList.remove(fieldList[i])
                                i = 0
                            }
                        }

                        if (fieldList.size >= 1) {
                            if (useEmailAsUsername == true) {
                                if (fieldList[i].name == "mail") {
                                    fieldList.remove(fieldList[i])
                                    i = 0
                                }
                            }
                        }

                        if (fieldList.size >= 1) {
                            this@RegisterFragment.fieldsMap[fieldList[i].label] = fieldList[i].name
                            i++
                        }


                    }

                    // Each shown field starts as "", so the button stays disabled until every
                    // profile value is filled in.
                    if (fieldList.size >= 1) {
                        var i = 0
                        while (i < fieldList.size) {
                            registerValues[fieldList[i].label] = ""
                            i++
                        }
                    }


                    // Because field is the application's object, the filtered list is also what
                    // application.fields now holds. The click handler's choice loop walks this
                    // list.
                    field.fields = fieldList

                    // If the fragment was detached before the response arrived, the list is not
                    // bound.
                    if (context != null) {
                        setAdaptor(field)

                        fieldsList.adapter = fieldListAdaptor
                        fieldsList.layoutManager = LinearLayoutManager(context)

                    }

                }
            }

            // On failure nothing is retried, and only the two credential keys and the switch gate
            // the button.
            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
            }
        })
    }

    /**
     * Adds or overwrites a value without rerunning checkFields, so the button state only changes
     * on the next check.
     */
    fun updateRegisterFields(key: String, value: Any) {
        registerValues[key] = value
    }

    @Throws(IOException::class)
    private fun getArrayOfStrings(): ArrayList<String> {
        val customConfig = ArrayList<String>()
        var reader: BufferedReader? = null
        try {
            val filePath = "${activity?.filesDir?.absolutePath}/legal-info/order.txt"
            reader = BufferedReader(FileReader(filePath))
            var line = reader.readLine()
            while (line != null) {
                customConfig.add(line)
                // read next line
                line = reader.readLine()
            }
            reader.close()
        } catch (error: Exception) { }
        return customConfig
    }

    fun setAdaptor(field: Field?) {
        if (context != null) {
            // field must be non-null. Without a context the adapter stays uninitialised, which is
            // why its use in getFields sits behind the same context test.
            fieldListAdaptor = RegisterFieldsAdaptor(context!!, this, field!!, this.registerValues)
        }
    }

     /**
      * The pattern comes from a string resource, and matches() requires the whole password to fit
      * it, not just a substring.
      */
     fun isValidPassword(password: String) : Boolean {
         val pattern = Pattern.compile(activity?.resources?.getString(R.string.password_regx))
         val matcher = pattern.matcher(password)
         return matcher.matches()
     }

    /**
     * Uses Android's built-in e-mail pattern with a whole-string match.
     */
    fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

     /**
      * Every condition is evaluated without stopping early, so the password error text is always
      * refreshed even when another check already failed.
      */
     fun checkFields() {
         var enableButton = true
         val password = view?.findViewById(R.id.password) as TextInputEditText

         val isValidPass = isValidPassword(password.text.toString())
         if (!isValidPass) {
             val complexity = (activity as HomeActivity).translateString(activity?.resources?.getString(R.string.password_complexity)!!)
             password.setError(complexity,null)
             enableButton = false
         } else {
             password.setError(null)
         }
         // The emptiness test reads the live text box rather than registerValues; in e-mail mode
         // the text must also pass isValidEmail.
         if (((view?.findViewById(R.id.username) as TextInputEditText).text)!!.isEmpty() ||
             (useEmailAsUsername == true && !isValidEmail((view?.findViewById(R.id.username) as TextInputEditText).text.toString()))) {
             enableButton = false
         }
         if (!acceptSwitch.isChecked) {
             enableButton = false
         }

         // A single empty value anywhere, including an unfilled profile field, disables the
         // button.
         val fValuesIterator = registerValues.values.iterator()
         while (fValuesIterator.hasNext()) {
             if (fValuesIterator.next().toString().isEmpty()) {
                 enableButton = false
             }
         }


        // The click handler is replaced on every check and removed when disabled, so a disabled
        // button also has no listener.
        if (enableButton) {
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).isEnabled = true
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setBackgroundColor((activity as HomeActivity).resources.getColor(R.color.colorPrimary))
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setTextColor((activity as HomeActivity).resources.getColor(R.color.white))

            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setOnClickListener(View.OnClickListener { view ->
                (activity as HomeActivity).hideSoftKeyboard(view)

                // In e-mail mode the typed username is sent under the "mail" server name, standing
                // in for the profile field that getFields removed.
                if (useEmailAsUsername == true) {
                    this.fieldsMap["Email Address"] = "mail"
                    this.registerValues["Email Address"] = (this.view?.findViewById(R.id.username) as TextInputEditText).text.toString()
                }



                // Each choice spinner is found by its field label used as view tag. Its selection
                // is stored under the field name, so registerValues then holds both the label key
                // and the name key.
                for (f in field.fields) {
                    if (f.type == "choice") {
                        val choiceSpinner = fragmentView!!.findViewWithTag<Spinner>(f.label)
                        val choiceValue = choiceSpinner.selectedItem.toString()
                        this.registerValues[f.name] = choiceValue
                    }
                }
                (activity as HomeActivity).loginController.showConfirmRegisterDialog(this.fieldsMap, this.registerValues)

            })

        } else {
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setOnClickListener(null)
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).isEnabled = false
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500,null))
            (view?.findViewById(R.id.nextbtn) as TranslatedButton).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.materialGrey300,null))

        }
    }

    /**
     * Requires the hosting activity to be a BaseActivity, which does the actual translation.
     */
    fun translate(view: TextView) {
        (activity as BaseActivity).translateView(view)
    }
}
