/*
 * Shows an audio catalogue item on top of the video landing screen. It inflates the shared media
 * layout and looks up the catalogue item whose key came in the fragment arguments. It then builds
 * the inherited player notification manager, resume position, attachment sheet and preferences
 * from that item. The item lookup must come first, because both the notification adapter and the
 * play time read it.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView

import io.realm.RealmResults

class AudioLandingFragment: VideoLandingFragment() {
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    private var downloadBar: ProgressBar? = null
    private var downloadIcon: ImageView? = null
    private var handler: Handler? = null
    internal var imageView: ImageView? = null
    private var myView: View? = null
    private var path: String? = null
    private var playerView: PlayerView? = null
    private var runnable: Runnable? = null
    private var status: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host activity must be a BaseActivity here and a HomeActivity further down, or the
        // cast throws; a null database fails at the !! below.
        val realmDB: RealmDB? = (activity as BaseActivity).realmDB
        val view = inflater.inflate(R.layout.media_content_fragment, container, false)
        // The id must be in the arguments as a String; missing arguments or a missing key throw
        // instead of showing an empty screen.
        val catalogueItemId = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        item = realmDB!!.getBaseCatalogueItemViaKey(catalogueItemId)

        val context = activity!!

        // Uses notification id 1 on the application's ExoPlayer channel, with a description
        // adapter built from the item just loaded.
        playerNotificationManager = PlayerNotificationManager.Builder(context, 1, AgyliaApplication.EXOPLAYER_NOTIFICATION_CHANNEL).setMediaDescriptionAdapter(
            MediaDescriptionAdapter(
             item!!
            )).build()
        // A null play time throws through the !!.
        currentTime = item?.getPlayTime(activity!!)!!

        attachmentBottomSheet = AttachmentBottomSheet()

        preferencesController = (activity as HomeActivity).preferencesController!!

        return view
    }

    companion object {
        private val fragment: AudioLandingFragment? = null
        private const val TAG = "AudioLandingFragment"
        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"
    }
}
