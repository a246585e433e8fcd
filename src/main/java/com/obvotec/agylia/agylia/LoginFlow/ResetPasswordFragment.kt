/*
 * Lets the user type a user name and asks the login controller to start a password reset for it.
 * The submit button is enabled only while the field holds text. The text watcher rechecks the
 * field after every edit. A posted check runs the same test once the view is attached, so the
 * button state matches any text already in the field.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.R

class ResetPasswordFragment: Fragment() {

    /**
     * Assigned in onCreateView; checkFieldsForEmptyValues looks the button up through it, so that
     * method must not run before inflation.
     */
    internal lateinit var view: View
    internal lateinit var loginController: LoginController
    internal lateinit var userName: EditText

    /**
     * Only afterTextChanged does work; the other two callbacks are required by the interface and
     * left empty.
     */
    private val mTextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.reset_password_fragment_layout, container, false)
        this.loginController = (activity as BaseActivity).loginController
        userName = view.findViewById(R.id.user_name_txt)
        // The button starts disabled and grey, and stays so until the first check finds text.
        view.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = false
        view.findViewById<TranslatedButton>(R.id.submitButton).setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500, null))
        view.findViewById<TranslatedButton>(R.id.submitButton).setOnClickListener {
            // Sends the raw field text; nothing beyond the non-empty check is done before the
            // controller gets it.
            loginController.showProcessingPasswordDialog(userName.text.toString())
        }
        userName.addTextChangedListener(mTextWatcher)

        view.findViewById<View>(R.id.done_btn).setOnClickListener {
            activity?.onBackPressed()
        }
        view.post {
            checkFieldsForEmptyValues()
        }
        return view
    }

    internal fun checkFieldsForEmptyValues() {
        // Only an exact empty string disables the button, so a name of "  " counts as filled and
        // enables submit.
        if (userName.text.toString() == "") {
            view.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = false
            view.findViewById<TranslatedButton>(R.id.submitButton).setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500, null))
            view.findViewById<TranslatedButton>(R.id.submitButton)
                .setBackgroundColor(ResourcesCompat.getColor(resources, R.color.materialGrey300, null))
        } else {
            // Enabled state uses grey300 text on colorPrimary, while disabled uses grey500 text on
            // a grey300 background.
            view.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = true
            view.findViewById<TranslatedButton>(R.id.submitButton).setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey300, null))
            view.findViewById<TranslatedButton>(R.id.submitButton).setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        }
    }
}
