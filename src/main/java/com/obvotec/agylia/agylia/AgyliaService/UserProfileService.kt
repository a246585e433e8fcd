/*
 * Reads and writes the user's profile and sign-in response through RealmDB, creating a new RealmDB
 * from the application on every call.
 */
package com.obvotec.agylia.agylia.AgyliaService

import android.content.Context
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.LrsConfig
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse

class UserProfileService(internal var agyliaApplication : AgyliaApplication) {
    fun isSignedIn(): Boolean {
        // Signed-in status depends only on a stored UserProfile, not on a stored sign-in response.
        return getUserProfileFromRealm() != null
    }

    fun getUserProfileFromRealm(): UserProfile? {
        return RealmDB(agyliaApplication).savedUser
    }

    val userFromRealm : SignInResponse get() {
        // Never null: without a stored response, a fresh one with the default LRS config is
        // returned, so userUID reads that object's userId.
        return RealmDB(agyliaApplication).signedInUser ?: SignInResponse().apply { this.lrsConfig = LrsConfig.GetDefault() }
    }

    val userUID: String get() {
        return userFromRealm.userId
    }

    fun getUsername(): String {
        return RealmDB(agyliaApplication).savedUser?.username ?: "AppUser"
    }

    fun saveUserProfileInfo(userProfileProfileInfo: UserProfile) {
        RealmDB(agyliaApplication).saveUser(userProfileProfileInfo)
    }

    fun updateUser(user: UserProfile) {
        RealmDB(agyliaApplication).saveUserProfile(user)
    }

    fun storeUserSigninResponse(signInResponse: SignInResponse) {
        RealmDB(agyliaApplication).saveUser(signInResponse)
    }
}
