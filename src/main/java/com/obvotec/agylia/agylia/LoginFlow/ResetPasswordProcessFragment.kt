/*
 * Shows a loading layout while it sends a password reset request for the user id passed in its
 * arguments. The result is handed to the login controller. A successful response shows the
 * finished page. An unsuccessful response or a network failure shows the not-found page.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordProcessFragment : Fragment() {
    internal lateinit var processText: TextView
    internal lateinit var uid: String
    internal lateinit var loginController: LoginController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.loading_fragment, container, false)

        // Needs a HomeActivity host, otherwise the cast throws.
        this.loginController = (activity as HomeActivity).loginController

        // Arguments must exist and hold "userId"; either one missing throws a NullPointerException
        // here.
        uid = arguments!!.getString("userId")!!

        var agyliaApplication = (activity as BaseActivity).agyliaApplication
        PAPIEndpoint(agyliaApplication).ResetPassword(
            uid,
            object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Only a successful response moves on. Other responses and failures show
                    // the not-found page, which leads back to sign-in.
                    if (response.isSuccessful) {
                        loginController.showFinishedResetFragment()
                    } else {
                        // An empty message makes the not-found page keep its layout's own error
                        // text.
                        loginController.showNotFoundDialog("")
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // The throwable's string becomes the message shown on the not-found page.
                    loginController.showNotFoundDialog(t.toString())
                }
            })

        return view
    }

    /**
     * onCreateView reassigns uid from the arguments, so a value set here is replaced before the
     * request is sent.
     */
    fun setUid(uid: String) {
        this.uid = uid
    }

    /**
     * onCreateView also reassigns this from the host activity.
     */
    fun setLoginController(controller: LoginController) {
        this.loginController = controller
    }
}
