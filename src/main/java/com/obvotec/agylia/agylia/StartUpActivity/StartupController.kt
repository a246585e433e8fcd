/*
 * Drives the app's start-up sequence for a BaseActivity: it shows a splash or loading fragment,
 * asks a ConsulService for theme, scope and e-commerce service, and gets the answers back through
 * the ConsulServiceCallback methods. Each callback stores what it got in the application object or
 * Realm, moves the loading fragment's progress bar forward and starts the next request: the
 * service answer leads to config, config to the resources sha, and the sha to the resources zip.
 * When the chain ends, whether or not it succeeds, goToStartActivity either loads the translation
 * file and opens HomeActivity or tells another activity that the download is done. Progress
 * updates read the activity's first fragment, so they assume the fragment manager holds at least
 * one.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.content.Context
import android.content.Intent
import android.util.Log
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.OfflineActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadResources
import com.obvotec.agylia.agylia.Util.DownloadShaFile
import com.obvotec.agylia.agylia.Util.Logger
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentAPIManager
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentRequest
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.ConfigServices.ConsulService
import com.obvotec.agylia.agylia.services.ConfigServices.ConsulServiceCallback
import com.obvotec.agylia.agylia.services.ecomsService.EcomEndpoint
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every callback works against this one activity: its fragment manager for progress, its Realm for
 * storage and its application object for shared state.
 */
class StartupController(activity: BaseActivity): ConsulServiceCallback {

    var activity: BaseActivity = activity
        internal set

    /**
     * Created once in init with the activity and the consul_name string; each Consul request goes
     * through it with this controller as the callback.
     */
    internal var consulService: ConsulService

    init {
        consulService = ConsulService(activity,this.activity.getString(R.string.consul_name))
    }

    fun goToOffline() {
        val i = Intent(activity, OfflineActivity::class.java)
        activity.startActivity(i)
    }

    fun showSplashScreen() {
        val fragmentManager =  activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = SplashFragment.newInstance()
        fragmentTransaction.replace(R.id.your_placeholder, fragment)
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the swap may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * The fragment is swapped in first, so the progress callbacks can find it; the three requests
     * that follow are sent without waiting, and their answers may come back in any order.
     */
    fun showLoadingFragment() {
        val fragmentManager =  activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = StartUpFragment.newInstance()
        fragmentTransaction.replace(R.id.your_placeholder, fragment)
        fragmentTransaction.commitAllowingStateLoss()
        getTheme()
        getScope()
        getServiceEcom()
    }

    fun getScope() {
        consulService.getScope(this)
    }

    fun getServiceEcom() {
        val ecomEndpoint = EcomEndpoint(activity.agyliaApplication)
        ecomEndpoint.GetEcomService()
    }

    fun getTheme() {
        consulService.getConsulTheme(this)
    }

    override fun fetchedService(services: List<ApplicationService>) {
        val application = activity.applicationContext as AgyliaApplication
        application.applicationService

        //Store Application services
        activity.realmDB!!.realm.executeTransaction { realm ->
            realm.insert(services)
            activity.realmDB!!.applicationService
        }

        // 30 marks the services step; the bar shows 15 after scope, 50 after config, 70 or 80
        // after the sha and 95 once the resources URL is known.
        if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
            val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
            val progress_bar = fragment.getProgress()
            progress_bar!!.setProgress(30)
        }
        //fetch config
        consulService.getConsulConfig(this)
    }

    override fun fetchedTheme(theme: ApplicationTheme) {
        //add the theme from the server to the app
        val application = activity.applicationContext as AgyliaApplication
        application.setAppTheme(theme)

        // Deleting every ApplicationTheme before the insert leaves Realm holding only the latest
        // theme.
        activity.realmDB!!.realm.executeTransaction { realm ->
            realm.delete(ApplicationTheme::class.java)
            realm.insert(theme)
        }
    }

    override fun fetchedScope(scope: ApplicationScope) {
        if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
            val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
            val progress_bar = fragment.getProgress()
            progress_bar!!.setProgress(15)
        }

        val application = activity.applicationContext as AgyliaApplication
        // fetchedConfig and downloadResources read this scope back, so it must be set before the
        // config answer arrives or their scope!! throws.
        application.setApplicationScope(scope)

        // The next request is keyed by the scope's environment.
        consulService.getCCR(this, scope.getEnv())
    }

    override fun fetchedConfig(config: ApplicationConfig) {
        activity.realmDB!!.storeApplicationConfig(config)

        //add the app config to the application
        val application = activity.applicationContext as AgyliaApplication
        application.setApplicationConfig(config)

        activity.agyliaApplication.catalogueService
        val scope = activity.agyliaApplication.applicationScope

        if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
            val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
            val progress_bar = fragment.getProgress()
            progress_bar!!.setProgress(50)
        }

        // Passes the scope stored on the application, not the config, to name the sha file.
        fetchSHAResources(scope)
    }

    override fun fetchedTaskService(service: TaskService) {
        val application = activity.applicationContext as AgyliaApplication
        application.taskService = service
        // Same replace-all pattern as the theme, so only one TaskService row remains.
        activity.realmDB!!.realm.executeTransaction { realm ->
            realm.delete(TaskService::class.java)
            realm.insert(service)
        }

        //get Scope from the application
        application.getApplicationScope()
    }

    fun goToStartActivity() {
        // Once the start has moved on, a step that ends later (a resources download) starts nothing.
        if (activity.isFinishing) return
        // Only the start activity moves on to HomeActivity; any other activity that ran this chain
        // is just told its download has finished.
        if(activity is StartupActivity) {
            // Translations are loaded before HomeActivity starts, so the map is ready when the
            // first screen reads it.
            processTranslationFile()
            val i = Intent(activity,HomeActivity::class.java)
            i.putExtras(activity.intent) // a tapped notification's CONTENT_REF and PRIMARY_KEY
            activity.startActivity(i)
            activity.finish()
        }
        else {
            activity.downloadComplete()
        }
    }

    /**
     * Uses the locales bundle when it exists and the language is not "en", otherwise
     * replacement.strings. If neither file exists, the !! throws and processTranslationFile falls
     * back to its default map.
     */
    private fun checkFilePath(): String {
        val Language = activity.resources.configuration.locale.language
        var absolute_path = ""
        var validFile: String? = null

        absolute_path = activity.filesDir?.absolutePath + "/locales.bundle/Localizable.strings"
        var file = File(absolute_path)
        if (file.exists() && !Language.equals("en")) {
            validFile = file.absolutePath
        } else {
            absolute_path = activity.filesDir?.absolutePath + "/replacement.strings"
            file = File(absolute_path)
            if (file.exists()) {
                validFile = file.absolutePath
            }
        }
        return validFile!!
    }

    fun processTranslationFile() {
        var replacementstr:String
        val replacementMap = HashMap<String,String>()
        try {

            var iStream = FileInputStream(checkFilePath())
            // The file is read as UTF-16; a file in another encoding gives garbled text that the
            // pattern does not match, which leaves an empty map.
            var br = BufferedReader(InputStreamReader(iStream, "UTF16"))

            replacementstr = br.readText()
            // Lines of the form "key" = "value";
            val p = Pattern.compile("^\\s*\"(.*)\"\\s*=\\s*\"(.*)\";$", Pattern.MULTILINE)
            val m = p.matcher(replacementstr)

            // Each matching line adds one entry; a key that appears twice keeps the value from its
            // last line.
            while (m.find() == true) {
                // Keys are lowercased and values kept as written, so the line "Welcome" =
                // "Bienvenue"; becomes key welcome with value Bienvenue, and lookups must use
                // lowercase keys.
                val key  = m.group(1).replace("[\n\r\"]", "").replace("\\n","").toLowerCase()
                val value = m.group(2)

                replacementMap.put(key, value)
            }
            activity.agyliaApplication.setTranslationMap(replacementMap)

        }catch (ex:Exception) {
            Log.v("Startup", ex.toString() + " : processTranslationFile")
            // Any failure, including no file to read, falls back to the application's own default
            // map.
            activity.agyliaApplication.setTranslationMap(activity.agyliaApplication.replacmentMap)
        }
    }

    fun fetchSHAResources(scope: ApplicationScope?) {
        val Language = this.activity.resources.configuration.locale.language
        // With language fr and scope name demo the request asks for fr-demo-resources.sha; a null
        // scope throws here.
        val filename = Language +"-"+scope!!.name + "-resources.sha"
        val resourcesRequest = CloudContentRequest(filename, "agylia-app-resources")

        // The papi service must already be registered on the application, otherwise getService!!
        // throws.
        val cloudContentManager = CloudContentAPIManager((this.activity.application as AgyliaApplication).getService("papi")!!.getServiceAddress(), (this.activity.application as AgyliaApplication).getService("papi")!!.getServicePort(), scope)
        cloudContentManager.getDownloadUrl(resourcesRequest, object :
            Callback<ContentRequestResponse> {
            // A failed request goes on as a sha file that could not be downloaded does.
            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                t.toString()
                Logger.getInstance().createFlurryLog("StartupController","Fetched sha Failed: "+t.message)
                downloadedResourcesSha(null)
            }
            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    val host = response.body()!!.hosts[0]
                    val launch = response.body()!!.launch
                    val token = response.body()!!.token
                    val url = "https://" + host + launch + "?access_token=" + token + "&bypass_rewrite=true"
                    val shaDownload = DownloadShaFile(activity,this@StartupController)
                    // The download gets the URL, the response's ref and this controller.
                    shaDownload.execute(url,response.body()!!.ref)
                } else {
                    Logger.getInstance().createFlurryLog("StartupController","Fetched sha unSuccessful: "+response.message())
                    downloadedResourcesSha(null)
                }
            }
        })
    }

    fun downloadedResourcesSha(fileName: String?) {
        try {
            // An empty file name is treated the same as null, meaning no sha was obtained.
            if (fileName != null && fileName != "") {
                val absolutepath = activity.filesDir.absolutePath + "/" + fileName
                val preferenceEditor = activity.getPreferences(Context.MODE_PRIVATE).edit()
                // The full path under filesDir is saved as RESOURCESSHA; commit writes it before
                // the next step runs.
                preferenceEditor.putString("RESOURCESSHA", absolutepath)
                preferenceEditor.commit()

                if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
                    val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
                    val progress_bar = fragment.getProgress()
                    progress_bar!!.setProgress(70)
                }

                downloadResources()
            } else {
                val preferenceEditor = activity.getPreferences(Context.MODE_PRIVATE).edit()
                // Clears any sha path saved by an earlier start.
                preferenceEditor.putString("RESOURCESSHA", null)
                preferenceEditor.commit()
                // The resources request is still sent, but without a sha the start goes on at once
                // instead of waiting for it.
                downloadResources()

                if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
                    val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
                    val progress_bar = fragment.getProgress()
                    progress_bar!!.setProgress(80)
                }

                goToStartActivity()
            }
        } catch (e: Exception) {
            // An exception in either branch is only printed, and no later step of the chain is
            // started from here.
            e.printStackTrace()
        }
    }

    fun downloadResources() {
        val Language = this.activity.resources.configuration.locale.language
        val applicationScope = activity.agyliaApplication.getApplicationScope()
        // Same naming as the sha file with a zip suffix, for example fr-demo-resources.zip; here
        // the scope comes from the application and must be set.
        val filename = Language + "-" + applicationScope?.name + "-resources.zip"
        val resourcesRequest = CloudContentRequest(filename, "agylia-app-resources")

        val cloudContentManager = CloudContentAPIManager(
            (this.activity.application as AgyliaApplication).getService("papi")!!.getServiceAddress(),
            (this.activity.application as AgyliaApplication).getService("papi")!!.getServicePort(),
            applicationScope!!
        )
        cloudContentManager.getDownloadUrl(resourcesRequest, object : Callback<ContentRequestResponse> {
            override
            fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                t.toString()
                // A failure is logged and the start goes on with the resources already stored.
                Logger.getInstance().createFlurryLog("StartupController","Fetched Resources Failed: "+t.message)
                goToStartActivity()
            }

            override
            fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    if(activity.supportFragmentManager.fragments[0] is StartUpFragment) {
                        val fragment = activity.supportFragmentManager.fragments[0] as StartUpFragment
                        val progress_bar = fragment.getProgress()
                        // The bar reaches 95 only once a download URL has come back, before the
                        // zip itself is fetched.
                        progress_bar!!.setProgress(95)
                    }

                    val host = response.body()!!.hosts[0]
                    val launch = response.body()!!.launch
                    val token = response.body()!!.token
                    val url = "https://" + host + launch + "?access_token=" + token + "&bypass_rewrite=true"
                    val resourcesDownload = DownloadResources(activity, this@StartupController)
                    // The zip is fetched from the built URL and saved as res.zip.
                    resourcesDownload.execute(url, "res.zip")
                } else {
                    Logger.getInstance().createFlurryLog("StartupController","Download Resources unSuccessful: "+response.message())
                    goToStartActivity()
                }
            }
        })
    }
}
