/*
 * Shows the landing page for one curriculum catalogue item, reading its key from the fragment
 * arguments and loading the item and its entries from the activity's Realm store. Entries are
 * sorted by index and listed in a RecyclerView, each flagged locked or unlocked by its
 * prerequisites. The header shows the item's title, status, thumbnail and Markdown description,
 * plus like and bookmark toggles saved through PreferencesController. The open button's label and
 * action follow the enrolment mode and status, and enrol or unenrol requests go to PAPIEndpoint.
 * onViewCreated builds the adaptor that the onStart receiver and access updates rely on, and
 * onStop removes what onStart registered.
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
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Response

import ru.noties.markwon.Markwon

/**
 * Passed to item.userHasAccess as the callback for the licence check; updateAccessUi and
 * returnStringValue are its UiUpdateCallback overrides.
 */
class CurriculumLandingFragment : Fragment(), UiUpdateCallback {

    private var itemList: RecyclerView? = null

    /**
     * Holds one CatalogueItem per curriculum entry, in entry index order, each with isLocked set
     * by the prerequisite rule; onViewCreated builds it and checkLock rebuilds it in place.
     */
    internal lateinit var catalogueItems: ArrayList<CatalogueItem>

    var likeBtn : ImageView? = null
    var bookmarkBtn : ImageView? = null

    /**
     * These track which icon likeBtn and bookmarkBtn currently show; the click handlers flip them
     * before building the stored record.
     */
    var isLiked:Boolean = false
    var isBookMarked:Boolean = false



    /**
     * Assigned in onViewCreated from the HomeActivity, before the like and bookmark runnables that
     * read from it are posted.
     */
    private lateinit var preferencesController: PreferencesController


    companion object {
        private const val TAG = "CurriculumFragment"
        /**
         * Names the argument holding the item's key, which must be a String; both onStart and
         * onViewCreated read it.
         */
        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"
    }


    /// A receiver to update our view when content download is progressing.
    internal lateinit var progressUpdateReceiver: BroadcastReceiver

    /**
     * Holds the item's entries sorted by index; checkLock iterates over this list, so
     * onViewCreated must fill it first.
     */
    private var entries: ArrayList<Entire>? = null
    private var status: TextView? = null

    var openBtn: TextView? = null

    private var item : CatalogueItem? = null

    private var curriculumItemAdaptor: CurriculumItemAdaptor? = null

    /**
     * Holds the live Realm result of at most one item matching the key, kept so that onStop can
     * detach its change listener.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null


    /**
     * Writes the text straight into status, which is only assigned in onViewCreated, so a call
     * before then throws.
     */
    override fun returnStringValue(value: String) {
       status!!.text = value
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.curriculum_content_fragment, container, false
        )
    }

    override fun onStart() {
        super.onStart()
        // A new receiver object is made on each start, and onStop unregisters this same instance,
        // so the field must not be reassigned between the two.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val catalogueItem = catalogueItems.find { it.id.equals(intent.getStringExtra("id"), true) }
                // The id extra is required, so a broadcast without it throws. Progress defaults to
                // 0 when absent. The adaptor already exists here because onViewCreated runs before
                // onStart.
                val id = intent.getStringExtra("id")!!
                val progress = intent.getIntExtra("progress", 0)
                curriculumItemAdaptor!!.updateMap(id, progress)
            }
        }

        // An intent filter to specify which messages on within the application context our receiver will
        // be notified about.
        val intentFilter = IntentFilter()
        intentFilter.addAction(DownloadManager.itemStatusIntentAction)

        val bundle = this.arguments
        // The argument must hold a String, otherwise this cast throws.
        val catalogueItemId = bundle!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        val realmDB = (activity as BaseActivity).realmDB
        // Matches on primaryKey, and limit(1) means the change listener sees at most one item.
        catalogueItemQuery = realmDB!!.realm
            .where(CatalogueItem::class.java)
            .equalTo("primaryKey", catalogueItemId)
            .limit(1)
            .findAll()
        catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)

        // Register our notification receiver.
        LocalBroadcastManager.getInstance(activity!!.applicationContext)
            .registerReceiver(progressUpdateReceiver, intentFilter)



    }

    /// Unregister our progress changed receiver and stop listening for Realm changes.
    override fun onStop() {
        super.onStop()
        // This drops every listener on this result, not only catalogueItemChangeListener.
        catalogueItemQuery!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(activity!!.applicationContext)
            .unregisterReceiver(progressUpdateReceiver)
    }
    /**
     * Builds the page from Realm and wires every control, and the order of steps matters. The
     * adaptor must exist before enrollmentState, which may call lockContent, and before
     * updateAccessUi. The host must be a HomeActivity, or the casts throw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        preferencesController = (activity as HomeActivity).preferencesController!!

        val realmDB = (activity as BaseActivity).realmDB
        val bundle = this.arguments
        val catalogueItemId = bundle!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        openBtn = view.findViewById(R.id.open_btn)
        val downloadBtn = view.findViewById(R.id.download_btn) as View
        // The download button is hidden on this page.
        downloadBtn.visibility = View.GONE
        item = realmDB!!.getBaseCatalogueItemViaKey(catalogueItemId)
        entries = ArrayList()
        entries!!.addAll(item!!.entries)
        // Sorts ascending by index, so indexes 3, 1, 2 become 1, 2, 3. catalogueItems is built in
        // this same order, so its positions match entries in the adaptor.
        entries!!.sortWith(Comparator { o1, o2 -> o1!!.index - o2!!.index })

            this.catalogueItems = ArrayList<CatalogueItem>()
            for (entry in entries!!) {
                var unlock = true
                // An entry is locked only when it has prerequisites and none of them is completed.
                var locked = false
                var catalogueItem = realmDB.getBaseCatalogueItemViaKey(entry.itemId)
                // Worked example: with prerequisites A and B where A is Completed, unlock becomes
                // false and the entry is unlocked. If neither matches Completed or Passed in
                // either field, the entry stays locked. A prerequisite whose lookup returns null
                // throws at !!.
                if (entry.prerequisiteIDs.size > 0) {
                    for (prereq in entry.prerequisiteIDs) {
                        var prereqItem = realmDB.getBaseCatalogueItemViaKey(prereq)
                        if (prereqItem!!.completionState.equals("Completed") ||prereqItem!!.completion.equals("Completed")||prereqItem!!.completion.equals("Passed") ) {
                            unlock = false
                        }
                    }
                    locked = unlock
                }
                catalogueItem!!.isLocked = locked
                this.catalogueItems.add(catalogueItem)
            }

        itemList = view.findViewById(R.id.curriculumItemList)
        val title = view.findViewById(R.id.title_txt) as TextView
        title.text = item!!.name
        status = view.findViewById(R.id.status_txt) as TextView
        status!!.text = item!!.completionState
        (activity as BaseActivity).translateView(status!!)
        val expandedImageView = view.findViewById<View>(R.id.expandedImage) as ImageView
        Picasso.get()
            .load(item!!.thumbnailUrl)
            .fit()
            .centerCrop()
            .into(expandedImageView)

        val descriptionView = view.findViewById(R.id.description_txt) as TextView
        val markwon = Markwon.create(this.context!!)
        if (item?.description != null) {
            val descString = item!!.description
            // getTenCharPerLineString joins its 10-character chunks with nothing between them, so
            // the Markdown rendered is the description unchanged.
            markwon.setMarkdown(descriptionView, getTenCharPerLineString(descString!!))
        }

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        itemList!!.layoutManager = layoutManager

        curriculumItemAdaptor =
            CurriculumItemAdaptor(catalogueItems, entries!!,(activity as BaseActivity))


        itemList!!.adapter = curriculumItemAdaptor

        // Handler() binds to the calling thread's looper. After two seconds the list jumps to
        // position 4, whatever the item count.
        val handler = Handler()
        handler.postDelayed({

            itemList!!.scrollToPosition(4)

        }
            ,
            2000
        )

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

        // mutate() gives this drawable its own state, so the color filter does not tint other
        // views that use rounded_button.
        val roundedButton: Drawable =
            resources.getDrawable(R.drawable.rounded_button).mutate()
        // Tints the button with the app theme's primary color; a null theme or color throws at !!.
        val acColor =
            (activity as HomeActivity).agyliaApplication.getAppTheme()?.primaryColorInt!!
        roundedButton
            .setColorFilter(PorterDuffColorFilter(acColor, PorterDuff.Mode.SRC_IN))
        openBtn!!.setBackground(roundedButton)
        // Passes in the layout's current label and gets back the label for the enrolment state.
        // The call also replaces the button's click listener, and it must come after the adaptor
        // is created.
        openBtn!!.text = enrollmentState(openBtn!!.text.toString())
        likeBtn = view.findViewById<ImageView>(R.id.like_btn)
        // Posted so the lookup runs later on the UI thread. If several records match the item, the
        // last one decides the icon; with no match, the layout's default icon stays.
        likeBtn!!.post(Runnable {
            var likes = preferencesController.getFromLocalPrefs("likes")!!
            if(likes.isNotEmpty()) {
                for (i in likes.indices) {


                    if (likes.get(i).item == item!!.id) {
                        isLiked = !likes.get(i).isDeleted
                        if(isLiked){
                            likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
                        }else{
                            likeBtn!!.setImageResource(R.drawable.favorite_border_24)
                        }

                    }
                }

            }
        })
        bookmarkBtn = view.findViewById<ImageView>(R.id.bookmark_btn)
        // Same lookup as for likes, applied to bookmarks: the last matching record's isDeleted
        // sets the icon.
        bookmarkBtn!!.post(Runnable {
            var bookmarks = preferencesController.getFromLocalPrefs("bookmarks")!!
            if(bookmarks.isNotEmpty()) {
                for (i in bookmarks.indices) {


                    if (bookmarks.get(i).item == item!!.id) {
                        isBookMarked = !bookmarks.get(i).isDeleted
                        if(isBookMarked){
                            bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
                        }else{
                            bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)
                        }

                    }
                }

            }
        })

        likeBtn!!.setOnClickListener( object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val tz: TimeZone = TimeZone.getTimeZone("UTC")
                var df: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
                df.setTimeZone(tz)
                val nowAsISO: String = df.format(Date())
                var preferencesValue : PreferencesController.PreferencesValue
                // The state flips before the record is built, so the third argument is the
                // negation of the new state. Unliking stores true and liking stores false,
                // matching how the load path negates isDeleted.
                if(isLiked){
                    likeBtn!!.setImageResource(R.drawable.favorite_border_24)
                    isLiked = false
                    preferencesValue = PreferencesController.PreferencesValue(item!!.id,nowAsISO,!isLiked)
                }else{
                    likeBtn!!.setImageResource(R.drawable.favorite_icon_24)
                    isLiked = true
                    preferencesValue = PreferencesController.PreferencesValue(item!!.id,nowAsISO,!isLiked)
                }
                // Each tap adds one record to likes, and the runnable above reads these back by
                // item id.
                preferencesController.addSinglePref("likes",preferencesValue)

            }

        })

        bookmarkBtn!!.setOnClickListener( object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val tz: TimeZone = TimeZone.getTimeZone("UTC")
                var df: DateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
                df.setTimeZone(tz)
                val nowAsISO: String = df.format(Date())
                var preferencesValue : PreferencesController.PreferencesValue
                // Follows the same toggle rule as likes, with the negated new bookmark state as
                // the third argument.
                if(isBookMarked){
                    bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)
                    isBookMarked = false
                    preferencesValue = PreferencesController.PreferencesValue(item!!.id,nowAsISO,!isBookMarked)
                }else{
                    bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)
                    isBookMarked = true
                    preferencesValue = PreferencesController.PreferencesValue(item!!.id,nowAsISO,!isBookMarked)
                }
                preferencesController.addSinglePref("bookmarks",preferencesValue)

            }

        })


        // With e-commerce on and a signed-in profile, content is locked first and then the licence
        // check starts. Without e-commerce, a signed-in profile gets access at once. With no
        // profile, neither call is made.
        if((activity as HomeActivity).agyliaApplication.getApplicationScope()!!.getEcommerce()){
            if ((activity as HomeActivity).agyliaApplication.getUserProfileInfo() != null) {
                updateAccessUi(false)
                checkHasLicence()
            }
        }else {
            if ((activity as HomeActivity).agyliaApplication.getUserProfileInfo() != null) {
                updateAccessUi(true)
            }
        }

    }

        /**
         * Recomputes lock flags from current Realm state using the same rule as onViewCreated, so
         * completions made since the page opened are reflected. It clears and refills
         * catalogueItems instead of replacing it, keeping the list object passed to the adaptor's
         * constructor.
         */
        fun checkLock() {
            catalogueItems.clear()
            val realmDB = (activity as BaseActivity).realmDB
            for (entry in entries!!) {
                var catalogueItem = realmDB!!.getBaseCatalogueItemViaKey(entry.itemId)
                var unlock = true
                var locked = false
                if (entry.prerequisiteIDs.size > 0) {
                    for (prereq in entry.prerequisiteIDs) {
                        var prereqItem = realmDB.getBaseCatalogueItemViaKey(prereq)
                        if (prereqItem!!.completionState.equals("Completed") ||prereqItem!!.completion.equals("Completed")||prereqItem!!.completion.equals("Passed") ) {
                            unlock = false
                        }
                    }
                    locked = unlock
                }
                catalogueItem!!.isLocked = locked
                this.catalogueItems.add(catalogueItem)
            }
        }

        fun checkHasLicence() {

            // Passes this fragment as the callback for the access result.
            item!!.userHasAccess(activity as BaseActivity,this)



        }

    /// A Realm change listener that refreshes the status text when the catalogue item changes.
    internal var catalogueItemChangeListener =
        RealmChangeListener {
                results: RealmResults<CatalogueItem> ->
            if (results.size > 0) {
                // An empty result leaves the status unchanged; otherwise the status text is
                // refreshed from the new completionState and translated.
                val updatedCatalogueItem = results.first()!!
                status!!.text = updatedCatalogueItem.completionState
                (activity as BaseActivity).translateView(status!!)

            }
        }

    /**
     * Without access, the adaptor is told so and its content locked; with access, checkLock
     * recomputes the per-entry locks. Each row is then re-notified so the new state is drawn.
     */
    override fun updateAccessUi(hasAccess :Boolean){
        // The licence answer may come after the page was left.
        activity ?: return
        if(!hasAccess){
            curriculumItemAdaptor!!.setHasAccess(false)
            curriculumItemAdaptor!!.lockContent()
        }else{
            curriculumItemAdaptor!!.setHasAccess(true)
            checkLock()
        }
        if (curriculumItemAdaptor != null) {
            for(i in 0..curriculumItemAdaptor!!.itemCount) {
                curriculumItemAdaptor!!.notifyItemChanged(i)
            }
        }
    }

    /**
     * Sets the open button from enrolmentMode and enrolmentStatus and returns its label. The
     * default listener opens the content, and the not-enrolled and other-status branches replace
     * it. enrolmentMode must be non-null or this throws.
     */
    fun enrollmentState(state:String):String{

        var value = state
        val enrolmentMode = item!!.enrolmentMode!!
        val enrolmentStatus = item!!.enrolmentStatus


        openBtn!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                (activity as HomeActivity).controller.openContent(item!!,true)
            }

        })
        when(enrolmentMode) {

            "NotRequired" ->{
                openBtn!!.visibility = View.GONE
            }

            "RequiredWithNoApproval" ->{
                openBtn!!.visibility = View.GONE
                enrol()
            }
            "RequiredWithoutSelfEnrolment" ->{
                openBtn!!.visibility = View.GONE
                enrol()
            }

            else -> {
                // Enrolled hides the button but keeps its space (INVISIBLE, not GONE). NotEnrolled
                // shows Enrol and locks content. Any other status shows the cancel label and also
                // locks content.
                if(enrolmentStatus.equals("Enrolled")){
                    openBtn!!.visibility = View.INVISIBLE

                }else if(enrolmentStatus.equals( "NotEnrolled")){
                    value = "Enrol"
                    curriculumItemAdaptor!!.lockContent()
                    openBtn!!.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            enrol()
                        }

                    })

                }else {

                    value = " Cancel enrolment"
                    curriculumItemAdaptor!!.lockContent()
                    openBtn!!.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(p0: View?) {
                                stopenrol()
                            }

                        })
                    }
                }
            }

        return value
    }

    /**
     * Sends an enrol request for the signed-in user. The caller string joins host, item id and
     * profile ref with colons, so host h, item i and ref r give h:i:r. A failure is only logged,
     * and a non-2xx response changes nothing.
     */
    fun enrol() {
        val endpoint =
            PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        val caller =
            (activity as HomeActivity).agyliaApplication.getApplicationScope()!!.getHost() +
            ":" + item!!.id + ":" +
            (activity as HomeActivity).agyliaApplication.getUserProfileInfo()!!.ref
        endpoint.enrol(
            (activity as HomeActivity).agyliaApplication.getUserProfileInfo()!!.username,
            caller, object : retrofit2.Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(TAG, "Enrolment not changed: " + t.message)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // The page may have been left while the request was on its way.
                    val activity = activity as? HomeActivity ?: return
                    // On success the button becomes Cancel and is wired to stopenrol, and a
                    // background catalogue refresh is requested.
                    if(response.isSuccessful){
                        openBtn!!.text= "Cancel"
                        openBtn!!.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(p0: View?) {
                                stopenrol()
                            }

                        })
                        activity.backgroundCatalogueRefresh(false)
                    }
                }
            })

    }

    /**
     * Works like enrol but calls unenrolLearner. On success the button returns to Enrol wired to
     * enrol, so the two methods swap the listener back and forth.
     */
    fun stopenrol(){

        val endpoint =
            PAPIEndpoint((activity as HomeActivity).agyliaApplication)
        val caller =
            (activity as HomeActivity).agyliaApplication.getApplicationScope()!!.getHost() +
                    ":" + item!!.id + ":" +
                    (activity as HomeActivity).agyliaApplication.getUserProfileInfo()!!.ref
        endpoint.unenrolLearner(
            (activity as HomeActivity).agyliaApplication.getUserProfileInfo()!!.username, caller,
            object : retrofit2.Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Log.e(TAG, "Enrolment not changed: " + t.message)
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Uses the same detached-page guard as in enrol before touching the button.
                    val activity = activity as? HomeActivity ?: return
                    if(response.isSuccessful){
                        openBtn!!.text= "Enrol"
                        openBtn!!.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(p0: View?) {
                                enrol()
                            }

                        })
                        activity.backgroundCatalogueRefresh(false)
                    }

                }

            })


    }

    /**
     * Walks the text in 10-character chunks and joins them with nothing between, so the result
     * equals the input. A 15-character text yields its first 10 characters, then its last 5, which
     * is the same string. Text of 10 or fewer characters skips the loop, and empty input returns
     * empty.
     */
    fun getTenCharPerLineString(text:String):String{
        var remainingString = text
        var tempString = ""
        while(remainingString.length > 10){
            var substring = remainingString.substring(0,10)
            tempString = tempString + substring
            remainingString = remainingString.substring(10)
        }
        var lastString = remainingString.substring(0)
        tempString +=lastString
        return tempString
    }

}
