/*
 * Displays catalogue search results as grid cards and opens the chosen item when a card is tapped.
 * Each bind fills title, description, type and a Picasso-loaded thumbnail from the CatalogueItem
 * list, and the click handler passes that item to openItem. openItem checks the local Realm store
 * to decide whether to show the item itself or its parent entry through HomeActivity's controller.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.squareup.picasso.Picasso

class ItemListAdaptor(private val searchItems: ArrayList<CatalogueItem>, private val context: Context, private val searchType : SearchType) :
        RecyclerView.Adapter<ItemListAdaptor.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.grid_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contentTitle = holder.contentTitle
        val contentDescription = holder.contentDescription
        val contentType = holder.contentType
        val contentImage = holder.contentImage

        contentTitle.text = searchItems[position].name
        contentDescription.text = searchItems[position].description
        // Description lines are limited so title and description share four lines; a one-line
        // title leaves three description lines.
        contentDescription.maxLines = 4-contentTitle.lineCount
        contentType.text = searchItems[position].type
        // Thumbnails are resized to 200 by 150 and cropped from the centre to fill the card image.
        Picasso.get().load(searchItems[position].thumbnailUrl).resize(200,150).centerCrop(Gravity.CENTER).into(contentImage);

        holder.contentView.setOnClickListener {
            openItem(searchItems[position])
        }
    }

    override fun getItemCount(): Int {
        return searchItems.size
    }

    /**
     * If the store holds entries for this id, the parent catalogue item is opened instead, and
     * nothing opens when that parent cannot be found. With no entries, or when any lookup throws,
     * the tapped item is opened directly.
     */
    fun openItem(item: CatalogueItem) {
        // The context must be a HomeActivity, whose application supplies the database.
        val db = RealmDB((context as HomeActivity).agyliaApplication)
        try {
            val entries = db.fetchEntries(item.id)
            var contentItem : CatalogueItem? = null
            if (entries != null) {
                val option = db.getCatalogItemViaIdOrNull(entries.parent)

                if(option != null){
                    contentItem = option
                }
                if (contentItem != null) {
                    (context as HomeActivity).controller.viewContent(contentItem, true)
                }
            }
            else{
                (context as HomeActivity).controller.viewContent(item, true)
            }
        } catch (e: Exception) {
            (context as HomeActivity).controller.viewContent(item, true)
        }
    }

    class ViewHolder(val contentView: View) : RecyclerView.ViewHolder(contentView) {
        val contentTitle: TextView = contentView.findViewById(R.id.content_title) as TextView
        val contentDescription: TextView = contentView.findViewById(R.id.content_description) as TextView
        val contentType: TextView = contentView.findViewById(R.id.content_type) as TextView
        val contentImage: ImageView = contentView.findViewById(R.id.content_image) as ImageView
    }
}
