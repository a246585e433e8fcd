package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.math.min

/**
 * Adapter for the home cards. With shadow cards on, the count can exceed playlistItems, and the
 * extra positions show empty placeholder cards.
 */
class ItemAdaptor(private val playlistItems: ArrayList<HomeItemEntry>, private val context: Context) :
    RecyclerView.Adapter<ItemAdaptor.ViewHolder>() {

    private val MEDIA = 2
    private val ITEM = 1
    private var EMPTY_ITEM = 0

    /**
     * Positions past the end of playlistItems exist only when getItemCount pads up to 5 shadow
     * cards.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position >= playlistItems.size) EMPTY_ITEM else ITEM //This line tells the adapter to return the ITEM constant if the object exists at the given position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view: View? = null
        if (viewType == EMPTY_ITEM) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.empty_item_layout, parent, false)
        } //if the view type returned is empty item then inflate the empty card
        if (viewType == ITEM) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
        } //else inflate the item card
        if (viewType == MEDIA) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.media_item_layout, parent, false)
        } //else inflate the media card

        // viewType always comes from getItemViewType, so one of the branches above has set view.
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (position < playlistItems.size) {
            val entry = playlistItems[position] //if the position is within the size of the playlist items, fetch the HomeItemEntry from playlist items

            // The empty card layout may lack these ids, so findViewById gives null there and
            // nothing is bound.
            if (holder.itemTitle != null && holder.itemDescription != null) {
                holder.itemTitle!!.text = entry.title

                // post defers the check until the title has been laid out, so lineCount reflects
                // wrapping. Title lines and description lines share a budget: 1 title line allows
                // 4 description lines, 2 allow 3, and 3 allow 2.
                holder.itemTitle!!.post {
                    if (holder.itemTitle!!.lineCount == 1) {
                        holder.itemDescription!!.maxLines = 4
                    } else if (holder.itemTitle!!.lineCount == 2) {
                        holder.itemDescription!!.maxLines = 3
                    } else if (holder.itemTitle!!.lineCount == 3) {
                        holder.itemDescription!!.maxLines = 2
                    } else if (holder.itemTitle!!.maxLines == 4) {
                        holder.itemDescription!!.maxLines = 1
                    }
                }

                holder.itemDescription!!.text = entry.detail
                Picasso.get().load(entry.image).resize(200, 150).centerCrop().into(holder.imageView) //load in the image as well

                // context must be a HomeActivity or this cast throws on tap.
                holder.view.setOnClickListener { (context as HomeActivity).controller.performAction(entry.action) }
            }
        }

        //The two lines above ensure that we only populate the view holder item if the playlist item isn't empty.

    }

    override fun getItemCount(): Int {
        // context must be a BaseActivity with applicationConfig already loaded.
        val applicationConfiguration = (context as BaseActivity).agyliaApplication.getApplicationConfig()!!
        return if (applicationConfiguration.shadowCards) {
            // The count is at least 5 and at most 30. For example, 2 items give 5 cards (3 empty)
            // and 40 items give 30.
            max(5, min(playlistItems.size, 30)) //if override home shadow card is enabled then return that
        } else {
            // Without shadow cards, 2 items give 2 cards and 40 give 30.
            min(
                playlistItems.size,
                30
            ) //else return the number of playlist items up to 30 (cards), which should be less than or equal to playlist items
        }

    }


    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val itemTitle: TextView? = view.findViewById<TextView>(R.id.item_name)
        val itemDescription: TextView? = view.findViewById<TextView>(R.id.item_description)
        val imageView: ImageView? = view.findViewById<ImageView>(R.id.item_image)
    }
}
