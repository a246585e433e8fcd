/*
 * Lists an approval's comments in a RecyclerView, one row per ApprovalComment, showing the
 * commenter name, the text and the date. The list is fixed at construction; each holder finds its
 * three text views once in init, and bind only copies values into them.
 */
package com.obvotec.agylia.agylia.approvals

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

import java.text.SimpleDateFormat
import java.util.TimeZone

class CommentsAdaptor(var act: BaseActivity, private val comments: ArrayList<ApprovalComment>): RecyclerView.Adapter<CommentsAdaptor.HeaderViewHolder>(){

    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val user: TextView
        private val comment: TextView
        private val date: TextView
        fun bind(approvalComment: ApprovalComment) {
            user.text = approvalComment.commenter_name
            comment.text = approvalComment.value
            // Dates are formatted in UTC, not the device zone, so 23:00 UTC on a Monday reads
            // Monday even where it is already Tuesday; day and month names follow the default
            // locale.
            val tz = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("EEEE, dd MMMM yyyy")
            df.timeZone = tz
            val date_res = df.format(approvalComment.date)
            date.text = date_res
        }

        init {
            user = itemView.findViewById(R.id.user_txt)
            comment = itemView.findViewById(R.id.comment_txt)
            date = itemView.findViewById(R.id.date_txt)
        }
    }

    // create a new view holder and initialize it
    // this is fired only when a view holder is created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout parameters apply.
        var layout: View = LayoutInflater.from(parent.context).inflate(R.layout.approval_comment_item_layout, parent, false)
        return HeaderViewHolder(layout)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        // here we set data to views
        holder.bind(comments[position])
    }

    override fun getItemCount(): Int {
        return comments?.size ?: 0
    }
}
