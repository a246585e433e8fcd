/*
 * Binds a list of catalogue items into recycler rows showing a title, a description, a thumbnail,
 * a download status and a lock state. onBindViewHolder picks the download icon from each item's
 * DownloadState, and takes bar progress from downloadsProgress, which updateMap fills. lockContent
 * and unlockContent flip isLocked on every item and then rebind all rows. A click on an unlocked
 * row goes to the HomeActivity controller's viewContent. A click on a locked row opens a dialog
 * whose message depends on hasAccess.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadState
import com.squareup.picasso.Picasso

/**
 * items sets the row count and is indexed by position. context supplies resources, the
 * application's download manager and, cast to HomeActivity, the controller used when a row is
 * clicked.
 */
class CurriculumItemAdaptor(private val items: ArrayList<CatalogueItem>, private val entries: ArrayList<Entire>, private val context: BaseActivity)
    : RecyclerView.Adapter<CurriculumItemAdaptor.ViewHolder>() {
    private var EMPTY_ITEM = 0
    private val ITEM = 1
    private val MEDIA = 2
    private var curriculumItemAdaptor: CurriculumItemAdaptor? = null

    /**
     * Chooses the locked-dialog message: true says the previous item must be completed first,
     * false says the user is not authorized.
     */
    var hasAccess:Boolean = false
    // The licence check's lines set it in setter form.
    @JvmName("hasAccessUpdate") fun setHasAccess(access: Boolean) { hasAccess = access }
    /**
     * Maps item id to a percentage; updateMap writes entries and binding reads them for rows that
     * are downloading or processing. Nothing removes entries.
     */
    internal var downloadsProgress = HashMap<String, Int>()
    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row reuses these
     * references.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var itemTitle: TextView
        var itemDescription: TextView
        var imageView: ImageView
        var downloadIcon: ImageView
        var downloadBar: ProgressBar


        init {
            itemTitle = view.findViewById(R.id.titleText)
            itemDescription = view.findViewById(R.id.descriptionText)
            imageView = view.findViewById(R.id.titleImage)
            downloadIcon = view.findViewById(R.id.download_btn)
            downloadBar = view.findViewById(R.id.download_progressbar)
        }
        // The layout's own colours, which an unlocked item gets back after a locked one.
        val titleColors = itemTitle.textColors
        val descriptionColors = itemDescription.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.new_curriculim_item_layout, parent, false)
        return ViewHolder(view)
    }


    /**
     * Rows are recycled, so every property a branch sets (text colours, image filter, icon alpha,
     * click listener) is set again in the other branch; otherwise a previous item's look would
     * stay on the view.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        curriculumItemAdaptor=this
        val item = items[position]


        val imageView = holder.imageView
        val downloadIcon = holder.downloadIcon
        val downloadBar = holder.downloadBar
        val itemTitle = holder.itemTitle
        val itemDescription = holder.itemDescription


        if (items[position].friendlyType == "Audio") {
            val fontPrimarycolor = (context as HomeActivity).agyliaApplication.appTheme?.primaryColor
        }
        // Title and description share at most four lines
        holder.itemTitle.post {
            // post runs after layout, when lineCount is known. A 1-line title leaves the
            // description 3 lines; a 5-line title gives 4 - 5 = -1, so the description gets 0.
            if (4 - holder.itemTitle.lineCount >= 0)
                holder.itemDescription.maxLines = 4 - holder.itemTitle.lineCount
            else
                holder.itemDescription.maxLines = 0
        }

        if (item.canDownload()) {
            // The !! throws if an item that can be downloaded reports no state.
            val downloadState = items[position].getDownloadState()!!
            when (downloadState) {
                DownloadState.DOWNLOADED -> {
                    downloadIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_cloud_done))
                    downloadBar.visibility = View.INVISIBLE
                    downloadIcon.visibility = View.VISIBLE
                }
                DownloadState.PROCESSING,
                DownloadState.DOWNLOADING -> {

                    downloadIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_cloud_circle))
                    downloadIcon.visibility = View.INVISIBLE
                    // With no progress recorded for this id yet, the bar shows 50 as a
                    // placeholder.
                    if (downloadsProgress.containsKey(item.id)) {
                        val progress = downloadsProgress[item.id]!!
                        downloadBar.progress = progress
                    } else {
                        downloadBar.progress = 50
                    }
                    downloadBar.visibility = View.VISIBLE
                }
                DownloadState.QUEUED -> {
                    downloadIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_cloud_queue_24px))
                    downloadBar.visibility = View.INVISIBLE
                    downloadIcon.visibility = View.VISIBLE
                }
                else -> {
                    downloadIcon.setBackground(context.getResources().getDrawable(R.drawable.ic_cloud_download))
                    downloadBar.visibility = View.INVISIBLE
                    downloadIcon.visibility = View.VISIBLE
                }
            }

        } else {
            downloadIcon.visibility = View.INVISIBLE
            downloadBar.visibility = View.INVISIBLE
        }

        // Download controls end up hidden whatever the state
        downloadIcon.visibility = View.INVISIBLE

        downloadBar.visibility = View.INVISIBLE

        // The state is read when the icon is clicked, not when the row is bound. A downloaded item
        // has its file deleted through DeleteFileTask; a DEFAULT item is queued with the download
        // manager; other states do nothing.
        downloadIcon.setOnClickListener {
            when (item.getDownloadState()!!) {
                DownloadState.DOWNLOADED -> {
                    val downloadLocation = item.getDownloadLocation(context)
                    val task = DeleteFileTask(context)
                    task.execute(downloadLocation, item)
                }
                DownloadState.DEFAULT -> context.agyliaApplication.downloadManager.addDownloadTask(item,false)
                else -> {}
            }
        }

        // Locked rows grey the text, lay a translucent grey filter over the thumbnail and drop the
        // icon to 25% alpha.
        if (items[position].isLocked) {
            itemTitle.setTextColor(context.getResources().getColor(R.color.materialGrey300, null))
            itemDescription.setTextColor(context.getResources().getColor(R.color.materialGrey300, null))
            imageView.setColorFilter(context.getResources().getColor(R.color.materialGrey300TRANS, null))
            downloadIcon.setAlpha(0.25f)
            // A locked item marked "Not enrolled" gets no click listener here, and loses the one an
            // earlier item left on the view. Other locked items open the locked dialog instead of
            // the content.
            if(items[position].completionState!="Not enrolled"){
                holder.view.setOnClickListener {
                    showLockedDialog()
                }
            } else holder.view.setOnClickListener(null)
        } else {
                // Restores the colours captured when the holder was created, undoing a locked
                // item's grey.
                itemTitle.setTextColor(holder.titleColors)
                itemDescription.setTextColor(holder.descriptionColors)
                imageView.clearColorFilter()
                downloadIcon.setAlpha(1f)
                holder.view.setOnClickListener {
                    val controller = (context as HomeActivity).controller
                    // The listener indexes items with the position from bind time, so it opens
                    // whatever item sits at that index when clicked.
                    controller.viewContent(items[position],true)
                }
        }


        itemTitle.setText(items[position].name)
        if(itemDescription.text != items[position])
        itemDescription.setText(items[position].description)


        // Picasso fetches the thumbnail, scales it to 200×150 and center-crops it into the image
        // view.
        Picasso.get()
                .load(items[position].thumbnailUrl)
                .resize(200, 150)
                .centerCrop()
                .into(imageView);
    }


    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Marks every item locked; notifyDataSetChanged rebinds all rows so the grey styling and
     * locked-dialog listeners apply.
     */
    fun lockContent(){
        for (item in items){
            item.isLocked=true
        }
        notifyDataSetChanged()
    }

    fun unlockContent(){
        for (item in items){
            item.isLocked=false
        }
        notifyDataSetChanged()
    }
    /**
     * Both branches set the same title and make the dialog cancelable; only the message differs.
     * OK just cancels the dialog.
     */
    private fun showLockedDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        if(hasAccess){
            builder.setTitle("Locked")
            builder.setMessage("You must first complete the previous item")
            builder.setCancelable(true)
        }else {
            builder.setTitle("Locked")
            builder.setMessage("you are not authorized to open this item")
            builder.setCancelable(true)
        }
        builder.setPositiveButton("OK") { dialog, id ->
            dialog.cancel()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Example: updateMap("a", 40) stores 40 and rebinds. updateMap("a", 100) stores 100 and
     * unlocks every item in the list, not only "a"; unlockContent notifies, then this line
     * notifies again.
     */
    fun updateMap(id: String, progress: Int) {
        downloadsProgress[(id)]=progress
        if(progress>=100)
        unlockContent()
        notifyDataSetChanged()
    }

}
