/*
 * Shows a progress screen for downloading one catalogue item. newInstance stores the item id in
 * the arguments, and onCreateView loads the item from realmDB. That load must happen before
 * onViewCreated and the receiver dereference item. Between onStart and onStop, a local broadcast
 * receiver passes progress for this item to updateProgress. On the first value of 100 or more,
 * updateProgress flags the activity to open the content and navigates back.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.obvotec.agylia.agylia.Util.DownloadManager

class DownloadItemFragment : Fragment() {

    internal var item: CatalogueItem? = null
    /**
     * Makes the open-and-go-back step happen once; onStart resets it.
     */
    internal var completed = false
    internal lateinit var progressBar: ProgressBar
    internal lateinit var progressUpdateReceiver: BroadcastReceiver

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val cancelBtn = view.findViewById<TextView>(R.id.cancel_btn)
        val downloadingTxt = view.findViewById<TextView>(R.id.downloading_txt)
        progressBar = view.findViewById(R.id.progressBar)
        val appTheme = (activity as BaseActivity).agyliaApplication.appTheme
        val fontPrimaryColor = appTheme?.primaryColor

        downloadingTxt.setText(item!!.name)

        val progressDrawable = progressBar.progressDrawable
        // The !! throws if the theme or its primary colour is null. SRC_IN replaces the drawable's
        // colour with the theme colour while keeping its alpha.
        progressDrawable.setColorFilter(ColorParsing.ParseRGBA(fontPrimaryColor!!), PorterDuff.Mode.SRC_IN)


        // Cancel stops this item's download with the manager, then navigates back.
        cancelBtn.setOnClickListener {
            val downloadManager = (activity as BaseActivity).agyliaApplication.downloadManager
            downloadManager.stopDownload(item!!)
            (activity as BaseActivity).onBackPressed()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.downloading_content_layout, container, false)

        val args = arguments
        // The id was stored as a Serializable string by newInstance; args!! throws if the fragment
        // was created without arguments.
        val id = args!!.getSerializable(ITEM_KEY) as String


        val realmDB = (activity as BaseActivity).realmDB
        this.item = realmDB!!.getBaseCatalogueItemViaKey(id)

        return v
    }

    override fun onStart() {
        super.onStart()
        // A new receiver is registered each onStart and removed in onStop, so broadcasts sent
        // while the fragment is stopped are not seen.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                val id = intent.getStringExtra("id")
                // Matches ids ignoring case; broadcasts for other items, or with no id, are
                // ignored.
                if (id.equals(item!!.id!!, ignoreCase = true)) {
                    // A broadcast without a progress extra counts as 0.
                    val progress = intent.getIntExtra("progress", 0)
                    updateProgress(progress)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(DownloadManager.itemStatusIntentAction)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, filter)
        completed = false
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    fun updateProgress(percent: Int) {
        progressBar.progress = percent
        // Example: 99 only moves the bar. 100 calls setNeedsToOpen(true) and onBackPressed once; a
        // later 100 is ignored because completed is true.
        if (percent >= 100 && !completed) {
            (activity as BaseActivity).setNeedsToOpen(true)
            (activity as BaseActivity).onBackPressed()
            completed = true
        }
    }

    companion object {
        val ITEM_KEY = "catalogueItemId"

        /**
         * Passes the id through arguments so onCreateView can load the item.
         */
        fun newInstance(itemId: String): DownloadItemFragment {
            val fragment = DownloadItemFragment()
            val args = Bundle()
            args.putSerializable(ITEM_KEY, itemId)
            fragment.arguments = args
            return fragment
        }
    }

}
