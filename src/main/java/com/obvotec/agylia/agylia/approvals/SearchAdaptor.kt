/*
 * Shows search results as a header row whose nested list of approvals is always expanded. Only a
 * header titled "Search" is bound, to searchList, through a fresh RecAdapter. The header title is
 * set but hidden, and there is no toggle or click handling on the row.
 */
package com.obvotec.agylia.agylia.approvals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

class SearchAdaptor (var act: BaseActivity, private val headers: Array<ApprovalsHeader>?,

                     val searchList: ArrayList<Approval>):
    RecyclerView.Adapter<SearchAdaptor.HeaderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val itemLayoutView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.approval_header_item_layout, parent, false)
        return HeaderViewHolder(itemLayoutView)
    }
    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        val header = headers!![position]
        // Rows whose header has any other title are left unbound and keep whatever the inflated
        // layout or a recycled holder last showed.
        if (header.title == "Search") {
            holder.bind(header, searchList)
        }
    }

    override fun getItemCount(): Int {
        return headers?.size ?: 0
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val title: TextView = itemView.findViewById(R.id.item_title)
        private val subItem: View = itemView.findViewById(R.id.sub_item)
        private val list: RecyclerView = itemView.findViewById(R.id.approvals_lst)

        /**
         * Each holder keeps its own nested adapter, replaced on every bind.
         */
        var adapter: RecAdapter? = null


        fun bind(header: ApprovalsHeader, approvals:ArrayList<Approval>){

            // A new adapter and layout manager are created on each bind, so a recycled holder
            // never keeps a list from an earlier bind.
            adapter = RecAdapter(act, approvals)

            list.layoutManager = LinearLayoutManager(act)
            list.adapter = adapter

            title.text = header.title
            // INVISIBLE hides the title text but keeps its space at the top of the row.
            title.visibility = View.INVISIBLE
            list.visibility = View.VISIBLE
            subItem.visibility = View.VISIBLE
        }

    }
}
