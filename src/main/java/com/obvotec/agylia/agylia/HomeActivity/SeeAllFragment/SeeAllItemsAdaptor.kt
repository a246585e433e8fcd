/*
 * Turns each HomeItemEntry into a grid_item_layout row showing an image loaded by Picasso, the
 * title, detail and type. A tap on a row goes to the owning SeeAllFragment's tapItem. Rows read
 * the list as given, indexed by adapter position.
 */
package com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

class SeeAllItemsAdaptor (
        val fragment : SeeAllFragment,
        val items: List<HomeItemEntry>): RecyclerView.Adapter<SeeAllItemsAdaptor.ViewHolder>() {

    var context: BaseActivity? = null

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_layout, parent, false)
        return ViewHolder(inflate, fragment)
    }

    class ViewHolder(val view: View, val fragment: SeeAllFragment):RecyclerView.ViewHolder(view){
        private val imageView: ImageView = view.findViewById(R.id.content_image)
        private val titleView: TextView = view.findViewById(R.id.content_title)
        private val description: TextView = view.findViewById(R.id.content_description)
        private val contentType: TextView = view.findViewById(R.id.content_type)


        fun bindItem(item: HomeItemEntry){

            // Picasso cancels any earlier request for this ImageView, so a recycled row does not
            // later receive the previous item's image.
            Picasso.get().load(item.image)
                .resize(200,150)
                .centerCrop()
                .into(imageView)

            titleView.text = item.title
            description.text = item.detail
            // Title and description share five lines, so a two-line title leaves the description
            // three, once the new title is laid out.
            titleView.post { description.maxLines = 5-titleView.lineCount }
            contentType.text = item.type

            // once laid out, give the title the lines the description does not need
            titleView.post {
                // A count of 0 or above 3 matches no branch and keeps whatever maxLines the view
                // already had, which on a recycled row may have been set for an earlier item.
                when(titleView.lineCount){
                    1 -> titleView.maxLines = 4
                    2 -> titleView.maxLines = 3
                    3 -> titleView.maxLines = 2
                }
            }

            // Set again on every bind, so the listener captures the item this recycled view now
            // shows.
            view.setOnClickListener {
                fragment.tapItem(item)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        holder.bindItem(items[position])
    }

    override fun getItemCount(): Int = items.size
}
