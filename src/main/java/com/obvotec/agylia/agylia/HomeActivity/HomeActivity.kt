/*
 * Runs the main screen: onCreate picks a layout and bottom menu from the tile configuration, the
 * focused tile and the sign-in state. When online, it also makes the window untouchable until
 * getCatalogue's callbacks finish the statement sync and catalogue fetch. The connectivity
 * receiver (registered in onResume, removed in onPause) and the Realm listener on stored
 * notifications both call updateMenuStates, which enables tabs, translates titles and sets the
 * unread badge. onStart asks once about biometrics and afterwards prompts through bioPrompt, while
 * a timer started in onCreate and cancelled in onDestroy keeps calling checkForSync. Location
 * permission goes through getUserLocation and onRequestPermissionsResult to the map of whichever
 * profile view holder is set.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.HomeTileSet
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.LoginFlow.AuthLoginDialogFragment
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.LoginFlow.Register.EditProfileAdaptor
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterFieldsAdaptor
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Tincan.FocusedTinCanFragment
import com.obvotec.agylia.agylia.Util.Logger
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

import io.realm.RealmList
import io.realm.RealmResults

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor

class HomeActivity : BaseActivity() {
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private var biometricPrompt: BiometricPrompt? = null
    internal lateinit var mFullScreenDialog: Dialog
    /**
     * Request code passed by getUserLocation; onRequestPermissionsResult acts only on answers
     * carrying this value.
     */
    val MY_PERMISSIONS_REQUEST_READ_LOCAL = 99
    /**
     * Set in onCreate; getLocal reads the last GPS fix through it and returns null while it is
     * unset.
     */
    var lm: LocationManager? = null
    /**
     * Copied from the configuration only when the configuration holds a non-null list, so it stays
     * null otherwise.
     */
    var tiles: RealmList<HomeTileSet>? = null
    var applicationConfig: ApplicationConfig? = null
    /**
     * True only when there is at least one tile and the configured tabs contain "Home". For
     * example, 3 tiles with tabs lacking "Home" give false.
     */
    var hasTiles: Boolean = false
    var hasCatalogue: Boolean = false
    /**
     * Both lateinit fields are first assigned in checkForSync, which onStart calls before reading
     * them; the dialog and prompt paths also depend on activityExecutor being set there.
     */
    lateinit var biometricManager: BiometricManager
    lateinit var activityExecutor: Executor

    /**
     * Kept as a field together with its change listener, so each change to the stored
     * notifications re-runs updateMenuStates and refreshes the badge.
     */
    lateinit var storedNotifications: RealmResults<StoredNotification>
    private lateinit var timer: Timer

    /**
     * Registered in onResume and unregistered in onPause. On every connectivity change it
     * refreshes the menu; when offline it moves to manage storage, one of the tabs
     * updateMenuStates leaves enabled.
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("app", "Network connectivity change")
            updateMenuStates()
            if (!isNetworkAvailable()) {
                navController = findNavController(R.id.home_nav_fragment)
                navController?.navigate(R.id.manage_storage_nav)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both controllers must exist before the layout choice below, which asks controller for
        // the focused tile.
        controller = HomeActivityController(this)
        preferencesController = PreferencesController(this)
        // The `!!` throws if the application returns no configuration, so everything below may
        // assume one.
        applicationConfig = (application as AgyliaApplication).getApplicationConfig()!!
        if (applicationConfig?.tiles != null) {
            tiles = applicationConfig?.tiles
        }
        // For example, a list of 2 tiles leads to the "Home" tab check, while a null or empty list
        // gives false without reading the tabs.
        hasTiles = if (tiles?.let { it.size > 0 } == true) {
            applicationConfig!!.tabs.contains("Home")
        } else {
            false
        }
        val isSignedIn =(application as AgyliaApplication).userProfileService.isSignedIn()
        supportActionBar?.setTitle(R.string.app_name)

        // Uses the same three conditions as bottomNavSetup's choice of focus_menu, so the focus
        // layout and the focus menu always appear together.
        if (hasTiles && controller.getFocusedTile() != null && isSignedIn) {
            setContentView(R.layout.focus_home_activity_layout)
        } else {
            setContentView(R.layout.home_activity_layout)
        }
        // The `!!` throws if realmDB is null; the listener runs updateMenuStates, which needs the
        // layout set just above.
        storedNotifications = realmDB?.notificationsRealmResult()!!
        storedNotifications.addChangeListener { storedNotifications ->
            updateMenuStates()
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        loginController = LoginController(this)
        // Offline, the profile is not loaded and the window stays touchable, because only
        // getCatalogue's callbacks clear FLAG_NOT_TOUCHABLE.
        if (isNetworkAvailable()) {
            // Null only on a fresh start; a recreated activity skips getFields and checkUserInfo
            // and only reloads userProfile.
            if (savedInstanceState == null) {
                controller.getFields()
                (applicationContext as AgyliaApplication).appTheme!!
                (applicationContext as AgyliaApplication).applicationScope!!
                userProfile = (applicationContext as AgyliaApplication).userProfileInfo
                fetchedUserInfo()
                controller.checkUserInfo(Unit)
            } else {
                (applicationContext as AgyliaApplication).appTheme!!
                (applicationContext as AgyliaApplication).applicationScope!!
                userProfile = (applicationContext as AgyliaApplication).userProfileInfo
            }
            // Touches are blocked from here until getCatalogue's statement sync callback clears
            // the flag, on success after the catalogue arrives and on failure at once.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
        mLangReceiver = setupLangReceiver()
        // Must follow setContentView, since it looks up the navigation view and the nav host in
        // the chosen layout.
        bottomNavSetup()
        if (intent.hasExtra("PRIMARY_KEY")) {
            // A notification cleared from the store since (signing out empties it) has nothing to mark.
            realmDB!!.realm.executeTransaction { realmDB!!.fetchNotificationViaKey(intent.getStringExtra("PRIMARY_KEY")!!)?.read = true }
        }

        // The item reference is opened after the bottom navigation has navigated to its start
        // page.
        if (intent.hasExtra("CONTENT_REF")) {
            val stringContent = intent.getStringExtra("CONTENT_REF")!!
            openItemFromNotification(stringContent)
        }

        // Only this manager is stored here; no location updates are requested, so getLocal sees
        // only a cached fix.
        lm = getSystemService(LOCATION_SERVICE) as LocationManager

        checkForUpdate()
        // Depends on setContentView having run, because it finds swipeRefresh in the layout.
        getCatalogue()

        // Signed-in users have their list preferences fetched at once, without waiting for the
        // timer and needsToSync.
        if (agyliaApplication.userProfileService.isSignedIn()) {
            preferencesController!!.getListPrefs(application as AgyliaApplication)
        }

        timer = Timer("compassUpdate")
        // Runs checkForSync on a timer thread, first at once and then every 5000 ms, until
        // onDestroy cancels the timer.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkForSync()
            }
        }, 0, 5000)
    }

    /**
     * Called both from the timer thread every 5000 ms and from onStart. Preferences are fetched
     * only while needsToSync is set. The executor and manager are recreated on every call, which
     * makes them ready for onStart's first use.
     */
    fun checkForSync() {
        if (preferencesController!!.needsToSync) {
            preferencesController!!.getListPrefs(agyliaApplication)
        }

        activityExecutor = ContextCompat.getMainExecutor(this)
        biometricManager = BiometricManager.from(this)
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Both buttons record that the
     * question was asked, so onStart never shows it again. OK also starts authentication at once.
     */
    private fun allowAuthDialog() {
        MaterialAlertDialogBuilder(this, R.style.full_screen_dialog)
                .setMessage("Do you want to allow ${agyliaApplication.getApplicationName(this)} to use Biometrics?")
                .setNegativeButton("Don't allow") { dialog, which ->
                    agyliaApplication.setAskedForBioMetric(true)
                    agyliaApplication.setUseBioMetrics(false)
                }
                .setPositiveButton("OK") { dialog, which ->
                    agyliaApplication.setAskedForBioMetric(true)
                    agyliaApplication.setUseBioMetrics(true)
                    authUser(activityExecutor)
                }
                .setCancelable(false)
                .show()
    }

    /**
     * Device credentials are allowed as a fallback to biometrics, and explicit confirmation is
     * required; each call builds a new prompt through bioPrompt.
     */
    private fun authUser(executor: Executor) {
        promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Authenticate")
                .setDeviceCredentialAllowed(true)
                .setConfirmationRequired(true)
                .build()
        bioPrompt().authenticate(promptInfo)
    }

    /**
     * The callbacks run on activityExecutor, which checkForSync sets to the main executor, so they
     * may touch the UI directly.
     */
    fun bioPrompt(): BiometricPrompt {
        return BiometricPrompt(this@HomeActivity, activityExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int,
                                                       errString: CharSequence) {
                        // The authFailed flag makes only the first error act until the flag is
                        // cleared; onResume also clears it.
                        if (!agyliaApplication.authFailed) {
                            agyliaApplication.authFailed = true
                            when (errorCode) {
                                // For these four codes, after 200 ms the controller receives the
                                // error text and the flag is reset. Any other code leaves the flag
                                // set.
                                BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT, BiometricPrompt.ERROR_USER_CANCELED -> {
                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed({
                                        controller.goToBioFailed(errString.toString())
                                        agyliaApplication.authFailed = false
                                    }, 200)
                                }
                            }
                            super.onAuthenticationError(errorCode, errString)
                        }
                    }

                    override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)

                        agyliaApplication.authFailed = true
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()

                    }
                })
    }

    /**
     * The spinner shows only when online, but the sync is started either way. Both outcomes
     * release the window and disable swipe refresh, so pull-to-refresh cannot start it again.
     */
    fun getCatalogue() {
        val swipeRefresh: SwipeRefreshLayout =
                findViewById(R.id.swipeRefresh)
        if (isNetworkAvailable()) {
            swipeRefresh.isRefreshing = true
        }
        (application as AgyliaApplication).catalogueService.syncStatements(object: CatalogueService.UpdateCatalogueCallback {
            override fun onStatementSyncComplete(success: Boolean) {
                // The catalogue is fetched only after a successful statement sync. On failure the
                // screen is released and the stored catalogue stays.
                if (success) {
                    (application as AgyliaApplication).catalogueService.fetchCatalogue(object : CatalogueService.CatalogCallBack {
                        // Runs once the catalogue has been fetched after a successful sync; the
                        // cast assumes the first fragment is the nav host.
                        override fun fetchedCatalog() {
                                window.clearFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                )
                            swipeRefresh.isRefreshing = false
                            swipeRefresh.isEnabled = false
                            // A tile page bound before the catalogue came shows it now.
                            ((supportFragmentManager.fragments[0] as NavHostFragment).childFragmentManager.fragments.firstOrNull() as? TileFragment)?.fetchedCatalogue()
                        }
                    })
                } else {
                    // Failure path: the window is made touchable and the spinner stopped without
                    // any catalogue fetch.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = false
                }
            }
        })
    }

    /**
     * Set by the caller before getUserLocation. The map calls use `field!!` and cast itemView to
     * TextInputEditText, which throw if these are unset or of another type.
     */
    var field: ProfileField? = null
    var registerViewHolder: RegisterFieldsAdaptor.ViewHolder? = null
    var editViewHolder: EditProfileAdaptor.ViewHolder? = null
    var itemView: View? = null

    /**
     * The update query is asynchronous and only a success listener is attached, so a failed query
     * shows nothing. Only UPDATE_AVAILABLE opens the dialog.
     */
    private fun checkForUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE) {
                showUpdateDialog()
            }
        }
    }

    private fun fetchedUserInfo() {
    }

    fun openItemFromNotification(itemRef: String) {
        // The local database is tried first. On a miss, statements are synced, the catalogue is
        // fetched and the lookup is retried once.
        val catalogueItem = realmDB!!.getCatalogItemViaIdOrNull(itemRef)
        if (catalogueItem != null) {
            controller.viewContent(catalogueItem, true)
        } else {
            (application as AgyliaApplication).catalogueService.syncStatements(object: CatalogueService.UpdateCatalogueCallback {
                override fun onStatementSyncComplete(success: Boolean) {
                    // A failed sync ends here with nothing fetched or opened and no message.
                    if (success) (application as AgyliaApplication).catalogueService.fetchCatalogue(object : CatalogueService.CatalogCallBack {
                        override fun fetchedCatalog() {
                            val catalogueItem = realmDB!!.getCatalogItemViaIdOrNull(itemRef)
                            // A second miss after the fresh catalogue also opens nothing.
                            if (catalogueItem != null) {
                                controller.viewContent(catalogueItem, true)
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Both fine and coarse permission must be granted, or the result is null. It is also null when
     * lm is unset or no GPS fix is cached, since no new fix is requested.
     */
    fun getLocal(): Location? {
        var location: Location? = null
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            location = lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }
        return location
    }

    fun getUserLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Asked for the position first, the map follows in onRequestPermissionsResult. After a
            // refusal the map opens without the position.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                registerViewHolder?.showMap(field!!, itemView as TextInputEditText)
                editViewHolder?.showMap(field!!, itemView as TextInputEditText)
            } else {
                // The answer arrives in onRequestPermissionsResult under request code 99.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), MY_PERMISSIONS_REQUEST_READ_LOCAL)
            }
        } else {
            registerViewHolder?.showMap(field!!, itemView as TextInputEditText)
            editViewHolder?.showMap(field!!, itemView as TextInputEditText)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // For this request code the map is shown whatever the user chose, so a denial still opens
        // it, just without the position.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_LOCAL) {
            if (grantResults.isNotEmpty()) {
                val locationPermission = grantResults[0]
            }
            registerViewHolder?.showMap(field!!, itemView as TextInputEditText)
            editViewHolder?.showMap(field!!, itemView as TextInputEditText)
        }
    }

    /**
     * Pairs with onPause, so the receiver is registered only while the activity is in the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, intentFilter)
        agyliaApplication.authFailed = false
    }

    override fun onStart() {
        super.onStart()

        // A signed-in user is asked once whether to use biometrics, then prompted on each start.
        if ((application as AgyliaApplication).userProfileService.isSignedIn()) {
            checkForSync()
            // Only BIOMETRIC_SUCCESS leads on, so a device with no enrolled biometrics never sees
            // the dialog or the prompt.
            if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                if (!agyliaApplication.askedForBioMetric()) allowAuthDialog() else if (agyliaApplication.useBioMetric()) authUser(activityExecutor)
            }
        }
        setAuthFailed(false)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Stops the timer thread before the activity is torn down, so checkForSync is no longer called
     * on a destroyed activity.
     */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    /**
     * Home, search and tile are enabled only while online, while manage and notifications stay
     * enabled. findItem returns null for items the inflated menu lacks, hence the checks. Titles
     * are re-translated on every call. For example, with a map holding "home" to "Accueil", "Home"
     * becomes "Accueil"; the next lookup of "accueil" misses and leaves it unchanged.
     */
    fun updateMenuStates() {
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        val bottomMenu = navView.menu
        var sortTitle = ""

        val homeOption = bottomMenu.findItem(R.id.home_fragment_nav)
        val magnifyOption = bottomMenu.findItem(R.id.search_fragment_nav)
        val tileOption = bottomMenu.findItem(R.id.tile_fragment_nav)
        val manageOption = bottomMenu.findItem(R.id.manage_storage_nav)
        val notifOption = bottomMenu.findItem((R.id.notification_fragment_nav))

        if (isNetworkAvailable()) {
            homeOption?.isEnabled = true
            magnifyOption?.isEnabled = true
            if (tileOption != null) {
                tileOption.isEnabled = true
            }
        } else {
            homeOption?.isEnabled = false
            magnifyOption?.isEnabled = false
            if (tileOption != null) {
                tileOption.isEnabled = false
            }
        }

        if (homeOption != null) {
            sortTitle = translateMenuTitle(homeOption.title.toString())
            homeOption.title = sortTitle
        }
        if (magnifyOption != null) {
            sortTitle = translateMenuTitle(magnifyOption.title.toString())
            magnifyOption.title = sortTitle
        }
        if (tileOption != null) {
            sortTitle = translateMenuTitle(tileOption.title.toString())
            tileOption.title = sortTitle
        }
        if (manageOption != null) {
            sortTitle = translateMenuTitle(manageOption.title.toString())
            manageOption.title = sortTitle
        }
        // notifOption is used without a null check here, so every inflated menu is expected to
        // contain the notification item.
        sortTitle = translateMenuTitle(notifOption.title.toString())
        notifOption.title = sortTitle

        // An unread count of 4 shows a badge with 4, while 0 removes the badge.
        if (realmDB!!.getUnreadCount() > 0) {
            val badge = navView.getOrCreateBadge(notifOption.itemId)
            badge.number = realmDB!!.getUnreadCount()
        } else if (notifOption != null) {
            navView.removeBadge(notifOption.itemId)
        }
    }

    /**
     * Picks one of five menus. Tiles with a focused tile and a signed-in user give the focus menu;
     * otherwise tiles give the tile menus; without tiles the plain menus are used. The menus
     * without search are for signed-out users. It then navigates to the matching start page.
     */
    fun bottomNavSetup() {
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        val isSignedIn = (application as AgyliaApplication).userProfileService.isSignedIn()
        if (hasTiles) {
            if (controller.getFocusedTile() != null && isSignedIn) {
                navView.inflateMenu(R.menu.focus_menu)
            } else {
                if (isSignedIn) {
                    navView.inflateMenu(R.menu.tile_navigation)
                } else {
                    navView.inflateMenu(R.menu.tile_navigation_no_search)
                }
            }
        } else {
            if (isSignedIn) {
                navView.inflateMenu(R.menu.navigation)
            } else {
                navView.inflateMenu(R.menu.navigation_no_search)
            }
        }
        updateMenuStates()
        navController = findNavController(R.id.home_nav_fragment)

        // On each page change the keyboard is hidden and the action bar shows only for the
        // destination labelled "TileFragment".
        navController?.addOnDestinationChangedListener{ _, destination, _ ->
            hideSoftKeyboard(navView)
            if (destination.label == "TileFragment") {
                showActionBar(true)
            } else {
                showActionBar(false)
            }

        }
        NavigationUI.setupWithNavController(navView, navController!!)
        val navHostFragment = supportFragmentManager.fragments[0] as NavHostFragment
        navHostFragment.childFragmentManager

        // Uses the same conditions as the menu choice above, so the first page shown matches the
        // inflated menu.
        if (hasTiles) {
            if (controller.getFocusedTile() != null && isSignedIn) {
                navController?.navigate(R.id.focusedTinCanFragment)
            } else {
                navController?.navigate(R.id.tile_fragment_nav)
            }
        } else {
            navController?.navigate(R.id.home_fragment_nav)
        }
    }

    /**
     * The lookup key is the title lowercased in the default locale; a title without an entry is
     * returned unchanged.
     */
    fun translateMenuTitle(title: String): String {
        val translationMap = agyliaApplication.translationMap
        if (translationMap.containsKey(title.lowercase(Locale.getDefault()))) {
            return translationMap[title.lowercase(Locale.getDefault())]!!
        } else {
            return title
        }
    }

    fun showActionBar(toShow: Boolean) {
        if (supportActionBar != null) {
            if (toShow) {
                supportActionBar!!.show()
            } else {
                supportActionBar!!.hide()
            }
        }
    }

    /**
     * The up arrow goes through onBackPressed, so it gets the same page-specific handling as the
     * back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The row index is passed as text in SeeAllFragment's home-row mode; for example, row 2 is
     * sent as "2".
     */
    fun seeAll(homeRowIndex: Int) {
        navController = findNavController(R.id.home_nav_fragment)
        val bundle = Bundle()
        bundle.putInt(SeeAllFragment.ISSEARCH_ARG, SeeAllFragment.HOME_ROW_VIEW)
        bundle.putString(SeeAllFragment.ITEMS_ARG, homeRowIndex.toString())
        navController?.navigate(R.id.see_all_fragment_nav, bundle)
    }

    /**
     * A "download_item" dialog is removed first, then the current page decides. On the login page,
     * back selects the first bottom menu item. On the focused page, only web history is stepped
     * back, so back does nothing at its first page. Any other page gets the default handling.
     */
    override fun onBackPressed() {
        val dialog: Fragment? =
                supportFragmentManager.findFragmentByTag("download_item")
        if (dialog != null) {
            supportFragmentManager.beginTransaction().remove(dialog).commit()
        }
        val navHostFragment = supportFragmentManager.fragments[0] as NavHostFragment
        hideSoftKeyboard(navHostFragment.view)
        // Throws if the nav host holds no child fragment.
        val pageFragment: Fragment = navHostFragment.childFragmentManager.fragments[0]
        if (pageFragment is AuthLoginDialogFragment) {
            val navView: BottomNavigationView = findViewById(R.id.navigation)
            navView.menu.performIdentifierAction(navView.menu.getItem(0).itemId, 0)
        } else if (pageFragment is FocusedTinCanFragment) {
            if (pageFragment.webView.canGoBack()) {
                pageFragment.webView.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The `!!` throws when the view is null.
     */
    fun hideSoftKeyboard(view: View?) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }

    /**
     * Passing true does nothing. Otherwise the catalogue is fetched with a null callback, so the
     * spinner and window flags are not touched.
     */
    fun backgroundCatalogueRefresh(ignore: Boolean) {

        if (!ignore) {
            (application as AgyliaApplication).catalogueService.syncStatements(object: CatalogueService.UpdateCatalogueCallback {
                override fun onStatementSyncComplete(success: Boolean) {
                    if (success) {
                        Logger.getInstance().printLog("HomeActivity_STATEMENT", "Sync Okay")
                        (application as AgyliaApplication).catalogueService.fetchCatalogue(null)
                    }
                }
            })
        }
    }

    /**
     * The store app is opened through the market scheme first, and the web store page is used only
     * when no activity handles that scheme. "Update later" just dismisses.
     */
    fun showUpdateDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("New version available ")
        builder.setMessage("An update for this application is available")
        builder.setPositiveButton("Update now"
        ) { dialog, which -> // redirect user to the Play Store
            val packageName = packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        builder.setNeutralButton("Update later"
        ) { dialog, which -> }

        // Finally, make the alert dialog using builder
        val dialog = builder.create()

        // Display the alert dialog on app interface
        dialog.show()
    }

    /**
     * Any exception is swallowed, so with no focused view the null view's exception is caught and
     * the call does nothing.
     */
    fun closeKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            val view = currentFocus
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: java.lang.Exception) {
        }
    }
}
