/*
 * Shows the catalogue items that are not in the "DEFAULT" download state as a list, with a stacked
 * bar of the storage they use, split into course, media and document parts. onViewCreated queries
 * Realm for those items, sorted by name, and passes the live results to the adapter. A change
 * listener on the results recounts sizes and posts a redraw of the bar after every change. Between
 * onStart and onStop a local broadcast receiver passes download progress, keyed by item id, to the
 * adapter. Row clicks either open a downloaded item or start a DeleteFileTask for it.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadManager
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener

import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmResults

class ManageStorageFragment : Fragment() {

    private var itemsView: RecyclerView? = null
    internal lateinit var realm: Realm
    internal lateinit var items: RealmResults<CatalogueItem>

    private var manageStoreListAdapter: ManageStoreListAdapter? = null

    internal lateinit var layout: RelativeLayout
    /**
     * Running totals rebuilt by updateStorageBar, each adding getSpaceUsed divided by 1024; total
     * is the sum of the other three and is the divisor for the bar widths in drawBar.
     */
    private var documentSize = 0f
    private var mediaSize = 0f
    private var courseSize = 0f
    private var total = 0f
    /**
     * Set in onViewCreated so that drawBar can find the legend labels and dots.
     */
    internal lateinit var view: View
    internal lateinit var progressUpdateReceiver: BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.manage_storage_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)

        val title = view.findViewById<TextView>(R.id.title)
        title.text = (activity as BaseActivity).translateString(title.text.toString())

        realm = (activity as BaseActivity).realmDB!!.realm

        // A live Realm query, so items enter and leave these results as their downloadState
        // changes and the adapter and bar follow.
        items = realm.where(CatalogueItem::class.java).notEqualTo("downloadState", "DEFAULT").sort("name").findAll()

        // Both listeners index into items with the row position, the same results the adapter
        // shows; the first opens an item only when its state is DOWNLOADED and otherwise does
        // nothing.
        manageStoreListAdapter = ManageStoreListAdapter(activity as BaseActivity, items as OrderedRealmCollection<CatalogueItem>, object : IRecyclerViewClickListener
        {
            override fun onClick(view: View, position: Int)
            {
                val localCatalogueItem = items[position]

                if(localCatalogueItem?.getDownloadState() == DownloadState.DOWNLOADED)
                    (activity!! as HomeActivity).controller.openContent(localCatalogueItem, false)
            }
        }, object : IRecyclerViewClickListener {
            override fun onClick(view: View, position: Int) {
                val localCatalogueItem = items[position]
                // The task gets both the item's download folder and the item itself.
                DeleteFileTask(activity!!.applicationContext).execute(localCatalogueItem!!.getDownloadFolder(activity!!.applicationContext), localCatalogueItem)
            }

        })

        itemsView =view.findViewById<RecyclerView>(R.id.items_list)
        itemsView!!.setHasFixedSize(true)
        itemsView!!.adapter = manageStoreListAdapter
        itemsView!!.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        itemsView!!.layoutManager = layoutManager

        this.view = view
        layout = view.findViewById(R.id.storage_bar_holder)
        // Runs after every Realm change to the query results, so downloads and deletions keep the
        // bar totals current.
        items.addChangeListener({ _, _ ->
            updateStorageBar()
        })

        val swipeHandler = SwipeToDeleteCallback(manageStoreListAdapter)
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(itemsView)

        // Draws the bar once for the results already loaded when the view is created.
        updateStorageBar()
    }

    override fun onDestroyView() {
        // The adapter is detached and the change listeners are removed together with the view
        // they update, and only if the view was set up.
        super.onDestroyView()

        if(itemsView != null && itemsView!!.adapter != null) {
            itemsView!!.adapter = null
            items.removeAllChangeListeners()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()

        //Send the adapter a new current percent complete value
        progressUpdateReceiver = object : BroadcastReceiver()
        {
            override fun onReceive(context: Context, intent: Intent)
            {
                // A broadcast without an "id" extra throws at id!!, and a missing "progress" extra
                // counts as 0.
                val id = intent.getStringExtra("id")

                val progress = intent.getIntExtra("progress", 0)
                manageStoreListAdapter!!.updateMap(id!!, progress)

                // Redraws every row, since only the id, not the row position, is known here.
                itemsView!!.adapter!!.notifyDataSetChanged()
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(DownloadManager.itemStatusIntentAction)
        // A new receiver is built on each onStart and unregistered in onStop, so progress reaches
        // the list only while the fragment is started.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, intentFilter)
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    /**
     * Types are compared case-sensitively: "Course" goes to courseSize, "Audio" or "Video" to
     * mediaSize, and anything else to documentSize. For example, a "Video" item using 2048 adds 2
     * to mediaSize and 2 to total.
     */
    fun updateStorageBar()
    {
        documentSize = 0f
        mediaSize = 0f
        courseSize = 0f
        total = 0f

        for (item in items) {
            val itemSize = item.getSpaceUsed(context!!)

            if (item.friendlyType.equals("Course"))
                courseSize += (itemSize / 1024f)
            else if (item.friendlyType.equals("Audio") || item.friendlyType.equals("Video"))
                mediaSize += (itemSize / 1024f)
            else
                documentSize += (itemSize / 1024f)

            total += (itemSize / 1024f)
        }

        // Posting queues drawBar on the UI thread behind the current layout pass, so it can read
        // layout.measuredWidth.
        layout.post(Runnable {
            drawBar()
        })
    }

    fun drawBar()
    {
        // the page may have left before this posted redraw runs
        val activity = activity as? BaseActivity ?: return
        val courseText = view.findViewById<TextView>(R.id.course_text)
        val documentsText = view.findViewById<TextView>(R.id.documents_text)
        val mediaText = view.findViewById<TextView>(R.id.media_text)
        // Each label's current text is used as the key for its translation.
        courseText.text = activity.translateString(courseText.text.toString())
        documentsText.text = activity.translateString(documentsText.text.toString())
        mediaText.text = activity.translateString(mediaText.text.toString())

        val color : Int
        val theme = (activity as BaseActivity).agyliaApplication.appTheme
        // A primary colour set in the app theme is parsed from its string. Otherwise the activity
        // theme's colorPrimary attribute is used.
        if (theme != null && theme.hasPrimaryColor()) {
            val colorString = theme.primaryColor
            color = ColorParsing.ParseRGBA(colorString!!)
        } else {
            val typedValue2 = TypedValue()
            activity!!.theme.resolveAttribute(R.attr.colorPrimary, typedValue2, true)
            color = typedValue2.data
        }

        // Three shades of one colour that differ only in alpha. For a base alpha of 255 they are
        // 255 for courses, 185 for documents and 160 for media.
        val courseColor = Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))
        val documentColor = Color.argb(Color.alpha(color)-70, Color.red(color), Color.green(color), Color.blue(color))
        val mediaColor = Color.argb(Color.alpha(color)-95, Color.red(color), Color.green(color), Color.blue(color))

        // MULTIPLY tints each legend dot's background with the same shade as its bar segment.
        view.findViewById<View>(R.id.course_dot).background.setColorFilter(courseColor, PorterDuff.Mode.MULTIPLY)
        view.findViewById<View>(R.id.document_dot).background.setColorFilter(documentColor, PorterDuff.Mode.MULTIPLY)
        view.findViewById<View>(R.id.media_dot).background.setColorFilter(mediaColor, PorterDuff.Mode.MULTIPLY)

        // The holder's layout height is read as a dp value and turned into pixels for the segment
        // height.
        val barHeight = dpToPx(layout.layoutParams.height)
        val barWidth = layout.measuredWidth
        val paint = Paint()
        paint.color = Color.BLUE

        // Each segment's width is its share of total. For example, barWidth 1000 with course 30,
        // media 10 and document 10 gives widths of 600, 200 and 200.
        val courseWidth = barWidth * (courseSize/total)
        val mediaWidth = barWidth * (mediaSize/total)
        val documentWidth = barWidth * (documentSize/total)

        // The segments are drawn left to right as course, media and document, each starting where
        // the previous one ends.
        layout.addView(object : View(activity) {
            override fun onDraw(canvas: Canvas) {
                paint.color = courseColor
                canvas.drawRect(0.0f, 0.0f, courseWidth, barHeight.toFloat(), paint)
                paint.color = mediaColor
                canvas.drawRect(0.0f + courseWidth, 0.0f, courseWidth + mediaWidth, barHeight.toFloat(), paint)
                paint.color = documentColor
                canvas.drawRect(0.0f + courseWidth + mediaWidth, 0.0f, courseWidth + mediaWidth + documentWidth, barHeight.toFloat(), paint)
            }
        })
    }

    private fun dpToPx(dp: Int): Int {
        // Scales by the screen density and rounds. For example, 24 dp at density 2.0 gives 48 px.
        return Math.round(dp * activity!!.resources.displayMetrics.density)
    }

    companion object {

        private val TAG = "ManageStorageFrag"

        /**
         * Returns a fragment with an empty arguments bundle; nothing in this class reads the
         * arguments.
         */
        fun newInstance(): ManageStorageFragment {
            val bundle = Bundle()
            val fragment = ManageStorageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
