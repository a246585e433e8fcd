/*
 * Models one catalogue entry as a record that Gson fills from server JSON and Realm stores. From
 * that record it derives display text, local download paths and learning statements. Realm keys
 * records by primaryKey, while id names the download folder, the play-time preference key, the
 * home-screen action and the licence lookup. The download state is kept as a string and converted
 * to and from DownloadState by a setter and getter pair. Launch and completion hooks build
 * xAPI-style JSON statements, cache them through the application, then ask the catalogue service
 * to send them.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import android.content.Context
import android.util.Log

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.services.ecomsService.EcomService
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import okhttp3.RequestBody

import okio.Buffer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.obvotec.agylia.agylia.services.ecomsService.HasLicence

@RealmClass
open class CatalogueItem : RealmObject(), Serializable {

    /**
     * Server identifier; it is reused as the folder name under content, the key in the TIMES
     * preferences and the ref of the home entry.
     */
    @SerializedName("Id")
    lateinit var id: String

    /**
     * Has no Gson mapping, so it must be assigned before the object is stored; reading it earlier
     * throws because it is lateinit.
     */
    @PrimaryKey
    lateinit var primaryKey: String


    @SerializedName("ContentVersion")
    var contentVersion: Int = 0

    @SerializedName("Name")
    lateinit var name: String

    @SerializedName("LinkText")
    var linkText: String = ""

    @SerializedName("FriendlyType")
    lateinit var friendlyType: String


    /**
     * Without a SerializedName annotation, Gson maps this field by its own name.
     */
    lateinit var image: String

    @SerializedName("CreatedOn")
    lateinit var createdOn: String


    @SerializedName("ModifiedOn")
    var modifiedOn: String = ""


    @SerializedName("Type")
    lateinit var type: String

    @SerializedName("Enrolment")
    lateinit var enrolmentStatus: String

    @SerializedName("Completion")
    lateinit var completion: String

    @SerializedName("LaunchPath")
    var launchPath: String = ""

    @SerializedName("ThumbnailUrl")
    lateinit var thumbnailUrl: String

    /**
     * Holds one of five state names; other code should read it through getDownloadState rather
     * than comparing text directly.
     */
    var downloadState: String = "DEFAULT"

    @SerializedName("PriorityOrder")
    var priorityOrder: Int = 0

    @SerializedName("ActivityId")
    lateinit var activityId: String

    @Ignore
    var spaceUsed: Int = 0

    /**
     * For SCORM and TinCan items the getter always yields package.zip whatever the server sent,
     * matching the name getDownloadLocation builds.
     */
    @SerializedName("OriginalFilename")
    var originalFilename: String = ""
        get() {
            if (type == TYPE_SCORM || type == TYPE_TINCAN) {
                return "package.zip"
            }
            return field
        }

    @SerializedName("Description")
    var description: String? = ""

    @SerializedName("Entries")
    var entries: RealmList<Entire> = RealmList()

    @SerializedName("Sessions")
    var sessions: RealmList<Session> = RealmList()

    /**
     * Holds category ids, not names; getDisplayedCategories resolves them against the stored
     * Category table.
     */
    @SerializedName("Categories")
    var categories = RealmList<String>()

    /**
     * Stays null when the server omits Platforms; shouldHide treats that as visible.
     */
    @SerializedName("Platforms")
    var platforms: ItemParams? = null

    @SerializedName("TargetingMode")
    lateinit var targetingMode: String

    /**
     * The explicit getxAll and setxAll accessors read and write this field; the nullable return
     * still throws if the field was never set.
     */
    lateinit var xAll: String
    fun getxAll(): String? {
        return xAll
    }

    fun setxAll(xAll: String) {
        this.xAll = xAll
    }

    @SerializedName("EnrolmentMode")
    var enrolmentMode: String = ""



    /**
     * Stores the enum as its upper-case name; any constant not listed falls back to DEFAULT.
     */
    fun setDownloadState(downloadState: DownloadState) {
        Log.i(TAG, "setDownloadState: setting item ${this.id} to state $downloadState")
        when (downloadState) {
            DownloadState.QUEUED -> this.downloadState = "QUEUED"
            DownloadState.DOWNLOADING -> this.downloadState = "DOWNLOADING"
            DownloadState.PROCESSING -> this.downloadState = "PROCESSING"
            DownloadState.DOWNLOADED -> this.downloadState = "DOWNLOADED"
            DownloadState.DEFAULT -> this.downloadState = "DEFAULT"
            else -> {
                    this.downloadState = "DEFAULT"
            }

        }
    }

    /**
     * Reverse of setDownloadState; unrecognised text reaches the final return and becomes DEFAULT,
     * so a value is always returned despite the nullable type.
     */
    fun getDownloadState(): DownloadState? {
        if (this.downloadState == null) {
            return DownloadState.DEFAULT
        } else {
            when (this.downloadState) {
                "DEFAULT" -> {
                    return DownloadState.DEFAULT
                }
                "QUEUED" ->
                    return DownloadState.QUEUED

                "DOWNLOADED" ->
                    return DownloadState.DOWNLOADED

                "PROCESSING" ->
                    return DownloadState.PROCESSING

                "DOWNLOADING" ->
                    return DownloadState.DOWNLOADING
            }
        }
        return DownloadState.DEFAULT
    }

    @Ignore
    var isLocked: Boolean = false

    /**
     * Mode RequiredWithNoApproval with status NotEnrolled gives Not enrolled. Mode NotRequired
     * with completion Attempted gives In progress. Mode RequiredWithAdminApprover with status
     * PendingAdminApproval gives Pending approval. Unmatched cases return the raw completion, e.g.
     * Rejected.
     */
    val completionState: String get() {
        if (enrolmentMode == ENROLMENT_NO_APPROVAL && enrolmentStatus == ENROLMENT_NOT_ENROLLED) {
            return "Not enrolled"
        } else if (enrolmentMode == ENROLMENT_NOT_REQUIRED || enrolmentMode == ENROLMENT_NO_APPROVAL) {
            if (completion == STATE_COMPLETED) {
                return "Completed"
            } else if (completion == STATE_NOT_ATTEMPTED) {
                return "Not started"
            } else if (completion == STATE_ATTEMPTED) {
                return "In progress"
            }
        } else {
            // For approval-based modes the enrolment status decides the text, so an enrolled item
            // shows Enrolled whatever its completion.
            when (enrolmentStatus) {
                ENROLMENT_NOT_ENROLLED -> {
                    return "Not enrolled"
                }
                ENROLMENT_ENROLLED -> {
                    return "Enrolled"
                }
                ENROLMENT_PENDING_ADMIN -> {
                    return "Pending approval"
                }
            }
        }
        return completion
    }

    /**
     * Queries every Category on each call. An empty table gives None; a filled table with no
     * matching ids gives an empty string. Ids [a, b] with a=Maths and b=Science give Maths,
     * Science, in the item's own order.
     */
    fun getDisplayedCategories(): String {
        var theReturn: String = ""
        // This local shadows the field, so this.categories below is needed to reach the item's
        // ids.
        val categories = getRealm().where(Category::class.java).findAll()
        var countIn = 0
        if (categories.size > 0) {
            // Joins the names of the known categories whose ids this item references
            for (category in this.categories) {
                for (knownCategory in categories) {
                    if (category.equals(knownCategory.getId())) {
                        // countIn puts the separator only before the second and later names.
                        if (countIn > 0) {

                            theReturn += ", "
                        }
                        countIn++
                        theReturn += knownCategory.getName()
                    }
                }
            }
        } else {
            theReturn = "None"
        }
        return theReturn
    }


    fun getDownload() {

    }

    /**
     * The folder is filesDir/content/<id>/; an id that resolves outside content, such as one
     * containing .., throws IllegalArgumentException.
     */
    fun getDownloadFolder(context: Context): String {
        val folder = context.filesDir.absolutePath + "/content/" + this.id + "/"
        requireWithin(File(context.filesDir, "content"), folder)
        return folder
    }

    /**
     * Canonical paths resolve .. and symlinks; requiring base plus a separator as the prefix stops
     * a sibling like content2 passing as inside content.
     */
    private fun requireWithin(base: File, path: String) {
        val basePath = base.canonicalPath
        val targetPath = File(path).canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw IllegalArgumentException("Path is outside of $basePath")
        }
    }

    /**
     * The file name depends on type: package.zip for SCORM and TinCan, video.mp4 for video files,
     * and for Vimeo links the text after the last video plus .mp4. Link text ending in video/123
     * appends /123.mp4. Other items use originalFilename.
     */
    fun getDownloadLocation(context: Context): String {
        var theReturn = getDownloadFolder(context)
        if (this.type == TYPE_SCORM || this.type == TYPE_TINCAN) {
            theReturn += "package.zip"
        } else {
            if (this.type == TYPE_FILE && this.friendlyType == "Video") {
                theReturn += "video.mp4"

            } else if (this.type == TYPE_LINK) {
                if (this.linkText.contains("vimeo")) {
                    theReturn += this.linkText.split("video").last() + ".mp4"
                } else {
                    theReturn += this.originalFilename!!
                }
            }
            else {
                theReturn += this.originalFilename!!
            }
        }
        // A second check confines the file to the item's own folder, so a file name containing ../
        // throws.
        requireWithin(File(getDownloadFolder(context)), theReturn)
        return theReturn
    }

    /**
     * Only the existence of the item folder decides the result; its contents are not inspected.
     */
    fun isDownloaded(context: Context): Boolean {
        var downloadFolder = File(getDownloadFolder(context))

        return downloadFolder.exists()
    }

    /**
     * Branch order matters: Vimeo player links return true before the general link rule rejects
     * links, and isLocked is consulted only for types not decided earlier.
     */
    fun canDownload(): Boolean {

        if (this.type == TYPE_LINK && this.linkText.contains("player.vimeo")) {
            return true
        } else if (this.type == TYPE_EVENT) {
            return false
        } else if (this.type == TYPE_CURRICULUM || this.type == TYPE_LINK) {
            return false
        } else if (this.isLocked) {
            return false
        } else {
            return true
        }


    }

    /**
     * The value is in KB; 0 means not yet measured, so a missing or empty folder is measured on
     * every call. For example, 5,000,000 bytes / 1024 gives 4882.
     */
    fun getSpaceUsed(context: Context): Int {
        if (spaceUsed == 0) {
            val checkDirectory = File(this.getDownloadFolder(context))
            if (checkDirectory.exists()) {
                // A size above Int.MAX_VALUE KB would make toInt throw NumberFormatException.
                spaceUsed = (folderSize(checkDirectory) / 1024).toString().toInt()
            }

        }
        return spaceUsed
    }

    /**
     * Sends a statement only for signed-in users and only while completion is NotAttempted; items
     * already started produce nothing.
     */
    fun itemStart(application: AgyliaApplication) {

        if (application.userProfileService.isSignedIn()) {
            var verb: String? = null
            if (this.completion == "NotAttempted") {
                verb = "http://adlnet.gov/expapi/verbs/experienced"
            }
            if (verb != null) {
                // Caching must come before sendStatements so that the send includes this
                // statement.
                application.statementCacheService.CacheStatement(
                    generateStatement(
                        verb,
                        application.signInResponse.lrsConfig.agent,
                        application.applicationContext
                    )
                )
                application.catalogueService.sendStatements()
            }
        }

    }

    /**
     * Completion is saved locally first and regardless of sign-in; the statement is sent only for
     * signed-in users.
     */
    fun itemComplete(application: AgyliaApplication) {

        val db = RealmDB(application.applicationContext)
        db.saveItemComplete(this)

        if (application.userProfileService.isSignedIn()) {
            application.statementCacheService.CacheStatement(
                generateStatement(
                    "http://adlnet.gov/expapi/verbs/completed",
                    application.signInResponse.lrsConfig.agent,
                    application.applicationContext
                )
            )
            application.catalogueService.sendStatements()
        }
    }

    fun ToHomeItemEntry(): HomeItemEntry {
        var hie: HomeItemEntry = HomeItemEntry()

        hie.setRef(this.id)
        hie.setTitle(this.name)
        hie.setImage(this.thumbnailUrl)
        hie.setDetail(
            this.description
                ?: ""
        )
        hie.setAction("ce://" + this.id)
        hie.setPriorityOrder(this.priorityOrder)

        // An empty createdOn leaves the entry's created value unset.
        if (this.createdOn.length > 0) {
            hie.setCreated(this.createdOn)
        }

        if (this.modifiedOn != null) {
            hie.setModified(this.modifiedOn)
        }

        return hie


    }

    /**
     * Builds the statement by string interpolation. agent is inserted unquoted, so it must already
     * be JSON; the other values are quoted but not escaped. The timestamp is UTC to the minute,
     * with no seconds.
     */
    private fun generateStatement(verb: String, agent: String, context: Context): String {
        var uuid: String = ""
        uuid = UUID.randomUUID().toString()
        val tz = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
        df.timeZone = tz
        var nowAsISO: String = df.format(Date()).toString()

        val resources = context.resources
        // The lower-cased resource name forms the platform value app-android-<name>.
        val consulName = resources.getString(R.string.consul_name).toLowerCase()

        val statement = "{\n" +
                "  \"id\": \"$uuid\",\n" +
                "  \"timestamp\": \"$nowAsISO\",\n" +
                "  \"actor\": $agent,\n" +
                "  \"verb\": {\n" +
                "    \"id\": \"$verb\"\n" +
                "  },\n" +
                "  \"context\": {\n" +
                "    \"platform\": \"app-android-$consulName\" \n" +
                "  },\n" +
                "  \"object\": {\n" +
                "    \"id\": \"$activityId\",\n" +
                "    \"objectType\": \"Activity\"\n" +
                "  }\n" +
                "}"
        return statement
    }

    /**
     * Play time is stored per item id in the TIMES preferences; 0 when nothing was stored.
     */
    fun getPlayTime(context: Context): Int {
        val sharedPref = context.getSharedPreferences("TIMES", Context.MODE_PRIVATE)
        val time = sharedPref.getInt(this.id, 0)
        return time
    }

    fun storePlayTime(context: Context, time: Int) {
        val sharedPref = context.getSharedPreferences("TIMES", Context.MODE_PRIVATE)
        var editor = sharedPref.edit()
        editor.putInt(this.id, time)
        // commit writes synchronously, blocking the calling thread until the value is saved.
        editor.commit()
    }

    fun checkItemState() {

        if(this.enrolmentMode == ENROLMENT_MODE_NO_SELF_ENROLMENT) {

        }

    }

    /**
     * Hides only when phoneApp is exactly Hide, logging the item name in that case.
     */
    fun shouldHide(): Boolean {
        if (this.platforms != null) {
            if (this.platforms!!.phoneApp == "Hide") {
                Log.v("HIDE", this.name)
            }
            return this.platforms!!.phoneApp == "Hide"
        }
        return false
    }

    /**
     * Writes the request body into an okio Buffer and decodes it as UTF-8; an IOException returns
     * fixed text instead.
     */
    fun bodyToString(request: RequestBody): String {
        try {
            val buffer = Buffer()
            request.writeTo(buffer)
            return buffer.readUtf8()
        } catch (e: IOException) {
            return "did not work"
        }
    }

    /**
     * userProfileInfo and applicationScope must be non-null, or !! throws before any request is
     * made. A missing e-commerce endpoint is passed to EcomService as an empty string.
     */
    fun userHasAccess(activity: BaseActivity, uiUpdateCallback: UiUpdateCallback) {

        val uid = activity.agyliaApplication.userProfileInfo!!.ref
        var ecommsEndpoint: String? = activity.agyliaApplication.services.get("e-commerce")
        val credentials = activity.agyliaApplication.applicationScope!!.credentials
        ecommsEndpoint = if (ecommsEndpoint == null) "" else ecommsEndpoint
        val es = EcomService(credentials, ecommsEndpoint, activity)

        es.checkHasLicence(uid, this.id, object : Callback<HasLicence> {

            override fun onResponse(call: Call<HasLicence>, response: Response<HasLicence>) {
                //here you can log the network response
                if (call.request().body() != null) {
                    bodyToString(call.request().body()!!)
                }
                if (response.isSuccessful) {

                    val result = response.body()!!

                    // An empty or true result grants access; any other successful result makes no
                    // callback, so the UI keeps its current state.
                    if (result.result.length == 0 || result.result == "true") {
                        uiUpdateCallback.updateAccessUi(true)
                    }

                } else {

                    // HTTP errors and network failures both report no access.
                    uiUpdateCallback.updateAccessUi(false)
                }
            }

            override fun onFailure(call: Call<HasLicence>, t: Throwable) {
                uiUpdateCallback.updateAccessUi(false)
            }
        })

    }

    /**
     * Values are compared against server text exactly and case-sensitively.
     */
    companion object {
        const val TAG="CatalogueItem"
        val TYPE_TINCAN: String = "tincan"
        val TYPE_SCORM: String = "scorm"
        val TYPE_VIDEO: String = "Video"
        val TYPE_CURRICULUM: String = "curriculum"
        val TYPE_LINK: String = "link"
        val TYPE_FILE: String = "file"
        val TYPE_EVENT: String = "event"

        val STATE_NOT_ATTEMPTED: String = "NotAttempted"
        val STATE_ATTEMPTED: String = "Attempted"
        val STATE_COMPLETED: String = "Completed"
        val STATE_REJECTED: String = "Rejected"
        val STATE_PENDING: String = "PendingApproval"


        val ENROLMENT_NOT_REQUIRED: String = "NotRequired"
        val ENROLMENT_NOT_ENROLLED: String = "NotEnrolled"
        val ENROLMENT_PENDING_ADMIN: String = "PendingAdminApproval"
        val ENROLMENT_PENDING_USER: String = "PendingUserApproval"
        const val ENROLMENT_PENDING_SECOND_LEVEL: String = "PendingSecondLevelApproval"
        val ENROLMENT_NO_APPROVAL: String = "RequiredWithNoApproval"
        val ENROLMENT_ADMIN_APPROVAL: String = "RequiredWithAdminApprover"
        val ENROLMENT_ENROLLED: String = "Enrolled"
        val ENROLMENT_MODE_NO_SELF_ENROLMENT: String = "EnrollmentWithoutSelfEnrollment"

        /**
         * Recursively sums file lengths in bytes; a 100-byte file plus a subfolder holding 200
         * bytes gives 300. listFiles returns null for non-directories or on I/O error, and !! then
         * throws.
         */
        fun folderSize(directory: File): Long {
            var length: Long = 0
            if (directory.exists()) {
                val l = directory.listFiles()!!
                for (i in l.indices) {
                    length += if (l[i].isDirectory) folderSize(l[i]) else l[i].length()
                }
            }
            return length
        }

    }

}
