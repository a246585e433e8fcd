/*
 * Acts as the process-wide application object. onCreate registers the singleton and starts Realm,
 * Stetho, the notification channels on API 26+ and analytics. It then builds the Realm wrapper and
 * the profile, download, cache and catalogue services, which other code reads through this
 * instance. Theme and scope are kept as JSON in their own SharedPreferences files and cached in
 * fields, while the configuration and service list are loaded lazily from Realm. Picasso is set up
 * once as a singleton that shares an OkHttp disk cache in which media responses stay fresh for a
 * week.
 */
package com.obvotec.agylia.agylia

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.AgyliaService.UserProfileService
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.Tincan.StateCacheService
import com.obvotec.agylia.agylia.Tincan.StatementCacheService
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import com.facebook.stetho.Stetho
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.flurry.android.FlurryAgent
import com.google.gson.Gson
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.realm.Realm
import io.realm.RealmResults
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient

/**
 * Most members assume onCreate has already run; the lateinit services throw if they are read any
 * earlier.
 */
class AgyliaApplication : Application() {

    // Read as properties too: both load what setAppTheme and setApplicationScope stored, as their getters do.
    internal var appTheme: ApplicationTheme? = null
        get() = field ?: Gson().fromJson(getSharedPreferences("theme", Context.MODE_PRIVATE).getString("THEME", ""), ApplicationTheme::class.java).also { field = it }
    internal var applicationScope: ApplicationScope? = null
        get() = field ?: Gson().fromJson(getSharedPreferences("scope", Context.MODE_PRIVATE).getString("scope", ""), ApplicationScope::class.java).also { field = it }
    /**
     * Filled only by setApplicationConfig or lazily from Realm by getApplicationConfig, and never
     * written to preferences.
     */
    internal var applicationConfig: ApplicationConfig? = null
    internal var fbToken: String? = null
    var authFailed = false
    /**
     * Cached query result behind appService; it stays null until the first read.
     */
    var applicationService: RealmResults<ApplicationService>? = null

    /**
     * Not cached: each read asks userProfileService to query Realm again, so it reflects the
     * latest stored profile or null.
     */
    val userProfileInfo: UserProfile?
        get() = userProfileService.getUserProfileFromRealm()
    // CurriculumLandingFragment, its licence check among them, reads it in getter form.
    @JvmName("userProfileInfoValue") fun getUserProfileInfo() = userProfileInfo

    /**
     * Like userProfileInfo, this is fetched on every read, and it throws before onCreate has set
     * the lateinit userProfileService.
     */
    val signInResponse: SignInResponse
        get() = userProfileService.userFromRealm

    /**
     * setInstance runs first so getInstance works for anything the later steps touch. Realm.init
     * must come before setupRealm and before the services constructed below with this instance.
     */
    override fun onCreate() {
        super.onCreate()
        setInstance(this)

        Realm.init(this)

        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(
                                Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(
                                Stetho.defaultInspectorModulesProvider(this))
                        .build())


        // Notification channels exist only from API 26, so older devices skip both calls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel()
            createAudioPlaybackNotificationChannel()
        }

        FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, resources.getString(R.string.flurry_key))

        resources.getString(R.string.aws_token_name)

        setupRealm()

        userProfileService = UserProfileService(this)

        downloadManager = DownloadManager(this)

        statementCacheService = StatementCacheService(this)
        stateCacheService = StateCacheService(this)

        catalogueService = CatalogueService(this)

        configurePicasso()

        // Fallback texts keyed by message id; setTranslationMap copies them in when it receives an
        // empty map.
        replacmentMap.put("search-empty", "No results found. Please change your query and try again.")
        replacmentMap.put("login-disclaimer", "By proceeding you acknowledge that you have read and agree to the documents listed above")
        replacmentMap.put("password-complexity", "Password should be 8 characters including a number, an uppercase letter, lowercase letter and at least one special character")
        replacmentMap.put("welcome-getting-started-empty", "No Getting Started content is currently available. Please check back later.")
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The ID is derived from the app_name string, so a name of X gives the channel ID
        // X_channel_id.
        val CHANNEL_ID = resources.getString(R.string.app_name) + "_channel_id"
        val name = getString(R.string.notifications)

        val importance = NotificationManager.IMPORTANCE_HIGH

        // The platform keeps an existing channel with this ID on later launches, so new
        // importance, light or vibration values here do not reach devices that already created it.
        val channel = NotificationChannel(CHANNEL_ID, name, importance)

        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        // Alternates off and on durations in milliseconds, starting with a 100 ms wait before the
        // first 200 ms vibration.
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        channel.setShowBadge(false)
        // Register the channel with the system; you can't change the importance

        notificationManager.createNotificationChannel(channel)
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createAudioPlaybackNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.media_channel_name)
            val description = getString(R.string.media_channel_description)
            // Low importance keeps the media playback notification from making a sound.
            val importance = NotificationManager.IMPORTANCE_LOW

            val channel = NotificationChannel(EXOPLAYER_NOTIFICATION_CHANNEL, name, importance)
            channel.description = description

            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        }
    }

    fun setupRealm() {

        // Replaces realmDB on each call; Realm.init in onCreate must already have run.
        realmDB = RealmDB(applicationContext)
    }

    /// Translations
    ///
    internal var translationMap = HashMap<String, String>()

    fun getTranslationMap(): HashMap<String, String> {
        return translationMap
    }

    /**
     * The field now points at the caller's map, so when that map is empty the defaults are written
     * into that same object. A non-empty map is used as given, with no defaults merged.
     */
    fun setTranslationMap(transMap: HashMap<String, String>) {
        this.translationMap = transMap

        if (transMap.size <= 0)
            translationMap.putAll(replacmentMap)
    }

    internal var replacmentMap = HashMap<String, String>()

    var services = HashMap<String, String>()
        internal set

    lateinit var realmDB: RealmDB
        internal set

    /**
     * Loaded once from a new RealmDB and then cached in applicationService; the cast works because
     * RealmResults implements List.
     */
    val appService: List<ApplicationService>
        get() {
            if (applicationService == null) {
                applicationService = RealmDB(applicationContext).applicationService
            }

            return applicationService as List<ApplicationService>
        }

    /**
     * Linear scan that returns the first entry whose serviceName equals the argument exactly. It
     * returns null when nothing matches or the list is empty.
     */
    fun getService(service: String): ApplicationService? {

        val services = appService
        var i = 0
        while (i < services.size) {
            if (services[i].serviceName == service)
                return services[i]
            i++
        }
        return null
    }

    lateinit var catalogueService: CatalogueService
        internal set

    lateinit var userProfileService: UserProfileService
        internal set

    /**
     * Both biometric flags share the biometric preferences file and read as false until they are
     * set.
     */
    fun useBioMetric(): Boolean {
        val prefs = getSharedPreferences("biometric", Context.MODE_PRIVATE)

        return prefs.getBoolean("biometric", false)
    }

    fun askedForBioMetric(): Boolean {
        val prefs = getSharedPreferences("biometric", Context.MODE_PRIVATE)

        return prefs.getBoolean("asked", false)
    }

    @SuppressLint("ApplySharedPref")
    fun setAskedForBioMetric(asked: Boolean) {
        val prefs = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("asked", asked)
        // commit writes synchronously, so the flag is on disk before the method returns; the lint
        // suppression covers this.
        editor.commit()
    }

    @SuppressLint("ApplySharedPref")
    fun setUseBioMetrics(use: Boolean) {
        val prefs = getSharedPreferences("biometric", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("biometric", use)
        editor.commit()
    }

    lateinit var downloadManager: DownloadManager
        internal set

    lateinit var statementCacheService: StatementCacheService
        internal set

    lateinit var stateCacheService: StateCacheService
        internal set

    var taskService: TaskService? = null

    /**
     * Parses the stored THEME JSON only while the field is null, then reuses the cached object.
     */
    fun getAppTheme(): ApplicationTheme? {
        if (appTheme == null) {
            val prefs = getSharedPreferences("theme", Context.MODE_PRIVATE)

            val theme = prefs.getString("THEME", "")
            appTheme = Gson().fromJson(theme, ApplicationTheme::class.java)

        }

        return appTheme

    }

    @SuppressLint("ApplySharedPref")
    fun setAppTheme(theme: ApplicationTheme) {

        val gson = Gson()

        val json = gson.toJson(theme)

        val prefs = getSharedPreferences("theme", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("THEME", json)
        // The theme is persisted before the field is updated, in the same order as
        // setApplicationScope.
        editor.commit()

        this.appTheme = theme
    }

    fun getApplicationConfig(): ApplicationConfig? {
        if (applicationConfig == null) {
            // Opens a fresh RealmDB for this read rather than using the realmDB field.
            applicationConfig = RealmDB(applicationContext).applicationConfig

        }
        return applicationConfig
    }

    fun setApplicationConfig(applicationConfig: ApplicationConfig) {
        this.applicationConfig = applicationConfig
    }

    fun getApplicationScope(): ApplicationScope? {

        if (applicationScope == null) {
            val prefs = getSharedPreferences("scope", Context.MODE_PRIVATE)
            applicationScope = Gson().fromJson<ApplicationScope>(prefs.getString("scope", ""), ApplicationScope::class.java)
        }

        return applicationScope
    }

    /**
     * The scope is persisted first and then cached, so it survives a process restart.
     */
    @SuppressLint("ApplySharedPref")
    fun setApplicationScope(applicationScope: ApplicationScope) {
        val pm = getSharedPreferences("scope", Context.MODE_PRIVATE)
        pm.edit().putString("scope", Gson().toJson(applicationScope)).commit()
        this.applicationScope = applicationScope

    }

    /**
     * Held only in memory, so it is lost when the process restarts.
     */
    internal var fields: Field? = null

    fun getFields(): Field? {

        return fields
    }

    fun setFields(field: Field) {
        this.fields = field

    }


    private fun configurePicasso() {

        // The first network interceptor rewrites caching headers for media responses, and the
        // second adds Stetho inspection. Both share the disk cache configured below.
        val okhttpclient = OkHttpClient().newBuilder()
                .addNetworkInterceptor({ chain ->
                    val originalResponse = chain.proceed(chain.request())
                    // Checking the segment count guards the [0] lookup for URLs that have no path.
                    if (originalResponse.request().url().pathSegments().size > 0) {

                        if (originalResponse.request().url().pathSegments()[0] == "media-server" ||
                                originalResponse.request().url().host().indexOf("cm-media-store") != -1) {

                            //Define cache control header
                            val cacheControl = CacheControl.Builder()
                                    .maxAge(7, TimeUnit.DAYS)
                                    .build()

                            return@addNetworkInterceptor originalResponse.newBuilder()
                                    .removeHeader("Pragma")
                                    .removeHeader("Cache-Control")
                                    .header("Cache-Control", cacheControl.toString())
                                    .build()
                        }

                    }

                    // Every other response passes through with its original headers.
                    originalResponse
                })
                .cache(Cache(cacheDir, (10 * 1024 * 1024 * 20).toLong()))
                .addNetworkInterceptor(StethoInterceptor()).build()

        val builder = Picasso.Builder(this)

        builder.downloader(OkHttp3Downloader(okhttpclient))
        val built = builder.build()

        // Picasso accepts a singleton instance only once and throws on a second call, so this must
        // run a single time per process, as onCreate does.
        Picasso.setSingletonInstance(built)


    }


    /**
     * labelRes is 0 when the label was given as literal text, so the raw nonLocalizedLabel is used
     * instead of a resource lookup.
     */
    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0)
            applicationInfo.nonLocalizedLabel.toString()
        else
            context.getString(stringId)
    }

    companion object {
        /**
         * Set at the start of onCreate, so getInstance returns null before then.
         */
        private var instance: AgyliaApplication? = null

        /**
         * Used as the ID of the low-importance media playback channel.
         */
        const val EXOPLAYER_NOTIFICATION_CHANNEL = "exoplayer-notifications"

        fun getInstance(): AgyliaApplication? {
            return instance
        }

        fun setInstance(application: AgyliaApplication?) {
            instance = application
        }
    }

}
