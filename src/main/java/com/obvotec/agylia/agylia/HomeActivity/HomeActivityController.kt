/*
 * Routes the home screen's actions to screens, viewers and downloads for catalogue items. Every
 * method works through the hosting BaseActivity, taking its application, navigation controller and
 * context from it. openContent decides whether a local copy is usable, then hands off to one of
 * three paths: viewContent for landing pages and in-app viewers, openCourse for packaged courses
 * launched offline or online, or openFile, which passes a local file to an external viewer through
 * the app's FileProvider. performAction parses action URIs by scheme into those routes or into
 * portal, forum, link and chatbot screens, while checkUserInfo chains into getFields and, when
 * validation fails, showInvalidUserDialog. DownloadFileFromURL fetches a web file into the
 * internal content folder on a background thread and then opens it through openFile.
 */
package com.obvotec.agylia.agylia.HomeActivity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ChatBotActivity
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.FailedAuthActivity
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ImageFragment
import com.obvotec.agylia.agylia.LearnerPortalActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Tincan.TincanContentActivity
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.Logger
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.net.URL
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the activity that every navigation, intent and dialog here runs against. The navigation
 * calls assume it hosts a navigation fragment with id home_nav_fragment.
 */
class HomeActivityController(val homeActivity: BaseActivity): Serializable {

    /**
     * Request code sent with the create-document intent in createFile, keeping that result apart
     * from the full-screen player's request code 1000.
     */
    private val WRITE_REQUEST_CODE = 43


    /**
     * Opens the see-all list with the search text, the string set and the search type under
     * SeeAllFragment's own argument keys, which the fragment reads them back by.
     */
    fun goToSeeAllSelected(search: String, set: Array<String>, searchType: Int) {
        var nav_fragment = Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
        var arg = bundleOf()
        arg.putInt(SeeAllFragment.ISSEARCH_ARG, searchType)
        arg.putString(SeeAllFragment.ITEMS_ARG, search)
        arg.putStringArray(SeeAllFragment.SEARCH_SET, set)
        nav_fragment.navigate(R.id.see_all_fragment_nav, arg)

    }

    /**
     * Starts FailedAuthActivity with the failure text under the REASON extra.
     */
    fun goToBioFailed(failed: String) {

        var intent = Intent(homeActivity, FailedAuthActivity::class.java)
        intent.putExtra("REASON", failed)
        homeActivity.startActivity(intent)
    }

    /**
     * Does nothing when no user is signed in. Otherwise it fetches the profile for the stored
     * username. A failure is only logged; a success is saved, passed to registerInBackground and
     * followed by getFields.
     */
    fun checkUserInfo(function: Unit) {
        // goto the service endpoint and grab the user details by
        // calling the profile.
        var app = (homeActivity.application as AgyliaApplication)

        if (app.userProfileService.isSignedIn()) {

            val papiEndpoint = PAPIEndpoint(homeActivity.agyliaApplication)
            val username = app.userProfileService.getUsername()
            papiEndpoint.GetUserProfile(username, object : Callback<UserProfile> {

                override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                    Logger.getInstance().createFlurryLog("HomeActivityController", "Failed to fetch user information " + username)
                }

                override fun onResponse(call: Call<UserProfile>,
                                        response: Response<UserProfile>) {
                    run {
                        if (response.isSuccessful) {
                            val app = (homeActivity.application as AgyliaApplication)
                            var userService = app.userProfileService
                            // Saving comes before getFields because getFields validates the
                            // profile read back from Realm, which would otherwise still be the
                            // older stored copy.
                            userService.saveUserProfileInfo(response.body()!!)
                            homeActivity.registerInBackground(response?.body()!!, homeActivity)
                            getFields()
                        }
                    }
                }
            })

        }
    }


    /**
     * Fetches the profile field definitions and stores them on the application. It then checks the
     * stored profile against them, and when checkuserIsValid returns false the missing-information
     * dialog is shown. No check runs when no profile is stored.
     */
    fun getFields() {
        val app = (homeActivity.application as AgyliaApplication)
        val papiEndpoint = PAPIEndpoint(app)
        papiEndpoint.GetProfileFields(object : Callback<Field> {
            override fun onResponse(call: Call<Field>, response: Response<Field>) {
                run {
                    if (response.isSuccessful) {
                        // Kept on the application so other screens can use the same field set.
                        app.fields = response!!.body()!!
                        var user = app.userProfileService.getUserProfileFromRealm()
                        if (user != null) {
                            val lock = user.checkuserIsValid(response!!.body()!!.fields)
                            if (!lock) {
                                showInvalidUserDialog()
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
            }
        })
    }

    /**
     * Audio, Video, Curriculum, Task and Event items always go to their own destination and
     * return, so goToLandingPage only decides the route for the remaining types. Each of those
     * routes passes the item's primary key under catalogueItemId.
     */
    fun viewContent(item: CatalogueItem, goToLandingPage: Boolean) {
        var nav_fragment = Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
        var arg = Bundle()
        arg.putString("catalogueItemId", item.primaryKey)
        when (item.friendlyType) {
            "Audio" -> {
                nav_fragment.navigate(R.id.action_global_audioLandingFragment, arg)
                return
            }
            "Video" -> {
                // A video whose original file name contains package.zip gets the generic file
                // landing page instead of the video page.
                if (item.originalFilename.contains("package.zip")) {
                    nav_fragment.navigate(R.id.action_global_file_fragment_nav, arg)
                } else {
                    nav_fragment.navigate(R.id.action_global_videoLandingFragment, arg)
                }
                return
            }
            "Curriculum" -> {
                nav_fragment.navigate(R.id.action_global_curriculumLandingFragment, arg)
                return
            }
            "Task" -> {
                nav_fragment.navigate(R.id.taskLandingFragment, arg)
                return
            }
            "Event" -> {
                nav_fragment.navigate(R.id.action_global_event_item, arg)
                return
            }
        }
        // With goToLandingPage true every remaining type shows the file landing page. Otherwise
        // images and PDFs open in in-app viewers, and anything else goes to an external app
        // through openCataloqueItem.
        if (goToLandingPage) {
            nav_fragment.navigate(R.id.action_global_file_fragment_nav, arg)
        } else {
            when (item.friendlyType) {
                "Image" -> {
                    // Each in-app open marks the item complete before showing it.
                    item.itemComplete(homeActivity.agyliaApplication)
                    // A separate bundle, because the image viewer takes only the local path, not
                    // the catalogue id.
                    var arg = Bundle()
                    arg.putString(ImageFragment.PATH, item.getDownloadLocation(homeActivity))
                    nav_fragment.navigate(R.id.action_global_imageFragment, arg)
                }
                "PDF" -> {
                    item.itemComplete(homeActivity.agyliaApplication)
                    var filepath = item.getDownloadLocation(homeActivity)
                    var intent = Intent(homeActivity, PDFViewer::class.java)
                    intent.putExtra("FILE", filepath)
                    intent.putExtra("TITLE", item.name)
                    homeActivity.startActivity(intent)
                }
                else -> {
                    openCataloqueItem(item)
                }
            }
        }

    }

    fun saveFile(url: String, name: String) {
        try {
            BufferedInputStream(URL("http://example.com/my-file-path.txt").openStream()).use { `in` ->
                FileOutputStream("/Users/username/Documents/file_name.txt").use { fileOutputStream ->
                    val dataBuffer = ByteArray(1024)
                    var bytesRead: Int
                    // read returns the count of bytes read or -1 at end of stream, and only that
                    // count is written, so a final read of 300 bytes writes 300, not 1024.
                    while (`in`.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead)
                    }
                }
            }
        } catch (e: IOException) {
        }
    }


    /**
     * Marks the item complete and hands its download location to openFile for an external viewer,
     * so the file is expected to be on disk already.
     */
    fun openCataloqueItem(item: CatalogueItem) {
        val filepath = item.getDownloadLocation(homeActivity)
        item.itemComplete(homeActivity.agyliaApplication)
        openFile(filepath)

    }

    /**
     * Runs the download in the background; the order fileName then url matches params[0] and
     * params[1] in doInBackground.
     */
    fun openWebfile(url: String, fileName: String) {
        DownloadFileFromURL(this).execute(fileName, url)
    }

    // Opens the file at the given path with an app that can view it
    fun openFile(path: String) {
        // The custom action is only a starting value; both branches that start an activity replace
        // it with ACTION_VIEW first.
        val intent = Intent(homeActivity.packageName + ".ACTION_RETURN_FILE")
        val file_path = homeActivity.filesDir
        // Lists the files directly under filesDir/content. The given path counts as a match only
        // if it equals one of their absolute paths exactly.
        val contentFiles = File(file_path, "content").listFiles()

        // The activity result starts as cancelled and is switched to OK, carrying the view intent,
        // only once a URI has been built.
        homeActivity.setResult(Activity.RESULT_CANCELED, null)

        val fileCount = contentFiles.size
        val n = arrayOfNulls<String>(fileCount)

        var file: File? = null

        for (it  in 0 .. contentFiles.size -1){
            n[it] = "it = $it"
            if(path == contentFiles[it].absolutePath){
                file = File(contentFiles[it].absolutePath)
            }
        }
        // The provider URI lets the viewer read the file through a granted permission rather than
        // a raw path. An IllegalArgumentException for a file the provider does not cover yields
        // null, which sends the call to the second branch.
        val uri: Uri? = file?.let {
            try {
                FileProvider.getUriForFile(
                        this.homeActivity,
                        "${homeActivity.packageName}.fileprovider",
                        it)
            } catch (e: IllegalArgumentException) {
                Log.e(
                        "File Selector",
                        "The selected file can't be shared: $it")
                null
            }
        }
        // If no viewer app exists for a matched file, the failure passes silently; only the second
        // branch shows a toast.
        if (uri != null) {
            try {
                intent.setDataAndType(uri, homeActivity.contentResolver.getType(uri))
                intent.action = Intent.ACTION_VIEW
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                homeActivity.setResult(Activity.RESULT_OK, intent)
                homeActivity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {

            }
        }else{
            // A path not found in the content folder, such as a catalogue download location
            // elsewhere, is turned into a provider URI directly.
            val file = File(path)
            val uri = FileProvider.getUriForFile(
                homeActivity,
                "${homeActivity.packageName}.fileprovider",
                file)

            try {
                intent.setDataAndType(uri, homeActivity.contentResolver.getType(uri))
                intent.action = Intent.ACTION_VIEW
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                homeActivity.setResult(Activity.RESULT_OK, intent)

                homeActivity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(homeActivity, "No application installed to open this file type", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Dispatches on the URI scheme; a URI with no scheme, or with a scheme not listed here, does
     * nothing.
     */
    fun performAction(actionUri: String) {
        val url= Uri.parse(actionUri);
        val nav_frag = Navigation.findNavController(homeActivity, R.id.home_nav_fragment)
        when (url.scheme) {
            null -> return
            // use learner portal to open up an LM.
            "learner-portal" -> {
                var profile = (homeActivity.application as AgyliaApplication).userProfileService.getUserProfileFromRealm()
                var intent = Intent(homeActivity, LearnerPortalActivity::class.java);
                // The target address travels in the loc query parameter. The portal activity also
                // receives the application scope's API key and host and the stored username.
                var uri = Uri.parse(url.getQueryParameter("loc"));
                intent.putExtra("loc", uri.toString())
                intent.putExtra("key", homeActivity.agyliaApplication.getApplicationScope()!!.apiKey)
                intent.putExtra("host", homeActivity.agyliaApplication.getApplicationScope()!!.host)
                intent.putExtra("user", profile!!.username);
                homeActivity.startActivity(intent);
            }
            // open content in app.
            "ce" -> {
                var itemId = url.getHost()!!
                var catalogueService = (homeActivity.agyliaApplication.catalogueService);
                var catItem = catalogueService.getItemById(itemId)
                catItem?.let {
                    val taskRealmDb = RealmDB(((homeActivity as HomeActivity).agyliaApplication))
                    try {
                        // If task entries are stored for the item, its parent is opened instead. A
                        // missing parent opens nothing, and any exception falls back to opening
                        // the item itself.
                        val taskItem = taskRealmDb.fetchEntries(catItem.id)
                        if (taskItem != null) {
                            val eventCatItem = taskRealmDb.getCatalogItemViaIdOrNull(taskItem.parent)
                            eventCatItem?.let {
                                (homeActivity as HomeActivity).controller.viewContent(it, true)
                            }
                        } else {
                            (homeActivity as HomeActivity).controller.viewContent(catItem, true)
                        }
                    } catch (e: Exception) {
                        (homeActivity as HomeActivity).controller.viewContent(catItem, true)
                    }
                }

            }
            "forum" -> {
                val userService = (homeActivity.getApplication() as AgyliaApplication).userProfileService
                // Only signed-in users reach the forum, which receives the full action URI and the
                // API key; everyone else gets a warning toast.
                if (userService.isSignedIn()) {
                    // launch forum in a native activity
                    var arg = Bundle()
                    arg.putString("uri", actionUri)
                    arg.putString("secret", homeActivity.agyliaApplication.getApplicationScope()?.apiKey)
                    nav_frag.navigate(R.id.action_global_forumFragment, arg)
                } else {
                    Toast.makeText(homeActivity, R.string.unauthed_forum_warning, Toast.LENGTH_LONG).show()
                }
            }
            "link" -> {
                // Hands the address in the loc query parameter to whatever app handles it.
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url.getQueryParameter("loc")))
                homeActivity.startActivity(i)
            }
            "chatbot" -> {
                val userService = (homeActivity.getApplication() as AgyliaApplication).userProfileService
                val userprofile = userService.getUserProfileFromRealm()
                //create a bundle of args...
                var arg = bundleOf(
                    "uri" to actionUri,
                    "name" to userprofile!!.forname,
                    "userid" to userprofile!!.username)
                // The chatbot activity receives the username, first name and full action URI as
                // extras.
                var intent = Intent(homeActivity, ChatBotActivity::class.java)
                intent.putExtra("uid", userprofile!!.username)
                intent.putExtra("name", userprofile!!.forname)
                intent.putExtra("uri", actionUri)

                homeActivity.startActivity(intent)
            }



        }
    }

    /**
     * Works out whether a usable local copy exists, then routes by the item's type.
     */
    fun openContent(item: CatalogueItem, latestVersion: Boolean) {
        var filepath = item.getDownloadLocation(this.homeActivity)

        // Starts from whether the download location exists on disk, but a link item is always
        // treated as not downloaded while a network is available.
        var itemExists: Boolean = File(filepath).exists()
        if (item.type == CatalogueItem.TYPE_LINK) {
            if  (this.homeActivity.isNetworkAvailable()) {
                // item will always download if there is a network connection.
                itemExists = false
            }
        }
        // When latestVersion is set and the stored download has an older content version, the
        // download folder is deleted in the background and the item counts as not downloaded. For
        // example, stored version 3 against catalogue version 4 triggers this. Because the
        // deletion is asynchronous, old files may still exist while the steps below run.
        if (latestVersion) {
            val downloadApp = this.homeActivity.application as AgyliaApplication
            var dbItem = downloadApp.realmDB.getItemDownViaIdOrNull(item.id)

            if (dbItem != null) {
                if (dbItem.contentVersion < item.contentVersion) {
                    val applicationContext = homeActivity.applicationContext
                    val deleteFileTask = DeleteFileTask(applicationContext)
                    val destination = item.getDownloadFolder(applicationContext)
                    deleteFileTask.execute(destination, item)
                    itemExists = false
                }

            }
        }

        var nav_fragment = Navigation.findNavController(this.homeActivity, R.id.home_nav_fragment)
        var arg = Bundle()
        arg.putString("catalogueItemId", item.primaryKey)
        // The type is lowercased before matching; items of type file are then split by
        // friendlyType.
        when (item.type!!.toLowerCase()) {
            "file" -> {
                when (item.friendlyType) {
                    "Audio" -> {
                        // Packaged audio or video courses go to openCourse. Plain ones go to
                        // viewContent, which always sends these two types to their landing pages.
                        if (item.originalFilename.contains("package.zip")) {
                            openCourse(item, itemExists)
                        } else {
                            viewContent(item, false)
                        }
                    }
                    "Video" -> {
                        if (item.originalFilename.contains("package.zip")) {
                            openCourse(item, itemExists)
                        } else {
                            viewContent(item, false)
                        }
                    }
                    else -> {
                        // Other files open directly when present. Otherwise a download is queued
                        // and the download screen is shown for the same catalogue item.
                        if (itemExists) {
                            // just display item.
                            viewContent(item, false)
                        } else {
                            homeActivity.agyliaApplication.downloadManager.addDownloadTask(item, true)
                            nav_fragment.navigate(R.id.action_global_download_fragment_nav, arg)
                        }
                    }
                }
            }
            CatalogueItem.TYPE_LINK -> {
                // display the item total.
                if (item.linkText.contains("vimeo") && (!homeActivity.isNetworkAvailable())) {
                    openFullScreenVideo(item, filepath, 0)
                } else {
                    var url = Uri.parse(item.linkText);
                    var i = Intent(Intent.ACTION_VIEW, url);
                    item.itemComplete(homeActivity.agyliaApplication);
                    homeActivity.startActivity(i);
                }
            }
            // Tincan and SCORM items both launch through openCourse.
            CatalogueItem.TYPE_TINCAN -> {
                openCourse(item, itemExists)
            }
            CatalogueItem.TYPE_SCORM -> {
                openCourse(item, itemExists)
            }
        }

    }

    /**
     * A downloaded course launches offline with its download folder as start URL. Otherwise, if a
     * network is available, the course URL is fetched and the course launches online when
     * foundItemDownloadUrl arrives. With no copy and no network nothing happens.
     */
    fun openCourse(item: CatalogueItem, isDownloaded: Boolean) {
        if (isDownloaded) {
            // kick off scorm.
            item.itemStart(homeActivity.agyliaApplication);
            val intent = Intent(this.homeActivity, TincanContentActivity::class.java);
            intent.putExtra("ITEMID", item.id);
            intent.putExtra("STARTURL", item.getDownloadFolder(homeActivity.getApplicationContext()));
            intent.putExtra("LAUNCH_MODE", "offline");
            this.homeActivity.startActivity(intent);
        } else {
            if (this.homeActivity.isNetworkAvailable()) {
                val catalogueService = CloudContentService(homeActivity.agyliaApplication);
                catalogueService.fetchItemDownloadUrls(item, object : CloudContentCallback {
                    override fun publishProgress(progress: Int) {

                    }

                    override fun downloadStopped() {

                    }

                    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
                        // The callback's own item and response give the start URL, and that item
                        // is the one marked started and launched.
                        var startURL = requestResponse.getCourseUrl(item);

                        item.itemStart(homeActivity.agyliaApplication);
                        val intent = Intent(homeActivity, TincanContentActivity::class.java);
                        intent.putExtra("ITEMID", item.id);
                        intent.putExtra("STARTURL", startURL);
                        intent.putExtra("LAUNCH_MODE", "online");
                        homeActivity.startActivity(intent);
                    }

                    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
                        TODO("Not yet implemented")
                    }

                    override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {

                    }
                }, false);
            }
        }
    }

    /**
     * Starts the full-screen player at currentTime, using request code 1000 so the activity can
     * tell this result apart.
     */
    fun openFullScreenVideo(item: CatalogueItem, path: String, currentTime: Int) {
        var intent = Intent(this.homeActivity, FullScreenVideoActivity::class.java)
        intent.putExtra("ITEM", item.id)
        intent.putExtra("PATH", path)
        intent.putExtra("TIME", currentTime)
        this.homeActivity.startActivityForResult(intent, 1000)
    }

    /**
     * The single button navigates to the logout dialog destination with go_to_edit set to true.
     */
    fun showInvalidUserDialog() {

        val builder = AlertDialog.Builder(this.homeActivity)

        // Set alert dialog attributes
        builder.setTitle("Missing Information")
                .setMessage("You are missing some required profile information. Please provide the missing information now.")

                .setNegativeButton("OK") { _, _ ->
                    var nav_fragment = Navigation.findNavController(this.homeActivity, R.id.home_nav_fragment)
                    var b = Bundle()
                    b.putBoolean("go_to_edit", true)
                    nav_fragment.navigate(R.id.logoutDialogFragment, b)

                }

        val dialog = builder.create()
        // Display the alert dialog on app interface
        dialog.show()
    }

    /**
     * Asks the system document picker to create an openable document of the given MIME type,
     * suggesting fileName. The chosen location comes back in the activity result under
     * WRITE_REQUEST_CODE.
     */
    private fun createFile(mimeType: String, fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            putExtra(Intent.EXTRA_TITLE, fileName)
        }
        homeActivity.startActivityForResult(intent, WRITE_REQUEST_CODE)
    }

    /**
     * Finds the first config item whose source is static and, within its default items, the first
     * whose ref is focus. It returns null if either is absent, but the application config itself
     * must be loaded.
     */
    fun getFocusedTile(): HomeItemEntry? {
        var app = homeActivity.getApplication() as AgyliaApplication
        var config = app.applicationConfig
        val static_items = config!!.items?.find { it.source.equals("static") }
        var result: HomeItemEntry? = null
        if (static_items != null) {
            result = static_items.defaultItems?.find { it.ref.equals("focus") }
        }
        return result
    }

   /**
    * doInBackground takes the file name and then the URL, and writes into filesDir/content.
    * onPostExecute then opens the result through the controller.
    */
   class DownloadFileFromURL(var controller: HomeActivityController) : AsyncTask<String, String, String>() {
       /**
        * Set in doInBackground and read again in onPostExecute, so they carry the target between
        * the two steps.
        */
       var url: URL? = null
       var filename: String = ""
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): String? {
            var count: Int
            try {
                url = URL(params[1])

                filename = params[0]

                val file_path = controller.homeActivity!!.filesDir
                val directory: File
                directory = File(file_path, "content")
                // mkdir returns false when the folder already exists, so only the first creation
                // is logged.
                if (directory.mkdir()) {
                    Log.v("Message", file_path.toString() )
                } // directory is created;

                val path = getDownloadPath(controller.homeActivity, filename)
                val file_download = File(path)
                // Leaves an existing file in place; the output stream below overwrites its
                // contents.
                file_download.createNewFile()


                // This connection is used only to read the content length for progress; the data
                // comes from a second stream opened on the URL.
                val conection = url!!.openConnection()

                conection.connect()
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                val lenghtOfFile = conection.contentLength

                // download the file
                val input = url!!.openStream()
                val bufferedInput = BufferedInputStream(input, 8192)

                // Output stream
                val output = FileOutputStream(path)

                val data = ByteArray(1024)

                var total = 0L

                while (true) {
                    count = bufferedInput.read(data)
                    if (count == -1) {
                        break
                    }
                    total += count.toLong()
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (total * 100 / lenghtOfFile).toInt())

                    // writing data to file
                    output.write(data, 0, count)
                }

                // flushing output
                output.flush()

                // closing streams
                output.close()
                // Streams are closed only after a complete copy; an exception skips these lines
                // and is only logged.
                bufferedInput.close()

            } catch (e: Exception) {
                val result = e.message
                Log.e("Error: ", result ?: e.toString())
            }

            // The result is always null; onPostExecute works from filename instead.
            return null
        }

        /**
         * Runs after doInBackground returns, including after a logged error, and opens the path
         * built from filename.
         */
        override fun onPostExecute(file_url: String?) {
            // open the downloaded file
            controller!!.openFile(getDownloadPath(controller!!.homeActivity, filename))
        }

        /**
         * Builds a path in app-specific external storage, unlike contentPath, which the downloads
         * and openFile use and which is internal.
         */
        fun getDownloadFolder(context: Context): String {
            val folder = context.getExternalFilesDir("")
            return folder!!.absolutePath + "/content/"
        }

        /**
         * The result is contentPath plus the name, e.g. report.pdf gives
         * filesDir/content/report.pdf, inside the folder openFile searches for an exact match.
         */
        fun getDownloadPath(context: Context, name: String): String {
            return contentPath + name
        }

        /**
         * The internal content folder with a trailing slash, so a file name can be appended
         * directly.
         */
        val contentPath: String
            get() {
                val file_path = controller!!.homeActivity!!.filesDir
                val directory: File
                directory = File(file_path, "content")

                return directory.absolutePath + "/"
            }
    }
}
