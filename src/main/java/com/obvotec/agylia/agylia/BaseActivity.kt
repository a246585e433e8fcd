/*
 * The base activity for the app's screens: onCreate sets the login layout and creates the Realm
 * wrapper and preferences controller, and onDestroy closes that Realm. realmDB is only set in
 * onCreate, so getUserProfileFromRealm, which dereferences it with !!, must run after onCreate.
 * The class shares helpers that relaunch the app through its launch intent, either directly, after
 * sign-in, or from a locale-change receiver. Other helpers read the stored user profile, register
 * the Firebase token with the server, and look up UI text in the application's translationMap. The
 * authFailed and needsToOpen flags are plain state with accessors for subclasses and callers.
 */
package com.obvotec.agylia.agylia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController

import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.Data.User.UserProfileEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivityController
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

open class BaseActivity : AppCompatActivity() {
    /**
     * Null until onCreate runs; onDestroy closes the Realm it holds.
     */
    var realmDB : RealmDB? = null

    var userProfile : UserProfile? = null
    private var needsToOpen: Boolean = false

    lateinit var loginController : LoginController
    var preferencesController : PreferencesController? = null

    lateinit var controller: HomeActivityController

    var navController: NavController? = null

    var forceUpdateUser : Boolean = false
    /**
     * Cached so that setupLangReceiver registers a receiver at most once per activity instance.
     */
    var mLangReceiver : BroadcastReceiver? = null
    private var authFailed : Boolean = false

    fun getAuthFailed(): Boolean {
        return authFailed
    }
    fun setAuthFailed(status: Boolean) {
        authFailed = status
    }

    fun getNeedsToOpen(): Boolean {
        return needsToOpen
    }
    fun setNeedsToOpen(status: Boolean) {
        needsToOpen = status
    }

    /**
     * Has an empty body here; it is open so a subclass can react when a download finishes.
     */
    open fun downloadComplete() {

    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network it returns false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager: ConnectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected)
    }

    /**
     * The cast throws ClassCastException if the process's application object is not this
     * application class.
     */
    val agyliaApplication : AgyliaApplication
        get() {
            return this.application as AgyliaApplication
        }

    /**
     * Any locale change then relaunches the app through restartApp; a second call returns the
     * cached receiver without registering again.
     */
    protected open fun setupLangReceiver() : BroadcastReceiver? {
        if ( mLangReceiver == null )
        {
           mLangReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    restartApp()
                }
            }
            val filter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            registerReceiver(mLangReceiver, filter)
        }
        return mLangReceiver
    }

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity_layout)
        realmDB = RealmDB(this)
        preferencesController = PreferencesController(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The safe calls skip closing when onCreate never created the wrapper or it holds no
        // Realm.
        realmDB?.let {
            it.realm?.let {
                it.close()
            }
        }
     }



    /**
     * Does the same relaunch as restartApp; the !! throws if the package has no launch intent.
     */
    open fun finishedSignInProcess() {

            val i = baseContext.packageManager
                .getLaunchIntentForPackage(baseContext.packageName)
            i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)

    }

    /**
     * Takes the first stored UserProfile, then copies every UserProfileEntry into its profile map.
     * When no profile is stored, the entries are still queried but ignored and null is returned.
     * An entry with key "lang" and value "en" yields profile["lang"] = "en"; a later entry with
     * the same key overwrites an earlier one.
     */
    fun getUserProfileFromRealm() : UserProfile? {
        var profile : UserProfile? = null
            realmDB?.let {
            it.realm?.let {
                it.where(UserProfile::class.java)?.let { userProfile ->
                    profile = userProfile.findFirst()
                }
            }
        }
        val properties = realmDB!!.realm.where(UserProfileEntry::class.java).findAll()
        val listProperties = properties.toList()

        // copy the stored profile entries into the profile map
        for (item in listProperties)
            profile?.let {
                // toString on a null key or value gives the text "null", so such entries are
                // stored under that string.
                it.profile[item.key.toString()] = item.value.toString()
            }

        return profile
    }



    /**
     * Initializes the default FirebaseApp for this context and then reads the application's
     * fbToken property.
     */
    fun disableFireBase()
        {
            FirebaseApp.initializeApp(this)
            agyliaApplication.fbToken
        }

    /**
     * Token retrieval is asynchronous, so the device is registered later inside the completion
     * callback. On failure it only logs and returns without registering. On success it stores the
     * token on the application, then passes "GCM", the application scope name, the profile ref and
     * the token to RegisterDevice.
     */
    fun registerInBackground(userProfile: UserProfile, activity: BaseActivity){
        FirebaseApp.initializeApp(activity)
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
            OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FCM_TOKEN", "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token

                // Log
                token?.let { Log.d("FCM_TOKEN", it) }
                // set global
                val aApp = getApplication() as AgyliaApplication
                aApp.fbToken = token
                // If the application has no scope, or the task yields no token, the !! below
                // throws inside the callback.
                val fbEndpoint: String? = aApp.applicationScope?.name

                (activity.application as AgyliaApplication).userProfileInfo

                // register the device
                PAPIEndpoint(agyliaApplication).RegisterDevice("GCM",
                    fbEndpoint!!, userProfile.ref, token!!)
            })
    }

    fun restartApp () {
        val i = baseContext.packageManager
            .getLaunchIntentForPackage(baseContext.packageName)
        // With CLEAR_TOP, if the launch activity is already in the task, the activities above it
        // are finished rather than a new copy being stacked.
        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
    }



    /**
     * Strips characters outside the allowed set, lowercases the result and uses it as the
     * translationMap key. On a hit the view's text is replaced; on a miss the view keeps its text
     * and the original is logged. Example: "Save*" loses "*" and looks up "save".
     */
    fun translateView(view : TextView)
        {
            // strip characters that are not part of translation keys
            val regex = "[^a-zA-Z0-9\\s\\-(\")(\\n)\\[\\]:;.,?!+]".toRegex()
           val cleanedUpView : String = regex.replace(view.text.toString(), "")
                if ((applicationContext as AgyliaApplication).translationMap.containsKey(cleanedUpView.toLowerCase()))
                    {
                        view.text = (applicationContext as AgyliaApplication).translationMap.getValue(cleanedUpView.toLowerCase())
                    }
               else
                {
                    Log.v("TRANSLATION_MISSING", view.text.toString())
                }
        }

    /**
     * Works like translateView, but its allowed set lacks brackets, colon and semicolon, and it
     * returns the input unchanged on a miss. Example: "Next:" looks up "next" here, while
     * translateView would look up "next:".
     */
    fun translateString(stringToTranslate : String) : String
    {
        // strip characters that are not part of translation keys
        val regex = "[^a-zA-Z0-9\\s\\-(\\n)\".,?!+]".toRegex()
        val cleanedUpString : String = regex.replace(stringToTranslate, "")
        var translatedString = stringToTranslate
        if ((applicationContext as AgyliaApplication).translationMap.containsKey(cleanedUpString.toLowerCase()))
        {
            translatedString = (applicationContext as AgyliaApplication).translationMap.getValue(cleanedUpString.toLowerCase())
        }
        else
        {
            Log.v("TRANSLATION_MISSING", stringToTranslate)
        }

        return  translatedString

    }

    fun canEditProfile() : Boolean
        {
            val config = (applicationContext as AgyliaApplication).applicationConfig

            // Throws if the application config has not been loaded.
            return config!!.editProfile
        }

    }
