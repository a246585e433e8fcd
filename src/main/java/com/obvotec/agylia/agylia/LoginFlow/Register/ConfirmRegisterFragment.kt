package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the registration values for a last check, then registers the user with SetUser and opens
 * the result page, with an empty result on success and the error otherwise.
 */
class ConfirmRegisterFragment : Fragment() {

    /** Form values keyed by label (choice fields also by name), as RegisterFragment collected them. */
    internal var values = LinkedHashMap<String, Any>()
    /** Field label to field name. */
    internal var fieldsMap = LinkedHashMap<String, String>()

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            values = it.getSerializable("VALUES") as LinkedHashMap<String, Any>
            fieldsMap = it.getSerializable("FIELDS") as LinkedHashMap<String, String>
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.confirm_register_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val shownValues = LinkedHashMap<String, String>()
        values.forEach { (key, value) -> shownValues[key] = value.toString() }
        val list = view.findViewById<RecyclerView>(R.id.confirm_fields_list)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = ConfirmRegisterAdaptor(this, fieldsMap, shownValues)

        view.findViewById<View>(R.id.confirm_back_btn).setOnClickListener { activity!!.onBackPressed() }
        view.findViewById<View>(R.id.confirm_register_btn).setOnClickListener { button ->
            button.isEnabled = false
            register()
        }
    }

    // Only the registration value "usernameIsEmail" makes the email the username.
    fun isEmailUser(): Boolean {
        return (activity as BaseActivity).agyliaApplication.applicationScope?.getRegistration() == "usernameIsEmail"
    }

    fun register() {
        val baseActivity = activity as BaseActivity
        // Profile keys are field names where the label has one; list values lose their brackets.
        val profile = HashMap<String, String>()
        values.forEach { (key, value) ->
            if (key != "Password") profile[fieldsMap[key] ?: key] = value.toString().replace("\\[|\\]".toRegex(), "")
        }
        val body = RegisterUserBody(profile, values["Password"].toString())
        PAPIEndpoint(baseActivity.agyliaApplication).registerUser(body, object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    baseActivity.loginController.showSignupResultPage("")
                } else {
                    baseActivity.loginController.showSignupResultPage(response.errorBody()?.string() ?: response.message())
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                baseActivity.loginController.showSignupResultPage(t.toString())
            }
        })
    }
}
