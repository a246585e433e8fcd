/*
 * Drives the sign-in flow and the navigation around it for the host activity. Most screens are
 * opened through the activity's navController with a Bundle of arguments, and many methods cast
 * the activity to HomeActivity, so they need that host. Password login runs performAuthenticate,
 * then checkAuthStatus, signInUser and getUserProfile; SSO login joins at signInUser. The fields
 * signInResponse and userProfile are filled by those callbacks and read later, so any step that
 * stores them must run after both are set. Logout and opening downloaded local content (web pages,
 * links, PDFs, email drafts) are handled here too.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import androidx.core.os.bundleOf
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.FileUtil
import com.obvotec.agylia.agylia.Util.Logger
import com.obvotec.agylia.agylia.approvals.Approval
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthCallBody
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthResponse
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthenticatorService
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.SSOService.SSOService
import com.obvotec.agylia.agylia.services.SSOService.SSOUser
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.LinkedHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginController(internal var activity: BaseActivity) {
    /**
     * Each method that needs an authenticator or SSO service builds its own local `service`, which
     * hides this field.
     */
    internal var service: LoginService? = null
    /**
     * Set in signInUser's success callback and read by getUserProfile and
     * fetchSignInUserCatalogue, whose `!!` throw if sign-in has not finished first.
     */
    internal var signInResponse: SignInResponse? = null
    internal var userProfile: UserProfile? = null

    /**
     * The destination reads hideButton under the "HIDE" key.
     */
    fun showLoginDialog(hideButton: Boolean) {

        val bundle = Bundle()
        bundle.putSerializable("HIDE", hideButton)

        activity.navController?.navigate(R.id.authLoginDialogFragment, bundle)
    }

    fun showProcessLoginDialog(text: String) {
        (activity as HomeActivity).navController?.navigate(R.id.action_authLoginDialogFragment_to_loginProcessFragment, null)
    }

    /**
     * toggle(false) hides the button on the login dialog before moving away from it.
     */
    fun showResetPasswordDialog() {
        toggle(false)

        (activity as HomeActivity).navController?.navigate(R.id.action_authLoginDialogFragment_to_resetPasswordFragment, null)
    }

    fun showRegisterDialog() {
        toggle(false)

        // applicationScope must already be loaded or `!!` throws; the flag is true only when the
        // registration mode equals "usernameIsEmail" exactly.
        val usernameIsEmail = activity.agyliaApplication.applicationScope!!.registration == "usernameIsEmail"
        val bundle = Bundle()
        bundle.putSerializable("useEmailAsUsername", usernameIsEmail)
        (activity as HomeActivity).navController?.navigate(R.id.action_authLoginDialogFragment_to_registerFragment, bundle)
    }

    fun showRegisterFromTile() {
        val usernameIsEmail = activity.agyliaApplication.applicationScope!!.registration == "usernameIsEmail"
        val bundle = Bundle()
        bundle.putSerializable("useEmailAsUsername", usernameIsEmail)
        (activity as HomeActivity).navController?.navigate(R.id.registerFragment, bundle)
    }

    /**
     * Both maps go in as Serializable, so keys and values must be serializable; LinkedHashMap
     * keeps the field order on the confirm screen.
     */
    fun showConfirmRegisterDialog(fieldsMap: LinkedHashMap<String, String>, values: LinkedHashMap<String, Any>) {
        toggle(false)

        val bundle = Bundle()
        bundle.putSerializable("VALUES", values)
        bundle.putSerializable("FIELDS", fieldsMap)
        (activity as HomeActivity).navController?.navigate(R.id.action_registerFragment_to_confirmRegisterFragment, bundle)
    }

    fun showProcessingPasswordDialog(userId: String) {
        val bundle = bundleOf("userId" to userId)

        (activity as HomeActivity).navController?.navigate(R.id.action_resetPasswordFragment_to_resetPasswordProcessFragment, bundle)
    }

    fun showNotFoundDialog(message: String) {
        val bundle = bundleOf("message" to message)

        (activity as HomeActivity).navController?.navigate(R.id.action_loginProcessFragment_to_userNotFoundFragment2, bundle)
    }

    fun authUserNotFound(message: String) {
        val bundle = bundleOf("message" to message)

        (activity as HomeActivity).navController?.navigate(R.id.action_authLoginDialogFragment_to_userNotFoundFragment, bundle)
    }

    /**
     * Looks the dialog up by the "not_found" tag in the platform FragmentManager, not the
     * navController; if nothing has that tag, the call does nothing.
     */
    fun closeNotFoundDialog() {
        val dialog = activity.getFragmentManager().findFragmentByTag("not_found") as DialogFragment?
        dialog?.dismiss()
    }

    fun showSignOutDialog() {
        val bundle = Bundle()
        activity.navController?.navigate(R.id.logoutDialogFragment, bundle)
    }

    fun showCerts() {
        activity.navController?.navigate(R.id.certificateFragment)
    }

    /**
     * Bookmarks and likes share one destination; the "pref" string ("bookmarks" or "likes") tells
     * it which list to show.
     */
    fun showBookmarks() {
        val bundle = Bundle()
        bundle.putString("pref","bookmarks")
        activity.navController?.navigate(R.id.bookmarkFragment, bundle)
    }

    fun showLikes() {
        val bundle = Bundle()
        bundle.putString("pref", "likes")
        activity.navController?.navigate(R.id.bookmarkFragment, bundle)
    }

    fun showApprovals() {
        activity.navController?.navigate(R.id.approvalsFragment)
    }

    fun showApprovalComments(approval: Approval){
        val bundle = Bundle()
        bundle.putSerializable("approval",approval)
        activity.navController?.navigate(R.id.approvalsCommentFragment,bundle)
    }

    fun showAddApprovalComments(approval: Approval, state: String){
        val bundle = Bundle()
        bundle.putSerializable("approval",approval)
        bundle.putString("state",state)
        activity.navController?.navigate(R.id.approvalsAddCommentFragment,bundle)
    }

    fun showFinishedResetFragment() {
        (activity as HomeActivity).navController?.navigate(R.id.action_resetPasswordProcessFragment_to_finishedResetDialog, null)
    }

    fun showSignupResultPage(error: String) {
        toggle(false)

        val bundle = Bundle()
        bundle.putString("RESULT", error)

        (activity as HomeActivity).navController?.navigate(R.id.action_confirmRegisterFragment_to_resultRegisterFragment, bundle)
    }

    /**
     * Dismisses at most one dialog per call: "reset_finished" if it is showing, else
     * "login_dialog".
     */
    fun closeDialogs() {
        val dialog = activity.getFragmentManager().findFragmentByTag("reset_finished") as DialogFragment?
        if (dialog != null) {
            dialog.dismiss()
        } else {
            val loginDialog = activity.getFragmentManager().findFragmentByTag("login_dialog") as DialogFragment?
            if (loginDialog!=null) { loginDialog.dismiss() }
        }
    }

    /**
     * Final sign-in step. On a successful response it wipes local data, stores the sign-in
     * response and profile, saves the user and restarts the app. A non-successful response does
     * nothing, and a network failure is only logged.
     */
    fun getUserProfile(username: String?, userId: String) {
        val endpoint = PAPIEndpoint(activity.agyliaApplication)
        endpoint.GetUserProfile(username!!, object : Callback<UserProfile> {
            override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                if (response.isSuccessful) {
                    userProfile = response.body()
                    val realm = activity.realmDB!!
                    // Clearing has to come before the saves below, or it would erase the newly
                    // stored user.
                    realm.clearRealmData()
                    (activity.getApplication() as AgyliaApplication).userProfileService.storeUserSigninResponse(signInResponse!!)
                    (activity.getApplication() as AgyliaApplication).userProfileService.saveUserProfileInfo(userProfile!!)
                    realm.saveUser(signInResponse!!)
                    activity.restartApp()
                }
            }

            override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                Logger.getInstance().createFlurryLog("HomeActivityController", "Failed to fetch user information $userId")
            }
        })
    }

    fun fetchSignInUserCatalogue(username: String?) {
        // Runs the same store-and-restart steps whether success is true or false; needs
        // signInResponse and userProfile set, or `!!` throws.
        activity.agyliaApplication.catalogueService.syncStatements(object : CatalogueService.UpdateCatalogueCallback {
            override fun onStatementSyncComplete(success: Boolean) {
                val realm = activity.realmDB!!
                realm.clearRealmData()
                (activity.getApplication() as AgyliaApplication).userProfileService.storeUserSigninResponse(signInResponse!!)
                (activity.getApplication() as AgyliaApplication).userProfileService.saveUserProfileInfo(userProfile!!)
                realm.saveUser(signInResponse!!)
                activity.restartApp()
            }
        })
    }

    /**
     * `!!` throws on a null body. Status strings are matched exactly; "Locked", "NotFound" and
     * "InvalidPassword" all open the not-found page with an empty message, and any other status
     * does nothing.
     */
    fun checkAuthStatus(user: String, response: AuthResponse?) {
        Log.d("AUTH", user + response!!.status)
        when(response.status) {
            "Success" -> signInUser(user)
            "Locked" -> showNotFoundDialog("")
            "NotFound" -> showNotFoundDialog("")
            "RequiresApproval" -> showNotFoundDialog("User requires approval")
            "InvalidPassword" -> showNotFoundDialog("")
        }
    }

    /**
     * Cancels downloads, then deletes the whole Realm database and drops the app preferences
     * inside one transaction, so both happen together.
     */
    fun logout() {
        (activity.agyliaApplication.downloadManager.CancelAllDownloads())
        activity.realmDB!!.realm.executeTransaction { realm ->
            activity.realmDB!!.realm.deleteAll()
            activity.preferencesController!!.dropPrefs()
        }
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().apply()
        val cookieManager = CookieManager.getInstance()
        // Cookie removal is asynchronous; closing dialogs, disabling Firebase and restarting wait
        // for its callback, so the restart comes only after cookies are gone.
        cookieManager.removeAllCookies { b -> closeDialogs(); activity.disableFireBase(); activity.restartApp() }
    }

    /**
     * Looks in filesDir/basefolder/toOpen for entries ending in html, link, pdf, eml or htm. Only
     * the first entry listFiles returns is used, and a missing folder gives null, so nothing
     * opens.
     */
    fun openConfig(basefolder: String, toOpen: String) {
        val file = File(activity.filesDir.absolutePath + "/" + basefolder + "/" + toOpen)
        val files = file.listFiles { candidate ->
            candidate.name.endsWith("html") || candidate.name.endsWith("link") || candidate.name.endsWith("pdf")
                    || candidate.name.endsWith("eml") || candidate.name.endsWith("htm")
        }
        if (files != null && files.size > 0) {
            if (files[0].name.endsWith("link")) {
                try {
                    // Takes line index 0 of the .link file as the address to show in HTMLActivity.
                    var url = FileUtil.readLineFromFile(0, files[0].absolutePath)
                    val intent = Intent(activity, HTMLActivity::class.java)
                    if(url.contains(".pdf")) {
                        url  = "https://docs.google.com/viewer?url=" + url
                    }
                    intent.putExtra("URL", url)
                    activity.startActivity(intent)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }

            }
            // This check is separate from the .link branch above, but a .link name matches none of
            // these suffixes, so only one branch runs.
            if (files[0].name.endsWith("html") || files[0].name.endsWith("htm")) {
                val intent = Intent(activity, HTMLActivity::class.java)
                intent.putExtra("URL", files[0].absolutePath)
                activity.startActivity(intent)
            } else if (files[0].name.endsWith("pdf")) {
                val pdfFile = File(activity.filesDir.absolutePath + "/" + basefolder + "/" + toOpen)
                // The existence check is on the basefolder/toOpen path, while the viewer receives
                // the matched file's path.
                if (pdfFile.exists()) {
                    val pdfIntent = Intent(activity, PDFViewer::class.java)
                    pdfIntent.putExtra("FILE", files[0].absolutePath)
                    activity.startActivity(pdfIntent)
                }
            } else if (files[0].name.endsWith("eml")) {
                val eMailInfo = readEML(files[0])
                // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps;
                // EXTRA_EMAIL must be an array, so the recipient is wrapped.
                var emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(eMailInfo[0]))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, eMailInfo[1])
                activity.startActivity(emailIntent)
            }
        }
    }

    fun openPdf() {
    }

    // Returns the "To" and "Subject" header values of an .eml file
    fun readEML(file: File): Array<String?> {
        // Index 0 holds the "To" value and index 1 the "Subject" value; either stays null if that
        // header is missing or reading fails.
        var recipientAndSubject = arrayOfNulls<String?>(2)
        val contents = StringBuilder()

        try {
            val br = BufferedReader(FileReader(file))
            var text: String?

            text = br.readLine()
            while (text != null) {
                contents.append(text)
                val headerParts = text.split(": ")
                when(headerParts[0]){
                    "To" -> recipientAndSubject[0] = headerParts[1]
                    "Subject" -> recipientAndSubject[1] = headerParts[1]
                }

                    text = br.readLine()

            }
            br.close()
        } catch (e: IOException) {
            //You'll need to add proper error handling here
        }


        return recipientAndSubject
    }

    fun startManageStoreActivity() {
        val intent = Intent(activity, ManageStorageActivity::class.java)
        activity.startActivity(intent)
    }

    fun performSSOAuth(access_token: String) {
        // The SSO host is the configured tenant name as a subdomain of auth0.com; applicationScope
        // must be loaded.
        val sso_domain = "https://" + activity.agyliaApplication.applicationScope!!.getssoTenant() + ".auth0.com"
        val service = SSOService(sso_domain);
        // Removes the "access_token=" prefix, so "access_token=abc" becomes the bare token "abc".
        service.getProfileInfo(access_token.replace("access_token=",""),object : Callback<SSOUser>{
            override fun onResponse(call: Call<SSOUser>, response: Response<SSOUser>) {
                Logger.getInstance().createFlurryLog("LoginController","")
                System.out.print(response.body().toString())
                // With no profile body the SSO login stops here and the not-found page opens on
                // the login dialog.
                if (response.body() == null) return authUserNotFound("Your login request failed: \"problem retrieving your profile information: user not found\"")
                // The upn claim is used as the username when present; otherwise the nickname is
                // passed to signInUser.
                if(response.body()!!.upn != null){
                    signInUser((response.body()!!.upn))
                }
                else{
                    signInUser((response.body()!!.nickname))
                }
            }

            override fun onFailure(call: Call<SSOUser>, t: Throwable) {
                Logger.getInstance().createFlurryLog("LoginController",t.toString())
                authUserNotFound(t.toString())
            }
        })
    }

    fun performAuthenticate(username: String, password: String) {
        // The processing screen opens before the request is sent, so results and errors navigate
        // away from it.
        showProcessLoginDialog("Processing login request...")

        val service = AuthenticatorService(activity.agyliaApplication)
        // The trim drops every character at or below a space (spaces and control characters) from
        // both ends of the username; the password is sent as entered.
        service.AuthUser(AuthCallBody(username.trim { it <= ' ' }, password), object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                // A non-success HTTP code shows the not-found page, as a failed request does.
                if (response.isSuccessful) {
                    // The untrimmed username is passed on; signInUser trims it again before
                    // signing in.
                    checkAuthStatus(username, response.body())
                } else {
                    showNotFoundDialog("")
                }
            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                // Network errors reuse the not-found page, with the exception's text as the
                // message.
                showNotFoundDialog(t.toString())
            }
        })
    }

    /**
     * Downloads are cancelled even when user is null; after that a null user leads to no request
     * at all.
     */
    fun signInUser(user: String?) {
        (activity.agyliaApplication.downloadManager.CancelAllDownloads())
        val service = AuthenticatorService(activity.agyliaApplication)
        user?.let {
            service.SignInUser(user.trim(), object : Callback<SignInResponse> {
            override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
                if (response.isSuccessful) {
                    val signInResponse = response.body()
                    // The stored userName is the untrimmed value, while the profile lookup below
                    // uses the trimmed one.
                    signInResponse!!.userName = user
                    this@LoginController.signInResponse = signInResponse
                    // Storing the response in the field before fetching the profile lets
                    // getUserProfile's callback read it.
                    getUserProfile(user.trim(), signInResponse.userId)
                } else {
                    authUserNotFound("Your login request failed: \"problem retrieving your profile information: user not found\"")
                }
            }

            override fun onFailure(call: Call<SignInResponse>, t: Throwable) {
                authUserNotFound("Your login request failed: \"problem retrieving your profile information: user not found\"")
            }
        })
    }
    }

    /**
     * The safe cast makes this a no-op when no "login_dialog" fragment exists or it is not an
     * AuthLoginDialogFragment.
     */
    fun toggle(visible: Boolean) {
        val dialog = activity.getFragmentManager().findFragmentByTag("login_dialog")
        (dialog as? AuthLoginDialogFragment)?.toggleAuthButton(visible)
    }
}
