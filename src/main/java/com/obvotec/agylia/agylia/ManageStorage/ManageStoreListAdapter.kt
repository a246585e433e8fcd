/*
 * Shows Realm catalogue items in a RecyclerView, each row with a title, description, type label,
 * thumbnail and a download-state icon or progress bar. The adapter is built with auto-updating on,
 * so changes to the Realm collection refresh rows without manual notify calls. onCreateViewHolder
 * inflates a row and gives it both click listeners, and onBindViewHolder hands the item at a
 * position to ViewHolder.bind. bind reads the shared downloadsProgress map, which updateMap
 * writes. deleteItem starts a DeleteFileTask for one item's download folder and redraws its row.
 */
package com.obvotec.agylia.agylia.ManageStorage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.DeleteFileTask
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter

// Download progress per item id, shared across adapter instances
var downloadsProgress: HashMap<String, Int> = HashMap()

/**
 * The true passed to RealmRecyclerViewAdapter turns on auto-updates for items.
 */
class ManageStoreListAdapter(
        var context: Context,
        var items: OrderedRealmCollection<CatalogueItem>,
        private val launchItemListener: IRecyclerViewClickListener,
        private val deleteItemListener: IRecyclerViewClickListener):
RealmRecyclerViewAdapter<CatalogueItem,
ManageStoreListAdapter.ViewHolder>(items, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManageStoreListAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The holder gets the parent's context, not the adapter's context field.
        return ManageStoreListAdapter.ViewHolder(parent.context,
                inflater.inflate(R.layout.curriculum_item_layout, parent, false),
                launchItemListener, deleteItemListener)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(getItem(position))
    }

    // Caches a row's views once; rows are recycled across items, so bind has to set every state it
    // changes again for each item.
    class ViewHolder(
            var context: Context,
            private val mainView: View,
            openClickListener: IRecyclerViewClickListener,
            deleteClickListener: IRecyclerViewClickListener) :
       RecyclerView.ViewHolder(mainView){

        var itemTitle: TextView = mainView.findViewById(R.id.content_title)
        var itemDescription: TextView = mainView.findViewById(R.id.content_description)
        var imageView: ImageView = mainView.findViewById(R.id.content_image)
        var mediaholder: View = mainView.findViewById(R.id.media_holder)
        var contentType: TextView = mainView.findViewById(R.id.content_type)
        var downloadIcon: ImageView = mainView.findViewById(R.id.download_btn)
        private val downloadBar: ProgressBar = mainView.findViewById(R.id.download_progressbar)

        init {
            mainView.setOnClickListener{
                // adapterPosition is read when the click happens, so it gives the row's current
                // place even after items have moved since binding.
                openClickListener.onClick(mainView, adapterPosition)
            }

            downloadIcon.setOnClickListener {
                // A tap on the download icon goes to the delete listener, not the open listener,
                // and still passes the whole row view.
                deleteClickListener.onClick(mainView, adapterPosition)
            }
        }

        fun  bind(item: CatalogueItem?){
            // The item must not be null; a null item throws here before any view is touched.
            contentType.text =  item!!.friendlyType

            // Only a friendlyType of exactly "Audio" shows the media holder; INVISIBLE keeps its
            // space in the layout.
            if (!(item.friendlyType == "Audio")){
                mediaholder.visibility = View.INVISIBLE
            } else {
                mediaholder.visibility = View.VISIBLE
            }

            // Give the description more lines when the title is short
            itemTitle.post {
                // post runs after layout, when lineCount is known. A title of 2 lines gives the
                // description 5. A title of 5 or more lines leaves maxLines as it was, which on a
                // recycled row may come from an earlier item.
                if (itemTitle.lineCount == 1){
                    itemDescription.maxLines = 6
                }
                else if (itemTitle.lineCount == 2){
                    itemDescription.maxLines = 5
                }
                else if (itemTitle.lineCount == 3){
                    itemDescription.maxLines = 4
                }
                else if (itemTitle.lineCount == 4){
                    itemDescription.maxLines = 3
                }
            }

            when (item.getDownloadState()){
                DownloadState.DOWNLOADED -> {
                    downloadBar.visibility = View.INVISIBLE
                    val drawable = context.resources.getDrawable(R.drawable.ic_cloud_done)
                    downloadIcon.background = drawable
                    downloadIcon.visibility = View.VISIBLE

                }

                DownloadState.QUEUED -> {
                    val drawable = context.resources.getDrawable(R.drawable.ic_cloud_queue_24px)
                    downloadIcon.background = drawable
                    downloadBar.visibility = View.INVISIBLE
                    downloadIcon.visibility = View.VISIBLE

                }

                DownloadState.PROCESSING , DownloadState.DOWNLOADING -> {
                    val drawable = context.resources.getDrawable(R.drawable.ic_cloud_circle)
                    downloadIcon.background = drawable
                    // The bar replaces the icon while the item is processing or downloading. With
                    // no map entry for the id, the bar's visibility is left unchanged.
                    downloadIcon.visibility = View.INVISIBLE

                    if (downloadsProgress != null && downloadsProgress.containsKey(item.id)){
                        // For example, after updateMap("x", 40), binding item x shows the bar at
                        // 40.
                        downloadBar.progress = downloadsProgress[item.id]!!
                        downloadBar.visibility = View.VISIBLE

                    }
                }

                else -> {
                    // Covers every state not matched above and offers the download icon.
                    val drawable = context.resources.getDrawable(R.drawable.ic_cloud_download)
                    downloadIcon.background = drawable
                    downloadBar.visibility = View.INVISIBLE
                    downloadIcon.visibility = View.VISIBLE

                }
            }

            itemTitle.text = item.name

            // !== compares references, so the text is reassigned unless the view already holds
            // that same object.
            if (itemDescription.text !== item.description) {
                itemDescription.text = item.description
            }


            // Loads the thumbnail at 200 by 150 pixels, centre-cropped, into the recycled
            // ImageView.
            Picasso.get().load(item.thumbnailUrl)
                    .resize(200 , 150).centerCrop()
                    .into(imageView)

        }
    }


    fun deleteItem(position: Int){
        // position indexes items directly, and the item there must not be null.
        val item = items[position]
        val task =  DeleteFileTask(context)
        task.execute(item!!.getDownloadFolder(context), item)
        // The row is redrawn now; the auto-updating list announces its removal once the task has
        // reset the item's state.
        notifyItemChanged(position)
    }


    fun updateMap(id: String, progress: Int) {
        // Only records the value. The bar shows it the next time that item's row is bound.
        downloadsProgress[id] = progress

    }

}
