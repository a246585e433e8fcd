package com.obvotec.agylia.agylia.Auth

import android.app.Activity

/**
 * Result codes of the SSO sign-in, which runs in Auth0Fragment inside the hosting activity.
 */
object Auth0Activity {
    const val ACCESS_DENIED = Activity.RESULT_FIRST_USER
}
