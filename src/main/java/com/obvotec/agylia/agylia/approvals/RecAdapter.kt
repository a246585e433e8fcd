/*
 * Lists the approvals in a header's nested list, showing the title, content type, user name and a
 * UTC-formatted date for each, and routes a row click by the approval's status. Pending rows open
 * a popup menu through showPopup. Its choices send the approval to the activity's loginController,
 * either for approve or reject comments or to view comments. Rejected and approved rows go
 * straight to viewing comments. Viewing comments happens only when content_ref is set. The
 * activity must be non-null by the time a row is clicked, because both click paths assert it.
 */
package com.obvotec.agylia.agylia.approvals

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Inner Recycler view adaptor. It's loaded into each header of the main adaptor. It decides how an item reacts to a click
 * depending on the status of its approval.
 */
class RecAdapter (var act: BaseActivity?, private val list: List<Approval>?): RecyclerView.Adapter<RecAdapter.RecViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecViewHolder {
        val itemLayoutView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.approval_item_layout, parent, false)
        return RecViewHolder(itemLayoutView)
    }

    override fun onBindViewHolder(holder: RecViewHolder, position: Int) {
        holder.bind(list!![position])
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the assertion in onBindViewHolder is reached only when
        // list is set.
        return list?.size ?: 0
    }

    fun showPopup(v: View?, approval: Approval){
        // Both the activity and the anchor view are asserted non-null; bind passes the whole row
        // as the anchor.
        val menu = PopupMenu(act!!, v!!)
        val menuInflater = menu.menuInflater
        menuInflater.inflate(R.menu.approval_menu, menu.menu)
        menu.show()
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener,
            MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Choices are matched on the item's string form against the fixed texts "Accept",
                // "Reject" and "Comments"; any other item does nothing but is still reported as
                // handled by returning true.
                when (item.toString()) {
                    "Accept" -> {
                        // The second argument tells the comment dialog which action is taken:
                        // "approve" here, and "reject" for the Reject item.
                        act!!.loginController.showAddApprovalComments(approval, "approve")
                    }
                    "Reject" -> {
                        act!!.loginController.showAddApprovalComments(approval, "reject")
                    }
                    "Comments" -> {
                        // Without a content_ref the Comments choice silently does nothing.
                        if(approval.content_ref != null)
                            act!!.loginController.showApprovalComments(approval)
                    }
                }
                return true
            }

        })
    }

    inner class RecViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val title: TextView = itemView.findViewById(R.id.item_title)
        private val type: TextView = itemView.findViewById(R.id.item_type_txt)
        private val user: TextView = itemView.findViewById(R.id.item_user_txt)
        private val date: TextView = itemView.findViewById(R.id.item_date_txt)
        private val view = itemView


        fun bind (approval: Approval){
            title.text = approval.title
            type.text = approval.content_type
            user.text = approval.user_name
            // The formatter renders the full weekday name, two-digit day, full month name and
            // four-digit year in UTC, with names in the device's default locale, so the shown day
            // follows UTC rather than local time.
            val tz = TimeZone.getTimeZone("UTC")
            val df = SimpleDateFormat("EEEE, dd MMMM yyyy")
            df.timeZone = tz
            val myDate = df.format(approval.date)
            date.text = myDate
            val parent = view.findViewById<View>(R.id.parent)
            parent.setOnClickListener{
                // Any status other than the three named here leaves the click with no effect.
                when(approval.status){
                    "Pending" -> {
                        showPopup(itemView, approval)
                    }
                    "Rejected" -> {
                        if(approval.content_ref != null)
                            act!!.loginController.showApprovalComments(approval)
                    }

                    "Approved" -> {
                        if(approval.content_ref != null)
                            act!!.loginController.showApprovalComments(approval)
                    }
                }
            }

            // Pending clears the end icon (0 means no drawable), Rejected shows the highlight_off
            // icon, and any other status, including unknown ones, shows the check icon.
            if (approval.status == "Pending"){
                title.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            }
            else if (approval.status == "Rejected"){
                title.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.outline_highlight_off_24,0)
            }
            else{
                title.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.outline_check_circle_outline_24,0)
            }

        }


    }
}
