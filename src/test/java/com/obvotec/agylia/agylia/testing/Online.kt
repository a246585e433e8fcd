package com.obvotec.agylia.agylia.testing

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import com.obvotec.agylia.agylia.StartUpActivity.StartupController
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthCallBody
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthResponse
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthenticatorService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A screen of an app started online: StartupController has read theme, scope, services and
 * settings from Consul, in the order each step needs the one before, and found the e-commerce host.
 */
fun startedOnline(): BaseActivity {
    val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    val app = activity.agyliaApplication
    activity.realmDB!!.clearRealmData()
    StartupController(activity).showLoadingFragment()
    waitUntil("Consul read") {
        app.getAppTheme() != null && activity.realmDB!!.applicationConfig != null && app.getService("papi") != null && "e-commerce" in app.services
    }
    return activity
}

/** Started online, then the stand-in server's learner (or [user]) signed in as LoginController does it. */
fun signedIn(user: String = "lee.learner", password: String = "Learn3r!pass"): BaseActivity {
    val activity = startedOnline()
    AuthenticatorService(activity.agyliaApplication).AuthUser(AuthCallBody(user, password), object : Callback<AuthResponse> {
        override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) =
            LoginController(activity).checkAuthStatus(user, response.body())
        override fun onFailure(call: Call<AuthResponse>, t: Throwable) = throw t
    })
    waitUntil("signed in and restarted") {
        activity.agyliaApplication.userProfileService.isSignedIn() &&
            shadowOf(activity).peekNextStartedActivity()?.component?.className == StartupActivity::class.java.name
    }
    return activity
}
