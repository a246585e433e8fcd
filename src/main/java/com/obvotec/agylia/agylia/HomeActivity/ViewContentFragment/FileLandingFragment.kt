/*
 * Shows the landing page for one catalogue item: title, header image, markdown description,
 * completion status, like and bookmark toggles, an open or enrol button, an attachment button and
 * a download control. The item is read from the activity's Realm database in onCreateView, using
 * the key passed to newInstance, and onViewCreated then finds and wires the views, so the view
 * fields stay null until that point. While the fragment is started, a Realm change listener keeps
 * the status text current, and a local broadcast receiver passes download progress to
 * updateDownloadState, which decides whether the download icon or the progress bar is shown.
 * Network callbacks for enrolment, attachments and the Vimeo file lookup update the same view
 * fields later, and download tasks report back through the DownloadTaskInterface methods.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Vimeo
import com.obvotec.agylia.agylia.Data.VimeoFile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.DownloadTask
import com.obvotec.agylia.agylia.Util.DownloadTaskInterface
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.services.vimeoService.VimeoAPIManager
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback

import ru.noties.markwon.Markwon

/**
 * UiUpdateCallback lets the licence check in checkHasLicence report back through returnStringValue
 * and updateAccessUi, and DownloadTaskInterface lets a DownloadTask report progress. Both paths
 * end in updates to the same view fields.
 */
class FileLandingFragment : Fragment(), UiUpdateCallback, DownloadTaskInterface {

  companion object{
    private val TAG : String = FileLandingFragment::class.java.getSimpleName()
    private val CATALOGUE_ITEM_KEY : String = "catalogueItemId";
    /**
     * The key is stored as a Serializable under CATALOGUE_ITEM_KEY, and onCreateView and onStart
     * read it back with !! and a cast to String. A fragment built without this method has no
     * arguments and fails there.
     */
    fun newInstance(itemKey: String): FileLandingFragment {
      val fragment = FileLandingFragment()
      val args = Bundle()
      args.putSerializable(CATALOGUE_ITEM_KEY, itemKey)
      fragment.arguments = args
      return fragment
    }
  }

  var openBtn: TextView? = null
  var bookmarkBtn: ImageView?=null
  var likeBtn:ImageView?=null
  /**
   * Set by lookForAttachment once the server reports at least one attachment. updateAccessUi reads
   * it to decide whether the attachment button may reappear when access is granted.
   */
  var hasAttachments = false

  var attachmentBottomSheet: AttachmentBottomSheet?=null

  private var bottomSheet: Void?=null
  /**
   * Live one-row Realm result, held from onStart to onStop so its listeners can be removed again.
   */
  private  var catalogueItemQuery: RealmResults<CatalogueItem>?=null
  private  var downloadBar : ProgressBar?=null
  private  var downloadIcon : ImageView?=null
  private  var attachmentBtn : View?=null
  private var item: CatalogueItem? = null
  private lateinit var preferencesController: PreferencesController
  /**
   * These mirror the latest stored like and bookmark entries for this item. The click handlers
   * flip them and persist the new value.
   */
  var isBookMarked:Boolean = false
  var isLiked:Boolean = false
  private var status: TextView? = null
  private var type: TextView? = null
  /**
   * Set to false by enrollmentState when the user is not enrolled in a mode that needs enrolment.
   * updateDownloadState then takes its shorter branch.
   */
  var btnCanShow : Boolean = true
  /**
   * Created in onStart and unregistered in onStop, so onStop relies on onStart having run first.
   */
  lateinit internal var progressUpdateReceiver: BroadcastReceiver

  /**
   * Runs on each change to the one-row query. An empty result leaves the status text as it is.
   * Otherwise the text is set to the first row's completion state, then translated by the
   * activity.
   */
  internal var catalogueItemChangeListener: RealmChangeListener<RealmResults<CatalogueItem>> = RealmChangeListener { items ->
    if (items.size > 0) {
      val catItem = items.first()
      status!!.setText(catItem.completionState)
      (activity as BaseActivity).translateView(status!!)
    }
  }

  override fun onStart() {
    super.onStart()
    // The key is read again because onStart runs on every restart, not only once after
    // onCreateView.
    val itemId = this@FileLandingFragment.arguments!!.getSerializable(FileLandingFragment.CATALOGUE_ITEM_KEY) as String

    val realmDB = (activity as BaseActivity).realmDB
    // equalTo on primaryKey with limit(1) yields at most one row. This is the row the change
    // listener reads.
    catalogueItemQuery = realmDB!!.realm.where(CatalogueItem::class.java).equalTo("primaryKey", itemId).limit(1).findAll()
    // Each onStart adds the listener and onStop removes every listener on the result, so the two
    // calls stay paired.
    catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)

    progressUpdateReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "onReceive: Received content update notification")
        val id = intent.getStringExtra("id")
        // Broadcasts for other items are ignored, and the ids are compared without regard to case.
        // A broadcast with no id extra gives null, which does not match.
        if(id.equals(item!!.id, ignoreCase = true)) {
          // A missing progress extra counts as 0.
          val downloadProgress = intent.getIntExtra("progress", 0)

          updateDownloadState(downloadProgress)
        }
      }
    }
    val intentFilter = IntentFilter()
    intentFilter.addAction(DownloadManager.itemStatusIntentAction)
    // LocalBroadcastManager delivers only broadcasts sent inside this app process, such as the
    // ones DownloadManager sends with itemStatusIntentAction.
    LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, intentFilter)
  }

  override fun onStop() {
    super.onStop()
    catalogueItemQuery!!.removeAllChangeListeners()
    LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
  }

  override fun onResume() {
    super.onResume()
    // The activity's open request is used once. The flag is cleared before the content opens, so a
    // later resume does not open the content again.
    if((activity as HomeActivity).getNeedsToOpen()){
      (activity as HomeActivity).setNeedsToOpen(false)
      // The start is recorded on the item through the application before the controller opens the
      // content.
      item!!.itemStart(((activity as BaseActivity).agyliaApplication));
      (activity as HomeActivity).controller.openContent(item!!, true)
    }
    // translate looks up the current status text, lowercased, in the application's translation
    // map.
    if(status!=null && item !=null){
      translate(status!!)
    }
    status!!.setText(item!!.completionState)

  }

    override fun onDestroy() {
    super.onDestroy()
    // Cancels any pending image load started in onViewCreated under the same tag.
    Picasso.get().cancelTag("LANDING_IMAGE")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
     val view = inflater.inflate(R.layout.file_content_fragment, container, false)
    val itemId =
      this@FileLandingFragment.arguments!!.getSerializable(FileLandingFragment.CATALOGUE_ITEM_KEY) as String
    // item is set here, before onViewCreated, and every later method dereferences it with !!.
    item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(itemId)
    // A new sheet is made for each view. lookForAttachment fills it once the attachment list
    // arrives.
    attachmentBottomSheet = AttachmentBottomSheet()
    (activity as HomeActivity).agyliaApplication.userProfileInfo
    // The like and bookmark handlers set up in onViewCreated need this controller.
    preferencesController = (activity as HomeActivity).preferencesController!!
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    Log.i(TAG, "onViewCreated: creating view for item ${item!!.id} of type: ${item!!.type}")

    ((activity as HomeActivity).supportActionBar)!!.setDisplayHomeAsUpEnabled(true)

    openBtn = view!!.findViewById<TextView>(R.id.open_btn)
    attachmentBtn =  view!!.findViewById(R.id.attachment_btn)
    downloadIcon = view!!.findViewById<ImageView>(R.id.download_btn)

    downloadBar = view!!.findViewById<ProgressBar>(R.id.download_progressbar)
    likeBtn = view!!.findViewById((R.id.like_btn))
    // Posting defers the lookup until the button has been attached. Each stored "likes" entry
    // whose item matches this id sets isLiked to the opposite of its deleted flag, so when several
    // entries match, the last one wins. For example, entries [deleted, not deleted] end with the
    // item shown as liked.
    likeBtn!!.post(Runnable {
      run {
        val list = preferencesController.getFromLocalPrefs(
          "likes"
        )
        val size = list!!.size
        if (size > 0) for (i in 0..size - 1) {
          if (list!!.get(i).item.equals(this.item!!.id)) {
            isLiked = !list!!.get(i).isDeleted
            if (isLiked) likeBtn!!.setImageResource(R.drawable.favorite_icon_24) else likeBtn!!.setImageResource(
              R.drawable.favorite_border_24
            )
          }
        }
      }
    })

    bookmarkBtn = view!!.findViewById((R.id.bookmark_btn))
    // Same lookup as for likes, done against the stored "bookmarks" list.
    bookmarkBtn!!.post(Runnable {
      run {
        val list = preferencesController.getFromLocalPrefs(
          "bookmarks"
        )
        val size = list!!.size
        if (size > 0) for (i in 0..size - 1) {
          if (list!!.get(i).item.equals(this.item!!.id)) {
            isBookMarked = !list!!.get(i).isDeleted
            if (isBookMarked) bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24) else bookmarkBtn!!.setImageResource(
              R.drawable.outline_bookmark_border_24
            )
          }
        }
      }
    })

    status = view!!.findViewById(R.id.status_txt)

    // Flips isLiked and its icon, then stores one entry holding the item id, the current time and
    // a deleted flag equal to !isLiked. Unliking a liked item stores deleted = true, and liking it
    // stores deleted = false.
    likeBtn!!.setOnClickListener{
      // The timestamp is formatted in UTC and the 'Z' is a quoted literal, so a time such as
      // 09:05:07 UTC prints as ...T09:05:07Z.
      val tz = TimeZone.getTimeZone("UTC")
      val df =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
      df.timeZone = tz
      val nowAsISO = df.format(Date())
      var preferencesValue : PreferencesController.PreferencesValue ?= null
      if(isLiked){
        likeBtn!!.setImageResource(R.drawable.favorite_border_24)
        isLiked = false
        preferencesValue =
          PreferencesController.PreferencesValue(
            item!!.id,
            nowAsISO,
            !isLiked
          );
      }else{
        likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
        isLiked = true
        preferencesValue =
          PreferencesController.PreferencesValue(
            item!!.id,
            nowAsISO,
            !isLiked
          );
      }
      preferencesController.addSinglePref(
        "likes",
        preferencesValue
      )
    }


    // Mirrors the like handler, with isBookMarked, the bookmark icons and the "bookmarks" key.
    bookmarkBtn!!.setOnClickListener{
      val tz = TimeZone.getTimeZone("UTC")
      val df =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
      df.timeZone = tz
      val nowAsISO = df.format(Date())
      var preferencesValue : PreferencesController.PreferencesValue ?= null
      if(isBookMarked){
        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24);
          isBookMarked = false
        preferencesValue =
          PreferencesController.PreferencesValue(
            item!!.id,
            nowAsISO,
            !isBookMarked
          );

      }else{
        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
        isBookMarked = true
        preferencesValue =
          PreferencesController.PreferencesValue(
            item!!.id,
            nowAsISO,
            !isBookMarked
          );
      }
      preferencesController.addSinglePref(
        "bookmarks",
        preferencesValue
      )
    }

    // Built from the app's files directory plus the item's originalFilename. It is only used for
    // the existence check in the link branch below.
    val path = activity!!.filesDir.absolutePath+"/"+item!!.originalFilename

    if(item!!.type.equals("link")) {
      val url = item!!.linkText
      if (url.contains("player.vimeo")) {
        val content = item!!.linkText.split("video")
        val downloadName = item!!.primaryKey
        val h = content.last()
      } else if (item!!.type.equals("link") && !item!!.linkText.contains("player.vimeo")) {
        downloadIcon!!.setVisibility(View.GONE)
      } else{
        val file = File(path)
        if (item!!.type.equals("link") && file.exists()) {
          downloadIcon!!.setBackground(resources.getDrawable(R.drawable.ic_cloud_done))
        }
      }
    }


    view.findViewById<TextView>(R.id.title_txt).setText(item!!.name)
    val color= (activity as HomeActivity).agyliaApplication.appTheme!!.primaryColorInt
    // mutate() gives each drawable its own state, so tinting it does not recolour other views that
    // use rounded_button.
    val themedButton: Drawable = resources.getDrawable(R.drawable.rounded_button).mutate()
    val unlockedButton: Drawable = resources.getDrawable(R.drawable.rounded_button).mutate()

    unlockedButton.setColorFilter(PorterDuffColorFilter(color!!, PorterDuff.Mode.SRC_IN))
    themedButton.setColorFilter(PorterDuffColorFilter(color!!, PorterDuff.Mode.SRC_IN))

    openBtn!!.setBackground(themedButton)

    // enrollmentState returns the label and also installs the open button's click listener and
    // sets the download icon's visibility as a side effect.
    openBtn!!.setText(enrollmentState(openBtn!!.getText().toString()))
    val imgHeader = view.findViewById<ImageView>(R.id.expandedImage)

    // The tag matches the cancelTag call in onDestroy. fit().centerCrop() scales the image to the
    // ImageView's measured bounds.
    Picasso.get()
      .load(item!!.thumbnailUrl)
      .purgeable()
      .tag("LANDING_IMAGE")
      .fit().centerCrop().into(imgHeader)

    val descriptionView = view.findViewById<TextView>(R.id.description_txt)
    val markwon = Markwon.create(context!!)

    // A null description leaves the view empty. Otherwise the text is rendered as markdown after
    // passing through getTenCharPerLineString.
    item?.description?.let {
      markwon.setMarkdown(
        descriptionView,
        getTenCharPerLineString(
          it
        )
      )
    };

    status!!.setText(item!!.completionState)
    // This runs after enrollmentState, so btnCanShow already reflects the enrolment state when the
    // first download icon is chosen.
    updateDownloadState(0)

    view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener{
      activity!!.onBackPressed()
    }

    val downloadPath = this@FileLandingFragment.item!!.getDownloadFolder(activity!!);

    // This runs after updateDownloadState(0), so for Video items it shows the icon again even if
    // that call hid it.
    if(this@FileLandingFragment.item!!.friendlyType.equals("Video")){
      downloadIcon!!.setVisibility(View.VISIBLE)
    }


    // The icon is hidden first. If the user is not enrolled and the mode does not allow downloads,
    // nothing else happens and the icon stays hidden. Otherwise, for a link containing "vimeo" in
    // DEFAULT state, the video metadata is requested with a bearer header built from the app's
    // Vimeo token. After that, the marker block below always runs.
    downloadIcon!!.setOnClickListener{
      downloadIcon!!.setVisibility(View.INVISIBLE)
        val downloadManager: DownloadManager = (activity as BaseActivity).agyliaApplication.downloadManager
        Log.v("DOWNLOAD SEARCH", item!!.launchPath)
        if(!item!!.enrolmentStatus.equals("Enrolled") && !canDownload()){
          //Nothing
        }else{
          val header: HashMap<String, String> = HashMap<String, String>()
          header.put("Authorization", "bearer " + (activity as HomeActivity).agyliaApplication.applicationScope!!.vimeoToken)
          if(item!!.linkText!!.length!=0) {
            if (item!!.getDownloadState()!!.equals(DownloadState.DEFAULT)) {
              // h is whatever follows the last occurrence of "video", slash included. A link
              // ending "/video/12345" gives "/12345".
              val content = item!!.linkText.split("video")
              val h = content.last()
              var vimeoUrl: String = ""
              if (item!!.type.equals("link") && item!!.linkText.contains("vimeo")) {
                vimeoUrl = "https://api.vimeo.com/videos/" + h
                val req: VimeoAPIManager<Vimeo> = VimeoAPIManager<Vimeo>(
                  vimeoUrl,
                  Vimeo::class.java,
                  header,
                  Response.Listener { response ->
                    Collections.sort(response.file!!,
                      Comparator<VimeoFile?> { p1, p2 ->
                        p1!!.getsize().compareTo(p2!!.getsize())
                      })
                    val task = DownloadTask(
                      downloadManager,
                      context!!,
                      item!!,
                      h + ".mp4",
                      response.file!!.get(0)!!.link.toString(),
                      h,
                      this
                    )
                    task.execute(item!!.getDownloadFolder(context!!))
                  },
                  Response.ErrorListener { e -> })
                // Each click creates a new request queue.
                Volley.newRequestQueue(context).add(req)
              }
            }
          }
          //Download Marker
          if(item!!.getDownloadState()!!.equals(DownloadState.DEFAULT)){
            downloadManager.addDownloadTask(item!!, false)
            updateDownloadState(0)
          }else if(item!!.getDownloadState()!!.equals(DownloadState.DOWNLOADED)){
            // A downloaded item is deleted from downloadPath. QUEUED, PROCESSING and DOWNLOADING
            // items get no action here.
            DeleteFileTask(context!!).execute(downloadPath, item)
          }
        }
    }
    // Asynchronous. The attachment button is updated when the reply arrives.
    lookForAttachment()

    // For ecommerce scopes with a signed-in profile, the page starts greyed out. checkHasLicence
    // can then re-enable it through updateAccessUi(true).
    if(((activity as HomeActivity).agyliaApplication.applicationScope!!.ecommerce) && (activity as HomeActivity).agyliaApplication.userProfileInfo != null){
      updateAccessUi(false)
      checkHasLicence()
    }

  }

  /**
   * Encodes the UTF-8 bytes as Base64 with no line breaks, so "ab" becomes "YWI=".
   */
  fun encoder(data: String): String {
    val data = data.toByteArray(charset("UTF-8"))
    val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
    return base64
  }

  /**
   * Greys the open button and replaces its click listener with an empty one, then hides the
   * download icon and the attachment button.
   */
  fun lockContent(){
    val greyBtn: Drawable = resources.getDrawable(R.drawable.rounded_grey_button).mutate()
    openBtn!!.setBackground(greyBtn)
    openBtn!!.setOnClickListener{}
    downloadIcon!!.setVisibility(View.INVISIBLE)
    view!!.findViewById<TextView>(R.id.attachment_btn).setVisibility(View.INVISIBLE)
  }

  /**
   * Restores the themed background and shows both icons. The open button's listener is still
   * replaced with an empty one.
   */
  fun unlockContent(){
    val color= (activity as HomeActivity).agyliaApplication.appTheme!!.primaryColorInt
    val roundedButton: Drawable = resources.getDrawable(R.drawable.rounded_button).mutate()
    roundedButton.setColorFilter(PorterDuffColorFilter(color!!, PorterDuff.Mode.SRC_IN))
    openBtn!!.setBackground(roundedButton)
    openBtn!!.setOnClickListener{}
    downloadIcon!!.setVisibility(View.VISIBLE)
    view!!.findViewById<TextView>(R.id.attachment_btn).setVisibility(View.VISIBLE)
  }

  /**
   * The result comes back asynchronously through returnStringValue and updateAccessUi.
   */
  fun checkHasLicence(){
    this!!.item!!.userHasAccess((activity as BaseActivity), this)
  }

  /**
   * Only these three enrolment modes allow downloading. Any other value returns false.
   */
  fun canDownload(): Boolean{
    when(item!!.enrolmentMode){
      "NotRequired", "RequiredWithoutSelfEnrolment","RequiredWithNoApproval" ->{
        return true
      }
      else -> {
        return false
      }
    }
  }

  fun enrollmentState(buttonText: String): String {
    var text: String = buttonText
    val item = item!!

    val enrolmentMode = item.enrolmentMode
    val status = item.enrolmentStatus

    // The default listener is used for modes that do not match the NotEnrolled or other-status
    // branches below. For the two self-enrol modes it calls enrol and then opens the content
    // straight away, without waiting for the enrolment reply.
    openBtn!!.setOnClickListener{
      if (enrolmentMode.equals("RequiredWithoutSelfEnrolment") || enrolmentMode.equals("RequiredWithNoApproval")) {
        enrol()
      }
      (activity as HomeActivity).controller.openContent(item!!, true)
    }

    // The icon starts hidden, and each branch below decides whether to show it.
    downloadIcon!!.setVisibility(View.INVISIBLE)

    when(item.enrolmentMode){
      "NotRequired", "RequiredWithoutSelfEnrolment","RequiredWithNoApproval" ->{
        downloadIcon!!.setVisibility(View.VISIBLE)
      }
      else -> {
        when (status) {
          "Enrolled" -> {
            downloadIcon!!.setVisibility(View.VISIBLE)
          }
          "NotEnrolled" -> {
            // Admin-approval items keep the original label and listener, but downloads are blocked
            // through btnCanShow.
            if(enrolmentMode.equals("RequiredWithAdminApprover")){
              downloadIcon!!.setVisibility(View.INVISIBLE)
              btnCanShow = false
            }else{
              // Other not-enrolled items change the status text and the label, and replace the
              // listener so a tap enrols instead of opening.
              downloadIcon!!.setVisibility(View.INVISIBLE)
              btnCanShow = false
              this.status!!.setText("Not enrolled")
              text = "Enrol"
              openBtn!!.setOnClickListener{
                enrol()
              }
            }
          }
          else -> {
            downloadIcon!!.setVisibility(View.VISIBLE)
            openBtn!!.setOnClickListener{
              stopenrol()
            }
            text = " Cancel enrolment"
          }
        }
      }
    }
    return text
  }

  /**
   * Runs only when the user is signed in. The course id is host:itemId:userRef. On a successful
   * response the button switches to "Cancel" and stopenrol, and the catalogue is reloaded. A
   * failed call is only logged, and an unsuccessful response changes nothing.
   */
  fun enrol() {
    if ((activity as HomeActivity).agyliaApplication.userProfileService.isSignedIn()) {
      val papiEndpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
      val courseId =
        (activity as HomeActivity).agyliaApplication.applicationScope!!.host + ":" + item!!
          .id + ":" + (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref
      papiEndpoint.enrol(
        (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username, courseId,
        object : Callback<Void> {
          override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
            // The reply can arrive after the fragment has been detached. In that case it returns
            // before touching the views.
            val activity = activity as? HomeActivity ?: return
            if (response.isSuccessful) {
              openBtn!!.setText("Cancel")
              openBtn!!.setOnClickListener{
                stopenrol()
              }
              activity.getCatalogue()
            }

          }

          override fun onFailure(call: Call<Void>, t: Throwable) {
            Log.e(TAG, "Enrolment not changed: " + t.message)
          }


        })
    }
  }

  /**
   * Mirrors enrol with the same course id, but has no sign-in check. On success the button
   * switches back to "Enrol".
   */
  fun stopenrol(){
    val papiEndpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
    val courseId =
      (activity as HomeActivity).agyliaApplication.applicationScope!!.host + ":" + item!!
        .id + ":" + (activity as HomeActivity).agyliaApplication.userProfileInfo!!.ref
    papiEndpoint.unenrolLearner(
      (activity as HomeActivity).agyliaApplication.userProfileInfo!!.username, courseId,
      object : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: retrofit2.Response<Void>) {
          val activity = activity as? HomeActivity ?: return
          if (response.isSuccessful) {
            openBtn!!.setText("Enrol")
            openBtn!!.setOnClickListener{
              enrol()
            }
            activity.getCatalogue()
          }

        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
          Log.e(TAG, "Enrolment not changed: " + t.message)
        }


      })

  }



  /**
   * The reply body is treated as a list. One item gives "1 attachment" and three give "3
   * attachments". A non-empty list fills the bottom sheet and makes the button open it. An empty
   * successful list leaves the button unchanged.
   */
  fun lookForAttachment(){

    val papiEndpoint = PAPIEndpoint((activity as HomeActivity).agyliaApplication)
    papiEndpoint.GetAttachments(item!!.id, object : Callback<Any> {
      override fun onFailure(call: Call<Any>, t: Throwable) {
        // The page may have been left before the answer came.
        view ?: return
        view!!.findViewById<TextView>(R.id.attachment_btn).setVisibility(View.INVISIBLE)
        hasAttachments = false
      }

      override fun onResponse(call: Call<Any>, response: retrofit2.Response<Any>) {
        view ?: return
        if (response.isSuccessful) {
          if((response.body()!! as Collection<*>).isNotEmpty()) {
            if (attachmentBtn != null) {
              view!!.findViewById<TextView>(R.id.attachment_btn).setVisibility(View.VISIBLE)
            }
            hasAttachments = true
            if((response.body()!! as List<*>).size>1) {
              view!!.findViewById<TextView>(R.id.attachment_btn)
                .setText((response.body()!! as List<*>).size.toString() + " attachments")
            }else{
              view!!.findViewById<TextView>(R.id.attachment_btn)
                .setText((response.body()!! as List<*>).size.toString() + " attachment")
            }
            // The adaptor takes a typed list, so the untyped body is cast to fit it.
            @Suppress("UNCHECKED_CAST")
            attachmentBottomSheet!!.populateAdaptor(response.body()!! as List<Nothing>, item!!.id)
            view!!.findViewById<TextView>(R.id.attachment_btn).setOnClickListener {
              attachmentBottomSheet!!.show(
                (activity as BaseActivity).supportFragmentManager,
                "ModalBottomSheet"
              )
            }
          }
        }else{
          view!!.findViewById<TextView>(R.id.attachment_btn).setVisibility(View.INVISIBLE)
        }

      }
    })
  }



  /**
   * Resets the stored state to DEFAULT and redraws the download control, which then shows the
   * download icon if the other checks allow it.
   */
  fun handleItemDeleted() {
    item!!.downloadState = DownloadState.DEFAULT.toString();
    updateDownloadState(0);
  }

  /**
   * Order matters here. The download-state branch sets the icon first. The enrolment and
   * canDownload checks can then hide it, and the link rules at the end override both. A progress
   * of 100 or more counts as downloaded even if getDownloadState() has not yet changed.
   */
  fun updateDownloadState(downloadProgress: Int) {
    if (btnCanShow) {
      // Non-player links never show the icon in this branch. The link rules at the end decide
      // again.
      if (item!!.type.equals(CatalogueItem.TYPE_LINK) && !item!!.linkText.contains("player.vimeo")) {
        downloadIcon!!.setVisibility(View.INVISIBLE)
      } else if (item!!.getDownloadState()!! == DownloadState.DOWNLOADED || downloadProgress >= 100) {
        downloadBar!!.setVisibility(View.INVISIBLE)
        downloadIcon!!.setBackground(context!!.getResources().getDrawable(R.drawable.ic_cloud_done))
        downloadIcon!!.setVisibility(View.VISIBLE)
        downloadBar!!.visibility = View.INVISIBLE
      } else if (item!!.getDownloadState()!! == DownloadState.QUEUED) {
        downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_queue_24px))
        downloadBar!!.visibility = View.INVISIBLE
        downloadIcon!!.visibility = View.VISIBLE
      } else if (item!!.getDownloadState()!! == DownloadState.PROCESSING || item!!.getDownloadState()!! == DownloadState.DOWNLOADING) {
        downloadIcon!!.visibility = View.INVISIBLE
        downloadBar!!.visibility = View.VISIBLE
        downloadBar!!.progress = downloadProgress
        downloadBar!!.max = 100
      } else {
        downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_download))
        downloadBar!!.visibility = View.INVISIBLE
        downloadIcon!!.visibility = View.VISIBLE
      }

      // Only "Enrolled" and "NotRequired" statuses keep the icon chosen above. Any other status
      // hides it.
      if (item!!.enrolmentStatus.equals("Enrolled") || item!!.enrolmentStatus.equals("NotRequired")) {

      } else {
        downloadIcon!!.setVisibility(View.INVISIBLE)
      }

      if (!canDownload()) {
        downloadIcon!!.setVisibility(View.INVISIBLE)
      }

    } else {
      // With btnCanShow false, the icon shows only if the user is enrolled or the mode allows
      // downloads.
      downloadIcon!!.setVisibility(View.INVISIBLE)
      if (item!!.enrolmentStatus.equals("Enrolled") || canDownload()) {
        downloadIcon!!.setVisibility(View.VISIBLE)
      }
    }

    // Every link containing "vimeo" shows the icon unless it is DOWNLOADING, even if it was hidden
    // above. For example, a QUEUED Vimeo link for a user who is not enrolled ends up visible.
    // Every other link ends up hidden.
    if(item!!.type.equals("link") && item!!.linkText.contains("vimeo")){
      if(item!!.getDownloadState()!!!=DownloadState.DOWNLOADING)
        downloadIcon!!.setVisibility(View.VISIBLE)
      else
        downloadIcon!!.setVisibility(View.INVISIBLE)
    } else if(item!!.type.equals("link")){
      downloadIcon!!.setVisibility(View.INVISIBLE)
    }

  }


  /**
   * Cuts the input into 60-character pieces and appends them back with nothing between them, so
   * the result has the same characters as the input. A 130-character text goes through as 60, 60
   * and then 10 characters.
   */
  fun getTenCharPerLineString(input: String): String {
    val mutatedString = StringBuilder()
    var tempInput = input
    while (tempInput.length > 60) {
      val substring = tempInput.substring(0, 60)
      tempInput = tempInput.substring(60)
      mutatedString.append(substring)
    }
    // substring(0) returns the whole remainder, which is at most 60 characters here.
    tempInput = tempInput.substring(0)
    mutatedString.append(tempInput)
    return mutatedString.toString()
  }

  /**
   * Called by the licence check, and overwrites the status text with the value it reports.
   */
  override fun returnStringValue(value: String) {
    status!!.setText(value)
  }

  /**
   * Does nothing once the fragment has no context. false hides the download and attachment
   * controls and disables a greyed open button. true re-enables the button with an untinted
   * rounded_button, and shows the attachment button only if hasAttachments is set.
   */
  override fun updateAccessUi(value: Boolean) {
    //mark as inaccessible
    if(context != null) {
      if (!value) {
        val greyBtn: Drawable =
          resources.getDrawable(R.drawable.grey_rounded_button).mutate()
        downloadIcon!!.setVisibility(View.INVISIBLE)
        attachmentBtn!!.setVisibility(View.INVISIBLE)
        openBtn!!.setBackground(greyBtn)
        openBtn!!.setEnabled(false)
      } else {
        if (hasAttachments) {
          attachmentBtn!!.setVisibility(View.VISIBLE)
        }
        val roundedButton: Drawable = resources.getDrawable(R.drawable.rounded_button).mutate()
        openBtn!!.setBackground(roundedButton)
        downloadIcon!!.setVisibility(View.VISIBLE)
        openBtn!!.setEnabled(true)
      }
    }
  }

  /**
   * The lookup key is the text lowercased with the default locale. A missing key is logged under
   * TRANSLATION_MISSING and leaves the text unchanged.
   */
  fun translate(view: TextView){
    val translationMap: HashMap<String, String> = (context!!.getApplicationContext() as AgyliaApplication).translationMap
    if(translationMap.containsKey(view.text.toString().toLowerCase())) {
      view.setText(translationMap.getValue(view.text.toString().toLowerCase()))
    }else{
      Log.v("TRANSLATION_MISSING", view.text.toString())
    }
  }

  /**
   * updateDownloadState(100) runs first and may show the done icon. The lines after it then set
   * the download icon and remove the bar from the layout with GONE.
   */
  override fun downloadFinished() {
    updateDownloadState(100)
    downloadIcon!!.setBackground(context!!.resources.getDrawable(R.drawable.ic_cloud_download))
    downloadBar!!.visibility = View.GONE
    downloadIcon!!.visibility = View.VISIBLE
  }

  /**
   * Progress from the task is passed straight to the shared state update.
   */
  override fun downloadProgress(lastStatus: Int) {
    updateDownloadState(lastStatus)
  }

  /**
   * A failed download leaves the download control as it is.
   */
  override fun downloadFail() {

  }
}
