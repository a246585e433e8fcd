/*
 * Lists stored notifications in a RecyclerView, in the reverse of the order RealmDB returns them.
 * The fragment owns one ArrayList that NotificationListAdaptor reads directly. When the view is
 * created, it subscribes to changes on the stored-notification Realm results. Both that listener
 * and onResume clear the list, refill it from RealmDB, reverse it and notify the adapter. The list
 * must be changed in place, never reassigned, because the adapter holds the same reference.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB

import io.realm.RealmResults

/**
 * A simple [Fragment] subclass.
 */
class NotificationFragment : Fragment() {
    /**
     * Shared by reference with mAdapter; always cleared and refilled, never replaced.
     */
    private var notifications: ArrayList<StoredNotification> = arrayListOf()
    internal var mAdapter: NotificationListAdaptor? = null
    var realmDB: RealmDB? = null
    /**
     * Kept as a field so the results carrying the change listener stay strongly referenced while
     * the fragment lives.
     */
    lateinit var storedNotifications: RealmResults<StoredNotification>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_notification, container, false)
    }


    /**
     * onResume follows onViewCreated, so mAdapter is normally set here. The safe call skips the
     * notify if it is not. Each resume also replaces realmDB with a new instance.
     */
    override fun onResume() {
        super.onResume()
        realmDB = RealmDB(context!!)
        notifications.clear()
        notifications.addAll(realmDB!!.fetchNotifications())
        notifications.reverse()
        mAdapter?.notifyDataSetChanged()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realmDB = RealmDB(context!!)
        storedNotifications = realmDB?.notificationsRealmResult()!!
        // Runs whenever the stored notifications change, rebuilding the list the same way onResume
        // does.
        storedNotifications.addChangeListener { _ ->
            notifications.clear()
            notifications.addAll(realmDB!!.fetchNotifications())
            notifications.reverse()
            if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
        }

        val notificationListView = view.findViewById<RecyclerView>(R.id.notification_list)
        val mLayoutManager = LinearLayoutManager(context)
        notificationListView.layoutManager = mLayoutManager
        notificationListView.addItemDecoration(
            DividerItemDecoration(
                notificationListView.context,
                mLayoutManager.orientation
            )
        )

        // Created after the listener is attached, which is why the listener checks mAdapter for
        // null.
        mAdapter = NotificationListAdaptor(notifications, context!!)
        notificationListView.adapter = mAdapter

        val title = view.findViewById<TextView>(R.id.title)
        // The title's layout text is used as the key passed to translateString.
        title.text = (activity as BaseActivity).translateString(title.getText().toString())
    }


}
