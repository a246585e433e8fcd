/*
 * Shows one catalogue video and runs its playback, download, access, enrolment, like/bookmark and
 * attachment controls. onCreateView loads the item from the local database by its argument key,
 * and onViewCreated binds the views and sets the state of each control. Tapping the open button
 * either asks the cloud content service for a launch URL, which comes back through
 * foundItemDownloadUrl into initializePlayer, or plays a downloaded file when there is no network.
 * onStart registers a Realm change listener and a local broadcast receiver for download progress;
 * onStop saves the play position in seconds, releases the player and removes both listeners and
 * the one-second completion poll. Network answers for attachments and enrolment may arrive after
 * the view is gone, so their callbacks check for a live view or activity first.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.noties.markwon.Markwon

/**
 * Implements the cloud content callback, through which the launch URL arrives, and the UI update
 * callback, through which the licence check answers in updateAccessUi.
 */
open class VideoLandingFragment : Fragment(), CloudContentCallback,UiUpdateCallback {
    /**
     * Set to false only by enrollmentState for approval-based enrolment modes; while false,
     * updateDownloadState hides the download icon instead of showing download state.
     */
    var btnCanShow = true
    var attachmentBottomSheet: AttachmentBottomSheet? = null
    private var downloadIcon: ImageView? = null
    private var downloadBar: ProgressBar? = null
    private var path: String? = null

    /**
     * Created in onStart and unregistered in onStop, so it exists only between those two calls.
     */
    internal lateinit var progressUpdateReceiver: BroadcastReceiver


    /**
     * Playback position in seconds, not milliseconds; it is restored from the item in
     * onCreateView, saved in onStop and multiplied by 1000 before seeking.
     */
    var currentTime:Int = 0


    protected var item: CatalogueItem? = null
    private var myView: View? = null

    var hasAttachments = false

    protected var player: SimpleExoPlayer? = null
    private var playerView: PlayerView? = null
    protected var openBtn: TextView? = null
    private var status:TextView? = null

    /**
     * Built in initFullscreenDialog, which runs only from initializePlayer, so the fullscreen
     * button must not be reachable before a player exists.
     */
    internal lateinit var mFullScreenDialog: Dialog
    /**
     * True while playerView sits inside the fullscreen dialog rather than in the player_holder
     * frame.
     */
    internal var mExoPlayerFullscreen = false
    /**
     * Pixel size of playerView before it moved to fullscreen, so closeFullscreenDialog can put it
     * back at the same size.
     */
    private var oldWidth = 0
    private var oldHeight = 0

    var likeBtn: ImageView? = null
    var bookmarkBtn : ImageView? = null


    lateinit var preferencesController: PreferencesController
    var isLiked = false
    var isBookMarked = false


    protected var playerNotificationManager: PlayerNotificationManager? = null

    /**
     * Held so its change listener can be removed in onStop; a query with no reference kept could
     * stop delivering changes.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null

    /**
     * The item must exist in the database under the argument key; every later method dereferences
     * item with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val realmDB = (activity as BaseActivity).realmDB

        val view = inflater.inflate(R.layout.media_content_fragment, container, false)


        // initialise the layout item
        val catalogueItemId = getArguments()!!.getSerializable(
            CATALOGUE_ITEM_KEY
        ) as String
        // Uses the same argument key as onStart's query, so both refer to the same record.
        item = realmDB!!.getBaseCatalogueItemViaKey(catalogueItemId)


        // Uses notification id 1 on the application's player channel; the player is attached to it
        // in initializePlayer and detached in releasePlayer.
        playerNotificationManager = PlayerNotificationManager.Builder(
            activity!!,
            1,
            AgyliaApplication.EXOPLAYER_NOTIFICATION_CHANNEL
        ).setMediaDescriptionAdapter(MediaDescriptionAdapter(item!!)).build()

        // Restores the saved position in seconds; initializePlayer later seeks to it.
        currentTime = item?.getPlayTime(activity!!)!!


        attachmentBottomSheet = AttachmentBottomSheet()

        //initialise the preference controller
        preferencesController = (activity as HomeActivity).preferencesController!!


        return view
    }

    /**
     * Greys the open button, gives it a click handler that does nothing and hides the download and
     * attachment controls.
     */
    fun lockContent(){
        val drawable = resources.getDrawable(R.drawable.rounded_grey_button).mutate()
        openBtn!!.background = drawable
        openBtn!!.setOnClickListener(View.OnClickListener { })
        downloadIcon!!.visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.INVISIBLE
    }

    /*
     unlock the content when it is available
     */
    fun unlockContent(){
        val theme = (activity as HomeActivity).agyliaApplication.appTheme?.primaryColorInt

        val drawable = resources.getDrawable(R.drawable.rounded_button).mutate()

        drawable.setColorFilter(
            PorterDuffColorFilter(
                theme!!,
                PorterDuff.Mode.SRC_IN
            )
        )
        // Tints the rounded button with the theme's primary colour, which must be set, as the !!
        // above requires.
        openBtn!!.background = drawable
        openBtn!!.setOnClickListener(View.OnClickListener { })
        downloadIcon!!.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.VISIBLE
        // Shows the attachment button before the request finishes; lookForAttachment hides it
        // again on failure or an unsuccessful response.
        lookForAttachment()

    }

    /**
     * Called by the licence check started in checkHasLicence; with no access, the open button is
     * disabled and not just restyled.
     */
    override fun updateAccessUi(hasAccess: Boolean) {
        // The licence answer may come after the page was left.
        view ?: return
        if (!hasAccess){
            downloadIcon!!.visibility = View.INVISIBLE
            view?.findViewById<TextView>(R.id.attachment_btn)!!.visibility = View.INVISIBLE
            val drawable = resources.getDrawable(R.drawable.grey_rounded_button).mutate()
            openBtn!!.background = drawable
            openBtn!!.isEnabled = false
        }
        else{
            downloadIcon!!.visibility = View.VISIBLE
            // The attachment button comes back only when hasAttachments is true, unlike the
            // download icon, which is always shown on access.
            if (hasAttachments) {
                view?.findViewById<TextView>(R.id.attachment_btn)!!.visibility = View.VISIBLE
            }

            val drawable = resources.getDrawable(R.drawable.rounded_button).mutate()
            openBtn!!.background = drawable
            openBtn!!.isEnabled = true

        }
    }

    /**
     * Fires when the queried item changes in Realm, for example after a completion or download
     * update, and copies its completion state into the status text. An empty result leaves the
     * text as it is.
     */
    internal var catalogueItemChangeListener: RealmChangeListener<RealmResults<CatalogueItem>> = RealmChangeListener { results ->
        if (results.size > 0) {
            val item = results.first()

            status!!.text = item!!.completionState

            (activity as BaseActivity).translateView(status!!)

        }
    }

    /**
     * Registration here is paired with removal in onStop, so listeners live only while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        val catalogueItemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String

        // Queries by primaryKey with limit(1), so at most one item is passed to
        // catalogueItemChangeListener.
        catalogueItemQuery = (activity as BaseActivity).realmDB!!.realm.where(CatalogueItem::class.java)
            .equalTo("primaryKey", catalogueItemId).limit(1).findAll()
        catalogueItemQuery!!.addChangeListener (catalogueItemChangeListener)

        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                // Download broadcasts name an item by its "id" extra; the match ignores case, and
                // only this item's progress is used (0 when the extra is missing).
                if (intent.getStringExtra("id").equals(item!!.id!!, true)){

                    updateDownloadState(intent.getIntExtra("progress",0))

                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(com.obvotec.agylia.agylia.Util.DownloadManager.itemStatusIntentAction)
        // Listens only for the download manager's item status action, within this app's local
        // broadcasts.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, filter)
    }

    /**
     * Saves the position before releasing the player, since releasePlayer sets player to null and
     * the position would be lost.
     */
    override fun onStop() {
        super.onStop()


        if (player != null){
            // contentPosition is in milliseconds, so 125400 ms is stored as 125 seconds, and the
            // fraction is dropped.
            currentTime = (player!!.contentPosition/1000).toInt()
            item?.storePlayTime(activity!!, currentTime)


        }

        this.releasePlayer()

        // Requires onStart to have run, since catalogueItemQuery is only assigned there.
        catalogueItemQuery!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver);

        // Stops the one-second completion poll started in initializePlayer; the handler is cleared
        // so it is not reused.
        if (handler != null && runnable != null){
            handler!!.removeCallbacks(runnable!!)
            handler = null
        }


    }

    /**
     * Left empty; the download bar on this screen is driven by the broadcast receiver set up in
     * onStart.
     */
    override fun downloadStopped() {
    }
    /**
     * The icon sits inside the player's controller layout, so it can be found only after
     * playerView is bound; one button toggles between opening and closing.
     */
    private fun initFullscreenButton() {

        val controlView = playerView!!.findViewById<PlayerControlView>(R.id.exo_controller)
        val fullscreenButton = controlView.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        fullscreenButton.setOnClickListener {
            if (!mExoPlayerFullscreen)
                openFullscreenDialog()
            else
                closeFullscreenDialog()
        }
    }
    /**
     * A full-screen, title-less dialog becomes the temporary parent of playerView; back while
     * fullscreen first returns the view to the page.
     */
    private fun initFullscreenDialog() {

        mFullScreenDialog = object : Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onBackPressed() {
                if (mExoPlayerFullscreen)
                    closeFullscreenDialog()
                super.onBackPressed()
            }
        }
        mFullScreenDialog.setCanceledOnTouchOutside(true)
        mFullScreenDialog.setCancelable(false)

    }

    /**
     * Lets the activity rotate with the sensor, records the inline size, then detaches playerView
     * from its parent, because a view can have only one parent when it is added to the dialog.
     */
    private fun openFullscreenDialog() {

        (activity as BaseActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        oldWidth = playerView!!.layoutParams.width
        oldHeight = playerView!!.layoutParams.height
        (playerView!!.parent as ViewGroup).removeView(playerView)
        mFullScreenDialog.addContentView(
            playerView!!,

            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        mExoPlayerFullscreen = true
        mFullScreenDialog.show()
    }

    /**
     * Reverses openFullscreenDialog: locks to portrait, moves playerView back into player_holder
     * at its recorded size and dismisses the dialog.
     */
    internal fun closeFullscreenDialog() {

        (activity as BaseActivity).requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (playerView!!.parent as ViewGroup).removeView(playerView)
        (myView!!.findViewById<View>(R.id.player_holder) as FrameLayout).addView(playerView)
        // Uses the width and height saved on opening, centred in the holder frame.
        val out = FrameLayout.LayoutParams(oldWidth, oldHeight)
        out.gravity = Gravity.CENTER

        playerView!!.layoutParams = out

        mExoPlayerFullscreen = false

        mFullScreenDialog.dismiss()

    }
    /**
     * Calling this with no player does nothing; the notification manager is detached before
     * release so it does not keep a released player.
     */
    private fun releasePlayer() {
        if (player != null) {
            playerNotificationManager?.setPlayer(null)
            player!!.release()
            player = null
        }
    }
    /**
     * The answer returns through updateAccessUi because this fragment is passed as the callback.
     */
    fun checkHasLicence(){

        item!!.userHasAccess((activity as BaseActivity), this@VideoLandingFragment)

    }


    /**
     * Local files are read through FileDataSource; other URIs go over HTTP with a fixed user
     * agent, both as progressive media.
     */
    private fun buildMediaSource(uri: Uri, loadFromLocal: Boolean): MediaSource {
        if (loadFromLocal){
            val dataSourceFactory = FileDataSource.Factory()
            return ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri))
        }
        else{
            val factory = ProgressiveMediaSource.Factory(
                DefaultHttpDataSource.Factory().setUserAgent("exoplayer-codelab")
            )
            return factory.createMediaSource(MediaItem.fromUri(uri))
        }

    }

    /**
     * Asks for the item's launch URL; the answer comes back in foundItemDownloadUrl, which starts
     * playback.
     */
    private fun loadOnline() {
        CloudContentService((activity as BaseActivity).agyliaApplication).fetchItemDownloadUrls(
            item!!,
            this@VideoLandingFragment,
            false)

    }

     /**
      * Progress is 0 to 100 from the download broadcast; the item's stored download state decides
      * which of the icon and bar is shown.
      */
     fun updateDownloadState(progress:Int) {

        if(btnCanShow){


            // Items of friendly type "Course" never show download controls.
            if (item!!.friendlyType == "Course"){
                downloadBar!!.visibility = View.INVISIBLE
                downloadIcon!!.visibility = View.INVISIBLE

            }
            else{
                // DOWNLOADED shows the done icon, QUEUED shows the icon as it is, PROCESSING or
                // DOWNLOADING shows the bar with progress, and any other state shows the download
                // icon.
                val downloadState = item!!.getDownloadState()!!
                if (downloadState == DownloadState.DOWNLOADED) {
                    downloadBar!!.visibility = View.INVISIBLE
                    downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_done))
                    downloadIcon!!.visibility = View.VISIBLE

                } else if (item!!.getDownloadState()!! == DownloadState.QUEUED) {
                    downloadBar!!.visibility = View.INVISIBLE
                    downloadIcon!!.visibility = View.VISIBLE

                } else if (item!!.getDownloadState()!! == DownloadState.PROCESSING ||
                    item!!.getDownloadState()!! == DownloadState.DOWNLOADING
                ) {
                    downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_circle))
                    downloadIcon!!.visibility = View.INVISIBLE
                    downloadBar!!.visibility = View.VISIBLE
                    downloadBar!!.progress = progress

                } else {
                    downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_download))
                    downloadBar!!.visibility = View.INVISIBLE
                    downloadIcon!!.visibility = View.VISIBLE



                }
                // Reset on every call; tapping queues a download when the item is not on the
                // device, otherwise it deletes the item's download folder.
                downloadIcon!!.setOnClickListener {

                    if (!item!!.isDownloaded(activity as BaseActivity)) {
                        (activity as BaseActivity).agyliaApplication.downloadManager.addDownloadTask(item!!, false)
                    } else {
                        DeleteFileTask(activity!!.applicationContext).execute(
                            item!!.getDownloadFolder(activity!!.applicationContext),
                            item
                        )
                    }

                }

            }

    }
    else{
        // Reached when btnCanShow is false, which is set only for enrolment that needs approval.
        downloadIcon!!.visibility = View.INVISIBLE
    }

    }

    open fun initializePlayer(path: String, loadFromLocal: Boolean) {
        Log.i(TAG, "initializePlayer: opening video at $path")

        // Only one player exists at a time, so repeated open taps while one exists do nothing.
        if (player != null)
            return

        this.path = path

        if (activity == null) {
            return
        }
        if (activity!!.applicationContext == null) {
            return
        }

        player  = SimpleExoPlayer.Builder(activity!!, DefaultRenderersFactory(activity!!))
                .setTrackSelector(DefaultTrackSelector(activity!!))
                .setLoadControl(DefaultLoadControl())
                .build()

        playerView!!.player = player
        playerNotificationManager?.setPlayer(player)


        // Set before prepare so playback starts as soon as enough media has loaded.
        player!!.playWhenReady = true


        val uri = Uri.parse(path)
        val mediaSource = buildMediaSource(uri,loadFromLocal)

        // Both flags are false, so the seek to the saved position below is not overridden by a
        // reset to the start.
        player!!.prepare(mediaSource, false, false)

        // Converts saved seconds back to milliseconds, for example 125 becomes 125000.
        player!!.seekTo(currentTime*1000L)
        initFullscreenButton()
        // The fullscreen dialog is built here, after the player exists, and the button above opens
        // it.
        initFullscreenDialog()

        // Reports the start of the item to the application each time a player is built.
        item!!.itemStart((activity as BaseActivity).agyliaApplication)

        handler = Handler()
        // Polls the playback position every second and marks the item complete once the outro is reached
        runnable = Runnable {

            val activity = (activity as BaseActivity)

            val appScope = activity.agyliaApplication.getApplicationScope()
            if (appScope != null){
                if (appScope.outroTime != null) {
                    // outroTime is a string of seconds from the application scope; a value that is
                    // not a whole number makes parseInt throw.
                    val outroSeconds = Integer.parseInt(appScope.outroTime!!)
                    // With a 300000 ms duration and an outro of "10", targetLength is 300 - 10 =
                    // 290 seconds, so a position of 290 s or more marks the item complete.
                    val targetLength = (player!!.duration / 1000).toInt() - outroSeconds
                    if (player!!.contentPosition / 1000 >= targetLength) {
                        // Runs on every tick once the position is past the mark, not just the
                        // first time.
                        item!!.itemComplete(activity.agyliaApplication)
                        status!!.text = "Complete"
                        activity.translateView(status!!)
                    }

                    Log.d("VideoFrag", targetLength.toString())
                    player!!.currentPosition

                }

            }

            // Re-posts itself every 1000 ms until onStop removes the callbacks.
            handler!!.postDelayed(runnable!!, 1000)
        }
        // The first check runs at once, with zero delay.
        handler!!.postDelayed(runnable!!, 0)
    }

    /**
     * Both are set in initializePlayer and cleared or stopped in onStop.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    /**
     * Remote playback: the launch URL from the cloud service is streamed, not loaded from a file.
     */
    override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
        initializePlayer(requestResponse.launchUrl, false)
    }

    /**
     * Writes the callback's value into the status text as it comes, without the translateView pass
     * used elsewhere.
     */
    override fun returnStringValue(value: String) {
            status!!.text = value

    }

    override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {
        TODO("Not yet implemented")
    }

    /**
     * Binds views and sets up every control; the like, bookmark and download state come from local
     * data, and attachments and licence come from the network.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.myView = view

        val controlView = view.findViewById<PlayerControlView>(R.id.exo_controller)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        imageView.visibility = View.INVISIBLE


        openBtn = view.findViewById(R.id.open_btn)

        val attachmentBtn = view.findViewById<TextView>(R.id.attachment_btn)

        val commentBtn = view.findViewById<TextView>(R.id.comment_btn)

        playerView = view.findViewById(R.id.player_view)
        downloadIcon = view.findViewById(R.id.download_btn)
        downloadBar = view.findViewById(R.id.download_progressbar)


        likeBtn = view.findViewById(R.id.like_btn)
        // Posted so the saved like state is applied after the view is attached; only entries whose
        // item matches this item's id change the icon.
        likeBtn!!.post(Runnable {



            val likeItems = preferencesController.getFromLocalPrefs("likes")

            likeItems!!.forEach {
                if (it.item == item!!.id){
                    // A saved entry marked deleted means not liked, so the last matching entry
                    // decides the state.
                    isLiked = !it.isDeleted
                    if (isLiked) {
                        likeBtn!!.setImageResource(R.drawable.favorite_icon_24)

                    }
                    else{
                        likeBtn!!.setImageResource(R.drawable.favorite_border_24)

                    }
                }
            }

        })


        bookmarkBtn = view.findViewById(R.id.bookmark_btn)
        bookmarkBtn!!.post(Runnable {



            val bookmarkItems = preferencesController.getFromLocalPrefs("bookmarks")

            bookmarkItems!!.forEach {
                if (it.item == item!!.id){
                    isBookMarked = !it.isDeleted
                    if (isBookMarked) {
                        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)

                    }
                    else{
                        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)

                    }
                }
            }

        })


        // Toggles the like, updates the icon and saves one entry with a UTC timestamp under
        // "likes".
        likeBtn!!.setOnClickListener(View.OnClickListener {


            val tz = TimeZone.getTimeZone("UTC")
            // The quoted Z is literal text; the formatter's zone is set to UTC next, so the time
            // really is UTC.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
            df.timeZone = tz
            val nowAsISO = df.format(Date())

            val preferencesValue: PreferencesController.PreferencesValue
            preferencesValue = if (isLiked) {
                likeBtn!!.setImageResource(R.drawable.favorite_border_24)
                isLiked = false
                // The third argument is the opposite of the new state, the same relation the post
                // block reads back as isLiked = !isDeleted.
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isLiked)

            } else {
                likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
                isLiked = true
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isLiked)
            }
            preferencesController.addSinglePref("likes",preferencesValue)

        })

        // Same toggle as the like button, saved under "bookmarks".
        bookmarkBtn!!.setOnClickListener(View.OnClickListener {
            val tz = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
            df.timeZone = tz
            val nowAsISO = df.format(Date())

            val preferencesValue: PreferencesController.PreferencesValue
            preferencesValue = if (isBookMarked) {
                bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)
                isBookMarked = false
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isBookMarked)

            } else {
                bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
                isBookMarked = true
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isBookMarked)
            }
            preferencesController.addSinglePref("bookmarks",preferencesValue)
        })

        val titlefield = view.findViewById<TextView>(R.id.title_txt)
        titlefield.text = item!!.name

        status = view.findViewById<TextView>(R.id.status_txt)
        status!!.text = item!!.completionState

        (activity as BaseActivity).translateView(status!!)
        val temp = (activity as HomeActivity)
        val theme = temp.agyliaApplication.appTheme?.primaryColorInt

        val playbuttonColor: Int

        playbuttonColor = theme!!


        commentBtn.setTextColor(playbuttonColor)

        // Same theme tint as unlockContent; the theme's primary colour must be set, or the !!
        // above throws.
        val drawable = resources.getDrawable(R.drawable.rounded_button).mutate()

        drawable.setColorFilter(
            PorterDuffColorFilter(
                playbuttonColor,
                PorterDuff.Mode.SRC_IN
            )
        )
        openBtn!!.background = drawable


        val descriptiontxt = view.findViewById<TextView>(R.id.description_txt)

        val markwon = Markwon.create(context!!)
        // Markdown is rendered only when the item has a description; otherwise the text view keeps
        // its layout text.
        if (item!!.description != null) {
            markwon.setMarkdown(descriptiontxt, getTenCharPerLineString(item!!.description!!))
        }


        val displaymetrics = DisplayMetrics()
        (activity as BaseActivity).windowManager.defaultDisplay.getMetrics(displaymetrics)

        activity!!.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val params = playerView!!.layoutParams as FrameLayout.LayoutParams
        // Fixed 500 by 250 dp size; at density 2.0 that is 1000 by 500 pixels.
        // closeFullscreenDialog restores this size.
        params.width = (500 * displaymetrics.density).toInt()
        params.height = (250 * displaymetrics.density).toInt()
        params.leftMargin = 0
        playerView!!.layoutParams = params


        // enrollmentState sets the open button's click handler and returns the label to show,
        // starting from the layout's text.
        openBtn!!.text = enrollmentState(openBtn!!.text.toString())

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)


        toolbar.setNavigationOnClickListener { v -> activity!!.onBackPressed() }

        // Shows the stored download state at once; broadcasts with real progress follow later.
        updateDownloadState(0)
        lookForAttachment()

        // With ecommerce on and a known user, the access UI starts locked until the licence
        // answer unlocks it.
        if ((activity as HomeActivity).agyliaApplication.applicationScope!!.ecommerce && (activity as HomeActivity).agyliaApplication.userProfileInfo != null) {
            // Locking first keeps the open button disabled until the licence answer arrives;
            // without ecommerce or a signed-in user, no check is made.
            updateAccessUi(false)
            checkHasLicence()
        }

        openBtn!!.
        let { (activity as BaseActivity).translateView(it) }

        //check if application has commerce enabled
        if ((activity as HomeActivity).agyliaApplication.applicationScope != null){
            (activity as HomeActivity).agyliaApplication.applicationScope!!.ecommerce
        }

        (activity as HomeActivity).agyliaApplication.userProfileInfo



    }

    /**
     * Chooses the open button's behaviour from the enrolment mode and status, and returns its
     * label. The local status string shadows the status TextView, which is reached as this.status.
     */
    open fun enrollmentState(current:String):String{

        var status = current

        // These three modes play without an approval step; every other mode branches on the user's
        // enrolment status.
        when(item!!.enrolmentMode){

            "NotRequired", "RequiredWithoutSelfEnrolment", "RequiredWithNoApproval" ->{
                downloadIcon!!.visibility = View.VISIBLE

                openBtn!!.setOnClickListener {



                    // While a ready player exists, a tap does nothing; otherwise it streams when
                    // online, or plays a local copy when offline and downloaded.
                    if (player != null && player!!.playbackState == Player.STATE_READY) {

                    }else {
                        if ((activity as HomeActivity).isNetworkAvailable()) {
                            this.status!!.text = "In progress"
                            loadOnline()
                        } else {
                            if (item!!.isDownloaded(context!!)) {
                                this.status!!.text = "In progress"
                                // For "link" items, the text after the last "video" in linkText
                                // plus ".mp4" is appended; linkText "intro-video42" adds "42.mp4".
                                var videoPath = item!!.getDownloadLocation(context!!)
                                if (item!!.type == "link"){
                                    // split("video").last() returns the whole linkText when it has
                                    // no "video" in it.
                                    videoPath = videoPath+item!!.linkText.split("video").last()+".mp4"
                                }
                                initializePlayer("file:///" + videoPath, true)


                            }
                        }


                    }


                }


            }
            else ->{

                // Enrolled users get the same online-or-local playback, but without the "In
                // progress" status or the link-type path change.
                when(item!!.enrolmentStatus){
                    "Enrolled" ->{

                        downloadIcon!!.visibility = View.VISIBLE

                        openBtn!!.setOnClickListener(View.OnClickListener {

                            if (player != null && player!!.playbackState == Player.STATE_READY) {

                            }else {

                                if ((activity as HomeActivity).isNetworkAvailable()) {
                                    loadOnline()
                                } else {
                                    if (item!!.isDownloaded(context!!)) {
                                        initializePlayer("file:///" + item!!.getDownloadLocation(context!!), true)
                                    }
                                }


                            }
                        })

                    }

                    "NotEnrolled", "PendingAdminApproval" ->{

                        // Approval modes hide download controls and turn the button into an enrol
                        // request or, while approval is pending, a cancel.
                        when(item!!.enrolmentMode) {
                            "RequiredWithAdminApprover", "RequiredWithDesignatedApprover" -> {

                                btnCanShow = false
                                downloadIcon!!.visibility = View.INVISIBLE
                                openBtn!!.visibility = View.VISIBLE
                                openBtn!!.setOnClickListener{
                                    this.status!!.text = "Pending approval"
                                    enrol()

                                }

                                // The click handler set just above is replaced here, so a pending
                                // request is cancelled rather than sent again.
                                if (item!!.enrolmentStatus == "PendingAdminApproval")
                                {
                                    status = "Cancel"
                                    openBtn!!.setOnClickListener{
                                        stopenrol()
                                    }

                                } else //enrolment Status == "NotEnrolled"
                                {
                                    status = "Enrol"
                                }

                            }
                            else -> {
                                // In other modes only the status text reads "Enrol"; the button
                                // keeps its label and gets no new handler here.
                                this.status!!.text = "Enrol"
                            }
                        }

                    }
                    else ->{
                        downloadIcon!!.visibility = View.INVISIBLE
                        openBtn!!.setOnClickListener(View.OnClickListener{
                            stopenrol()

                        })

                        status = " Cancel enrolment"
                    }
                }

            }

        }

        return status

    }

    /**
     * Fetches this item's attachments; the button stays hidden on failure, is shown with a count
     * and opens the bottom sheet when there are any.
     */
    open fun lookForAttachment(){

        PAPIEndpoint((activity as HomeActivity).agyliaApplication).GetAttachments(

            item!!.id,
            object : Callback<List<Attachment>> {
                override fun onFailure(call: Call<List<Attachment>>, t: Throwable) {
                    // Failures and non-success responses both hide the attachment button. The
                    // page may have been left before the answer came.
                    view ?: return
                    // Checked before use because the request can finish after the fragment's view
                    // is destroyed.
                    view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.INVISIBLE
                }
                override fun onResponse(
                    call: Call<List<Attachment>>,
                    response: Response<List<Attachment>>
                ) {
                    view ?: return
                    if (response.isSuccessful){
                        // An empty list leaves the button as it was.
                        if (!response.body()!!.isEmpty()){
                            view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.VISIBLE
                            // The label is singular only for exactly one: 1 gives "1 attachment",
                            // 3 gives "3 attachments".
                            if (response.body()!!.size > 1) {
                                view!!.findViewById<TextView>(R.id.attachment_btn).text =
                                    (response.body()!!.size).toString() + " attachments"
                            }
                            else{
                                view!!.findViewById<TextView>(R.id.attachment_btn).text =
                                    (response.body()!!.size).toString() + " attachment"
                            }
                            // The sheet is filled before the click handler is set, so it opens
                            // with this item's list.
                            attachmentBottomSheet!!.populateAdaptor(response.body()!!,item!!.id)

                            view!!.findViewById<TextView>(R.id.attachment_btn).setOnClickListener{
                                attachmentBottomSheet!!.show(
                                    (activity as BaseActivity).supportFragmentManager,
                                    "ModalBottomSheet"
                                )
                            }

                        }
                    }
                    else{
                        view!!.findViewById<TextView>(R.id.attachment_btn).visibility = View.INVISIBLE
                    }


                }
            })


    }

    /**
     * Sends an enrolment request keyed as host:itemId:userRef; on success the button switches to
     * cancel and the catalogue is fetched again.
     */
    open fun enrol(){
        PAPIEndpoint((activity as HomeActivity).agyliaApplication)
            .enrol((activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
                (activity as HomeActivity).agyliaApplication.applicationScope!!.host+":"+item!!.id+":"+
                        (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref,object : retrofit2.Callback<Void> {

                    override fun onResponse(call: retrofit2.Call<Void>, response: Response<Void>) {
                        // Returns when the fragment is no longer attached to a HomeActivity, for
                        // example after leaving the page.
                        val activity = activity as? HomeActivity ?: return
                        if (response.isSuccessful){
                            openBtn!!.text = "Cancel"
                            openBtn!!.setOnClickListener(View.OnClickListener { stopenrol() })
                            activity.getCatalogue()

                        }
                    }
                    override fun onFailure(call: retrofit2.Call<Void>, t: Throwable) {
                        Log.e(TAG, "Enrolment not changed: " + t.message)
                    }

                })



    }

    /**
     * Reverse of enrol with the same host:itemId:userRef key; on success the button goes back to
     * "Enrol".
     */
    fun stopenrol(){
        PAPIEndpoint((activity as HomeActivity).agyliaApplication)
            .unenrolLearner((activity as HomeActivity).agyliaApplication.userProfileInfo!!.username,
                (activity as HomeActivity).agyliaApplication.applicationScope!!.host+":"+item!!.id+":"+
                        (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref,object : retrofit2.Callback<Void> {

                    // Same guard as enrol, since the answer can come after the fragment is
                    // detached.
                    override fun onResponse(call: retrofit2.Call<Void>, response: Response<Void>) {
                        val activity = activity as? HomeActivity ?: return
                        if (response.isSuccessful){
                            openBtn!!.text = "Enrol"
                            openBtn!!.setOnClickListener(View.OnClickListener { enrol() })
                            activity.getCatalogue()

                        }
                    }
                    override fun onFailure(call: retrofit2.Call<Void>, t: Throwable) {
                        Log.e(TAG, "Enrolment not changed: " + t.message)
                    }

                })



    }

    /**
     * Cuts the text into 60-character pieces and appends them in order with nothing between them;
     * a 130-character text gives pieces of 60, 60 and 10 characters.
     */
    fun getTenCharPerLineString(text:String):String{
        val lineLen = 60 //characters

        var sub: String? = ""
        var builder = ""

        var remainingLine = text

        // Stops once 60 or fewer characters remain, so text of exactly 60 characters passes
        // through in one piece.
        while (remainingLine.length > lineLen)
        {
            sub = remainingLine.substring(0,lineLen)            // Take the first line.

            builder += sub

            remainingLine = remainingLine.substring(lineLen)    // Reuse the remaining line.


        }

        // substring(0) takes all that remains, including an empty remainder when the input is
        // empty.
        sub = remainingLine.substring(0)        // Take the last chunk.

        builder += sub

        return builder

    }

    /**
     * CATALOGUE_ITEM_KEY is the argument key read in both onCreateView and onStart, so the
     * fragment must be created with it set.
     */
    companion object {
        private val TAG = "VideoLandingFrag"
        private val CATALOGUE_ITEM_KEY = "catalogueItemId"
    }

    /**
     * Left empty; progress for this screen comes through the broadcast receiver instead.
     */
    override fun publishProgress(progress: Int) {

    }
}
