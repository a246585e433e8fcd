/*
 * Lists a tile's catalogue entries as one card each, in list order. onBindViewHolder passes each
 * entry to ViewHolder.bindItem. bindItem loads the thumbnail, cuts the title to 64 characters, and
 * then, after layout, gives the description whatever lines the title leaves out of a four-line
 * budget. It also connects the card's click to TileDetailFragment.tapItem, but only when the
 * adapter was given that fragment type.
 */
package com.obvotec.agylia.agylia.HomeActivity.Tiles

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso

class TileDetailsAdapter(val fragment: Fragment?, val homeTile: HomeTile, val items: List<HomeItemEntry>) : RecyclerView.Adapter<TileDetailsAdapter.ViewHolder>() {

    var context: BaseActivity? = null

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): TileDetailsAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_tile_details_entry, parent, false)
        return ViewHolder(v, homeTile, fragment)
    }

    override fun onBindViewHolder(viewHolder: TileDetailsAdapter.ViewHolder, position: Int) {
        // Positions map one-to-one to the items list, so the count below must match its size.
        val item = this@TileDetailsAdapter.items[position]
        viewHolder.bindItem(item)

    }

    override fun getItemCount(): Int {
        return this.items.size
    }


    class ViewHolder(val view : View, val homeTile: HomeTile, val fragment: Fragment?) : RecyclerView.ViewHolder(view) {

        fun bindItem(item: HomeItemEntry) {
            // Thumbnails are resized to 200 by 150 and center-cropped, so the image's own aspect
            // ratio does not affect the card size.
            Picasso.get().load(item.image).resize(200, 150).centerCrop().into(itemView.findViewById<ImageView>(R.id.titleImage))
            itemView.findViewById<ImageView>(R.id.titleImage).transitionName = "image-" + item.ref

            // The cut is written back into the entry itself, so a 100-character title stays at its
            // first 64 characters for every later use of that object.
            if (item.title.length > 64) {
                item.title = item.title.removeRange(64, item.title.length)
            }
            itemView.findViewById<TextView>(R.id.titleText).text = item.title
            // Four lines is the shared budget for title plus description.
            itemView.findViewById<TextView>(R.id.titleText).maxLines = 4
            itemView.findViewById<TextView>(R.id.titleText).transitionName = "title-" + item.ref
            itemView.findViewById<TextView>(R.id.descriptionText).transitionName = "detail-" + item.ref
            itemView.findViewById<TextView>(R.id.descriptionText).ellipsize = TextUtils.TruncateAt.END

            // The title's line count is only known after layout, so the description is sized afterwards
            itemView.findViewById<TextView>(R.id.titleText).post {
                // Like the title, the detail is shortened in place to 270 characters.
                if (item.detail.length > 270)
                    item.detail = item.detail.removeRange(270, item.detail.length)
                // A title laid out on 2 lines leaves maxLines 2 for the description; a 4-line
                // title gives 0.
                itemView.findViewById<TextView>(R.id.descriptionText).maxLines = 4 - itemView.findViewById<TextView>(R.id.titleText).lineCount
                // The description text is set only when more than one line remains; a 3-line title
                // leaves 1 line, so the text is cleared.
                if (itemView.findViewById<TextView>(R.id.descriptionText).maxLines > 1) {
                    itemView.findViewById<TextView>(R.id.descriptionText).text = item.detail
                } else itemView.findViewById<TextView>(R.id.descriptionText).text = ""
                // With any other fragment, or null, the card gets no click listener.
                if (fragment is TileDetailFragment) {
                    if (itemView.findViewById<MaterialCardView>(R.id.outerCard) != null)
                        itemView.findViewById<MaterialCardView>(R.id.outerCard).isClickable = true
                    itemView.findViewById<MaterialCardView>(R.id.outerCard).setOnClickListener {
                        // The click passes this row's entry to the fragment, which runs the
                        // entry's action.
                        fragment.tapItem(item, itemView.findViewById<ImageView>(R.id.titleImage))
                    }
                }
            }
        }
    }


}
