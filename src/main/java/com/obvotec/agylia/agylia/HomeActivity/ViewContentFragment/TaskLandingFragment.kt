/*
 * Shows the landing screen for one task catalogue item and its tabbed task content. The item key
 * arrives through `newInstance`. `onCreateView` uses that key to load the item from Realm, and
 * `onViewCreated` fills the title, image and status, restores and toggles the like/bookmark state,
 * and calls `lookUpTask`. That call fetches the `TaskItem` over the network and, on success,
 * builds the pager and replaces the status text. `onStart` and `onStop` attach and detach a Realm
 * change listener and a local download broadcast receiver, and `onResume` consumes a pending open
 * request from `HomeActivity`. Most methods force-unwrap `item` and `status`, so they rely on
 * `onCreateView` and `onViewCreated` having run first.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.CustomUi.UiUpdateCallback
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.TaskPagerAdaptor
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is passed to `TaskPagerAdaptor` as its `UiUpdateCallback`, so `returnStringValue`
 * lets code outside the fragment overwrite the status line.
 */
class TaskLandingFragment : Fragment(), UiUpdateCallback {

    private var type: TextView? = null
    /**
     * Stays null until `onViewCreated` finds the view, which is why `onResume` checks it before
     * use.
     */
    var status:TextView? = null
    /**
     * Kept as a field so that `onStop` removes listeners from the same results object that
     * `onStart` attached them to.
     */
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    internal lateinit var progressUpdateReceiver: BroadcastReceiver
    var bookmarkBtn:ImageView? = null
    var likeBtn: ImageView? = null
    /**
     * Both flags start false and only become true when a stored preference entry or a tap says so;
     * they decide which icon the next tap switches to.
     */
    var isLiked:Boolean = false
    var isBookMarked:Boolean = false
    /**
     * Loaded in `onCreateView`; later lifecycle methods and click handlers dereference it with
     * `!!`.
     */
    private var item: CatalogueItem? = null
    private var taskItem: TaskItem? = null
    private lateinit var viewPager: ViewPager
    private lateinit var taskPagerAdaptor: TaskPagerAdaptor
    private lateinit var preferencesController: PreferencesController

    /**
     * Runs whenever the single-row query has a result and asks the activity to translate the
     * current status text; `status!!` depends on `onViewCreated` having run, which happens before
     * `onStart`.
     */
    internal var catalogueItemChangeListener: RealmChangeListener<RealmResults<CatalogueItem>> =
    RealmChangeListener { results ->
        if (results.size > 0) {

            val item = results.first()

            (activity as BaseActivity).translateView(this.status!!)

        }
    }

    override fun onStart() {
        super.onStart()

        // The key is only present when the fragment was built through `newInstance`; without it
        // the cast fails.
        val catalogueItemKey = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        // The query filters on the primary key, so `limit(1)` yields at most the one matching
        // item.
        catalogueItemQuery = (activity as BaseActivity).realmDB!!
            .realm
            .where(CatalogueItem::class.java)
            .equalTo("primaryKey", catalogueItemKey)
            .limit(1)
            .findAll()
        // Paired with `removeAllChangeListeners` in `onStop`, so each start/stop cycle adds
        // exactly one listener.
        catalogueItemQuery!!.addChangeListener(catalogueItemChangeListener)

        // Listen for download status updates for this item.
        progressUpdateReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val itemID = intent.getStringExtra("id")
                // Broadcasts for other items are ignored, and the ID comparison is
                // case-insensitive; a missing "id" extra compares as not equal.
                if (itemID.equals(item!!.id!!, ignoreCase = true)) {
                    val progress = intent.getIntExtra("progress", 0)
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(DownloadManager.itemStatusIntentAction)
        // Registered on every `onStart` and unregistered in `onStop`, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, intentFilter)

    }

    override fun onStop() {
        super.onStop()
        catalogueItemQuery!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before the item is started, so a later resume does not open the
        // content again.
        if ((activity as HomeActivity).getNeedsToOpen() == true)
        {

            // Clear the pending open request
            (activity as HomeActivity).setNeedsToOpen(false)

            // Start the item
            item!!.itemStart((activity as BaseActivity).agyliaApplication)

            // Then open it
            (activity as HomeActivity).controller.openContent(item!!, true)



        }

        if(status != null)
        {

            // This CAN happen
            if (item != null)
            {
                // Re-reads `completionState` on each resume and translates it, so returning from
                // the content shows the item's current stored state.
                status!!.text = item!!.completionState
                translate(status!!)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any thumbnail load still pending under the tag used in `onViewCreated`.
        Picasso.get().cancelTag("LANDING_IMAGE")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.task_content_fragment, container, false)
        val catalogueItemKey = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        // The item must be set here because `onViewCreated` dereferences it immediately
        // afterwards.
        item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(catalogueItemKey)
        val downloadButton = rootView.findViewById<View>(R.id.download_btn)
        downloadButton.visibility = View.GONE

        return rootView
    }

    var attachmentBottomSheet: AttachmentBottomSheet? = null

    fun setBottomSheet(bottomSheet: AttachmentBottomSheet)
    {
        attachmentBottomSheet = bottomSheet
    }

    override fun returnStringValue(value: String) {
        status!!.text = value
    }

    override fun updateAccessUi(hasAccess: Boolean) {
        TODO("Not yet implemented")
    }


    /**
     * Wires the view in this order: preferences, toolbar, title, image and status, then the
     * network lookup, then the like and bookmark buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i(TAG, "onViewCreated: creating view for item ${item!!.id} of type: ${item!!.type}")
        // Grab the preferences controller instance
        preferencesController = (activity as HomeActivity).preferencesController!!
        // Setup the toolbar
        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        status = view.findViewById(R.id.status_txt) as TextView
        val title = view.findViewById(R.id.title_txt) as TextView
        title.setText(item!!.name)

        val imageView = view.findViewById<ImageView>(R.id.expandedImage)
        // The load is tagged "LANDING_IMAGE" so that `onDestroy` can cancel it if the fragment
        // goes away first.
        Picasso.get()
            .load(item!!.thumbnailUrl)
            .purgeable()
            .tag("LANDING_IMAGE")
            .fit()
            .centerCrop()
            .into(imageView)

        // Shows the stored completion state until `lookUpTask` returns a fresher value.
        status!!.text = item!!.completionState


        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        item!!.getDownloadFolder(activity!!)

        // We now to populate the Page View from here - we call to the backend do get the task from here
        lookUpTask()

        val scrollView = view.findViewById<NestedScrollView>(R.id.nest_scrollview)
        scrollView.isFillViewport = true

        likeBtn = view.findViewById<ImageView>(R.id.like_btn)
        // `post` defers the preference read until the button is attached. The loop does not break,
        // so when several entries match this item the last one wins. For example, with entries
        // isDeleted=false then isDeleted=true, the button ends up unliked.
        likeBtn!!.post {

            // Grab the existing like/bookmark entries
            val prefValues = preferencesController.getFromLocalPrefs("likes")!!
            // Get the previous state of this item & update the button state
            for(idx in prefValues.indices)
            {
                if(prefValues[idx].item == item!!.id)
                {
                    isLiked = !prefValues[idx].isDeleted

                    if(isLiked) {
                        likeBtn!!.setImageResource(R.drawable.favorite_icon_24)

                    } else {
                        likeBtn!!.setImageResource(R.drawable.favorite_border_24)

                    }
                }
            }
        }

        bookmarkBtn = view.findViewById<ImageView>(R.id.bookmark_btn)
        // Same restore logic as the like button, read from the "bookmarks" preference list.
        bookmarkBtn!!.post {

            // Grab the existing like/bookmark entries
            val prefValues = preferencesController.getFromLocalPrefs("bookmarks")!!
            // Get the previous state of this item & update the button state
            for(idx in prefValues.indices)
            {
                if(prefValues[idx].item == item!!.id)
                {
                    isBookMarked = !prefValues[idx].isDeleted

                    if(isBookMarked)
                    {
                        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)

                    } else {
                        bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)

                    }
                }
            }
        }


        /**
         * -----------------------------------------------------------------------------------------------
         *              Toggle the like/bookmark state and store it in the preferences
         * -----------------------------------------------------------------------------------------------
         */
        likeBtn!!.setOnClickListener {

            // grab the time & date
            val tz: TimeZone = TimeZone.getTimeZone("UTC")
            // Produces a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss followed by a literal Z,
            // stored with each toggle.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset

            df.timeZone = tz
            val nowAsISO = df.format(Date())

            // The flag is flipped before the value is built, so the third argument is the new
            // `!isLiked`. Unliking stores true and liking stores false, which matches the restore
            // code reading that field as `isDeleted`.
            val newVal = if (isLiked) {
                likeBtn!!.setImageResource(R.drawable.favorite_border_24)


                isLiked = false
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isLiked)

            } else {
                likeBtn!!.setImageResource(R.drawable.favorite_icon_24)


                isLiked = true
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isLiked)

            }

            // Store the new state
            preferencesController.addSinglePref("likes", newVal)
        }

        // Mirrors the like toggle for bookmarks: the flag flips first, the third argument records
        // the new deleted state, and the entry is saved under "bookmarks".
        bookmarkBtn!!.setOnClickListener {

            // grab the time & date
            val tz: TimeZone = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset

            df.timeZone = tz
            val nowAsISO = df.format(Date())

            val newVal = if (isBookMarked)
            {
                bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_border_24)

                isBookMarked = false
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isBookMarked)

            } else {
                bookmarkBtn!!.setImageResource(R.drawable.outline_bookmark_24)

                isBookMarked = true
                PreferencesController.PreferencesValue(item!!.id, nowAsISO, !isBookMarked)

            }

            // Store the new state
            preferencesController.addSinglePref("bookmarks", newVal)
        }

    }

    /**
     * Runs from the network callback; any exception is logged and the pager left empty. For
     * example, if the view has already been destroyed, `view!!` throws and the exception is caught
     * here.
     */
    fun populatePager(task: TaskItem)
    {

        try {

            // Child fragment manager is used because the pages are nested inside this fragment.
            taskPagerAdaptor = TaskPagerAdaptor(childFragmentManager,
                item!!,
                task,
                this)

            viewPager = view!!.findViewById(R.id.pager) as ViewPager
            val tabLayout = view!!.findViewById<TabLayout>(R.id.tab_layout)
            // Tabs are linked before the adapter is assigned; `setupWithViewPager` listens for
            // adapter changes, so the tabs fill in once the adapter is set.
            tabLayout.setupWithViewPager(viewPager)
            //tasks pagerAdapter
            viewPager.adapter = taskPagerAdaptor

        } catch (ex: Exception)
        {
            Log.e("TASK LANDING", "Pager can not be populated: " + ex.message)
        }


    }

    fun lookUpTask()
    {
        // The request body combines the item ID with the logged-in user's profile ref from Realm;
        // a missing profile throws here.
        val taskRef = GetTaskBody(item!!.id, (activity as BaseActivity).getUserProfileFromRealm()!!.ref)

        val pApiEndpoint = PAPIEndpoint(activity!!.application as AgyliaApplication)
        // Asynchronous call; Retrofit delivers these callbacks on the main thread on Android, so
        // the view updates below run on the UI thread.
        pApiEndpoint.getTask(taskRef, object : Callback<TaskItem> {
            // Failures are only logged, leaving the pager empty and the stored status on screen.
            override fun onFailure(call: Call<TaskItem>, t: Throwable) {

                val msg = t.message
                Log.v("TASK", msg ?: t.toString())
                t.toString()
            }

            override fun onResponse(call: Call<TaskItem>, response: Response<TaskItem>) {
                if (response.isSuccessful)
                {
                    Log.v("TASK", "GOT TASK")

                    // A successful response can still have an empty body, so nothing is updated in
                    // that case.
                    if(response.body() != null)
                    {
                        // populate the pager
                        val taskItem = response.body()

                        if (taskItem != null) {
                            this@TaskLandingFragment.populatePager(taskItem)
                        }

                        // Expects the response to carry a nested task whose `completionState`
                        // replaces the status text.
                        this@TaskLandingFragment.setStatusText(response.body()!!.task!!.completionState)

                    }
                }
            }
        })

    }

    //public function
    fun setStatusText(value:String)
    {
        status!!.text = value
    }

    /**
     * Looks the text up lowercased with the default locale, so "Completed" is matched against the
     * key "completed". When there is no entry, the text stays unchanged and is logged as missing.
     */
    fun translate(view: TextView)
    {
        // Replace the text with its translation if one exists
        if((context!!.applicationContext as AgyliaApplication).translationMap.containsKey(view.text.toString().lowercase(Locale.getDefault())))
        {
            // Return a translation
            val translation = (context!!.applicationContext as AgyliaApplication).translationMap.getValue(key = view.text.toString().lowercase(Locale.getDefault()))
            view.text = translation
        } else
        {
            //Log tag for missing translation
            Log.v("TRANSLATION_MISSING", view.text.toString())
        }
    }


    companion object {
        private const val TAG = "TaskLandingFragment"

        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"

        /**
         * The item key travels in the arguments bundle, which Android restores when it recreates
         * the fragment, so `onStart` and `onCreateView` can read it back.
         */
        fun newInstance(itemKey: String): TaskLandingFragment {
            val taskLandingFragment = TaskLandingFragment()

            val arguments = Bundle()
            arguments.putSerializable(CATALOGUE_ITEM_KEY, itemKey)
            taskLandingFragment.arguments = arguments

            return taskLandingFragment
        }
    }
}
