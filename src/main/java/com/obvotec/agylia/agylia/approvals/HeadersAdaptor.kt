/*
 * Renders one collapsible row per ApprovalsHeader, each holding a nested list of approvals shown
 * by RecAdapter. onBindViewHolder picks the pending or resolved list from the header's title and
 * hands it to HeaderViewHolder.bind. bind builds a fresh RecAdapter and shows or hides the nested
 * list according to header.open, and onBindViewHolder then sets the add or remove icon. A click on
 * the row flips header.open and asks RecyclerView to rebind that row, so the header objects carry
 * the expanded state from one bind to the next.
 */
package com.obvotec.agylia.agylia.approvals

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

/**
 * Recyclerview adaptor used to load the content of the headers expandable list view. It takes in an array of pending and resolved approval items and sets
 * them in their respective nested recycler view.
 */
class HeadersAdaptor(var act:BaseActivity, private val headers: Array<ApprovalsHeader>?,
                     private val pendingList: ArrayList<Approval>, private val resolvedList: ArrayList<Approval>):
    RecyclerView.Adapter<HeadersAdaptor.HeaderViewHolder>() {

    /**
     * Holds the RecAdapter made by the latest bind of any row; each bind replaces it, so it refers
     * to only one nested list at a time.
     */
    var adapter: RecAdapter? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val itemLayoutView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.approval_header_item_layout, parent, false)
        return HeaderViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        val header = headers!![position]
        // Only a title equal to "Pending" gets pendingList; every other title, whatever it is,
        // gets resolvedList.
        if (header.title == "Pending") {
            holder.bind(header, pendingList)
        }
        else{
            holder.bind(header, resolvedList)
        }
        // A closed header shows the add icon at the end of its title, and an open one shows the
        // remove icon.
        if(!header.open){
            val img : Drawable =
                    act.resources.getDrawable(R.drawable.outline_add_24)
            holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, img, null)
        }
        else{
            val img : Drawable =
            act.resources.getDrawable(R.drawable.outline_remove_24)
            holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, img, null)
        }
        // Clicking a header toggles it open or closed and swaps its icon
        holder.itemView.setOnClickListener{
            // The rebind requested here runs on a later layout pass, after the flip below, so
            // bind() reads the new open value and shows or hides the nested list to match.
            notifyItemChanged(position)
            header.open = !header.open
            if(!header.open){
                val img : Drawable =
                    act.resources.getDrawable(R.drawable.outline_add_24)
                holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, img, null)
            }
            else{
                val img : Drawable =
                    act.resources.getDrawable(R.drawable.outline_remove_24)
                holder.title.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null, img, null)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null headers array yields zero rows, so the non-null assertion in onBindViewHolder is
        // never reached in that case.
        return headers?.size ?: 0
    }


    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val title: TextView = itemView.findViewById(R.id.item_title)
        private val subItem: View = itemView.findViewById(R.id.sub_item)
        private val list: RecyclerView = itemView.findViewById(R.id.approvals_lst)


        fun bind(header: ApprovalsHeader, approvals:ArrayList<Approval>){
            // A new adapter and layout manager are set on every bind, because a recycled holder
            // may have shown the other list before.
            adapter = RecAdapter(act, approvals)

            list.layoutManager = LinearLayoutManager(act)
            list.adapter = adapter

            title.text = header.title
            if (header.open){
                list.visibility = View.VISIBLE
                subItem.visibility = View.VISIBLE
            }
            else{
                // INVISIBLE keeps subItem's space in the layout, while GONE removes the list from
                // the layout entirely.
                subItem.visibility = View.INVISIBLE
                list.visibility = View.GONE
            }
        }

    }

}
