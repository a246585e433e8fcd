/*
 * Binds each StoredNotification to a row showing its message and date, coloured by whether it has
 * been read. Tapping a row marks the notification read inside a Realm transaction and stores it
 * through the activity's RealmDB. It then greys the row at once, opens any linked content through
 * HomeActivity, and cancels the matching system notification by id. The context must be a
 * HomeActivity whose realmDB is set.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

class NotificationListAdaptor(private val notifications: ArrayList<StoredNotification>, private val context: Context) :
    RecyclerView.Adapter<NotificationListAdaptor.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationListAdaptor.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notification_item_layout, parent, false)
        return NotificationListAdaptor.ViewHolder(view) //return a new view holder
    }

    override fun getItemCount(): Int {
        return notifications.size //gets notifications.size entries
    }

    override fun onBindViewHolder(holder: NotificationListAdaptor.ViewHolder, position: Int) {
        holder.textView.text = notifications[position].message //sets the notification message
        holder.dateView.text = notifications[position].date

        // Both branches set both colours, because recycled holders keep the colours left from an
        // earlier row.
        if (!notifications[position].read) {
            holder.textView.setTextColor(Color.BLACK)
            holder.dateView.setTextColor(context.resources.getColor(R.color.colorPrimary))
        } else {
            holder.textView.setTextColor(context.resources.getColor(R.color.materialGrey400))
            holder.dateView.setTextColor(context.resources.getColor(R.color.materialGrey400))
        }

        // Only an empty contentRef clears the drawables. For a null contentRef, the safe call
        // gives null, which is not equal to 0, so the drawables stay.
        if (notifications[position].contentRef?.length == 0) {
            //no linked content, so clear the date view's drawables
            holder.dateView.setCompoundDrawables(null, null, null, null)
        }

        // The position is captured at bind time. The read flag is changed inside
        // executeTransaction because Realm rejects writes to managed objects outside a
        // transaction.
        holder.parent.setOnClickListener {
            (context as BaseActivity).realmDB!!.realm.executeTransaction { _ ->
                notifications[position].read = true
            }

            context.realmDB!!.storeNotification(notifications[position])

            // Greys the row immediately, so it looks read without waiting for a rebind.
            holder.textView.setTextColor((context as BaseActivity).resources.getColor(R.color.materialGrey400))
            holder.dateView.setTextColor((context as BaseActivity).resources.getColor(R.color.materialGrey400))

            // Linked content is opened only when contentRef has at least one character.
            if (notifications[position].contentRef!!.isNotEmpty()) {
                (context as HomeActivity).openItemFromNotification(notifications[position].contentRef)

            }
            val notificationManager =
                (context as BaseActivity).applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification's stored id is used as the system notification id, so the
            // status-bar entry posted with that id is dismissed.
            notificationManager.cancel(notifications[position].id)
        }
    }

    /**
     * parent is the row view itself, so the whole row receives the click listener.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var parent = view
        val textView = view.findViewById<TextView>(R.id.notification_txt)
        val dateView = view.findViewById<TextView>(R.id.date_txt)
    }
}
