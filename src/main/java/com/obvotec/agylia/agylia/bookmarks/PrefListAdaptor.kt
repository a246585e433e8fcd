/*
 * Shows a list of CatalogueItem entries as clickable rows with a title, a description and a
 * thumbnail. Each row's holder finds its views once. It forwards clicks to the supplied listener,
 * which decides what to open. Binding sets the text and loads the image through Picasso. After
 * layout, it also limits the description's lines based on how many lines the title took.
 */
package com.obvotec.agylia.agylia.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener
import com.squareup.picasso.Picasso

/**
 * The adapter reads the items list directly, so getItemCount and binding always reflect its
 * current contents.
 */
class PrefListAdaptor(
    var context: Context, var items: java.util.ArrayList<CatalogueItem>,
    val fragment: PrefListFragment, private val launchItemListener: IRecyclerViewClickListener
) : RecyclerView.Adapter<PrefListAdaptor.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.bookmark_item_layout, parent, false)

        return ViewHolder(parent.context, v, launchItemListener)

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The holder sets its views and click handler once, and bind refills them each time the row is
     * reused for another item.
     */
    class ViewHolder(var context: Context, private val mainView: View, openClickListener: IRecyclerViewClickListener) :
        RecyclerView.ViewHolder(mainView){

        var itemTitle: TextView
        var itemDescription : TextView
        var imageView: ImageView

        init {
            itemTitle = mainView.findViewById(R.id.content_title)
            itemDescription = mainView.findViewById(R.id.content_description)
            imageView = mainView.findViewById(R.id.content_image)
            mainView.setOnClickListener {
                // adapterPosition is read at click time, not at construction, so it matches the
                // row's current place in the list even after reuse.
                openClickListener.onClick(mainView, adapterPosition)

            }
        }

        fun bind( item: CatalogueItem?){
            // Give the description more lines the shorter the title wraps
            itemTitle.post {
                // The title and description lines add up to seven: for example, a 2-line title
                // allows 5 description lines. With five or more title lines the earlier limit
                // stays, which on a reused row may come from another item.
                when (itemTitle.lineCount) {
                    1 -> {
                        itemDescription.setMaxLines(6)
                    }
                    2 -> {
                        itemDescription.setMaxLines(5)
                    }
                    3 -> {
                        itemDescription.setMaxLines(4)
                    }
                    4 -> {
                        itemDescription.setMaxLines(3)
                    }
                    else -> {
                    }

                }
            }


            // A null item throws here.
            itemTitle.setText(item!!.name)
            if(itemDescription.text !== item.description){
                itemDescription.setText(item.description)
            }
            // Picasso loads the thumbnail asynchronously, scales it to 200 by 150, and crops from
            // the centre so the image fills that box.
            Picasso.get()
                .load(item.thumbnailUrl)
                .resize(200, 150)
                .centerCrop()
                .into(imageView)
        }
    }



}
