/*
 * Shows one video in a fullscreen layout and starts it playing as soon as the view is built.
 * newInstance stores the path in the arguments bundle, and onCreateView reads it back, hands it to
 * the VideoView as a URI and calls start. The fragment therefore has to be made through
 * newInstance.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

/**
 * A simple [Fragment] subclass that plays a video full screen.
 * Use the [FullScreenVideoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FullScreenVideoFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fullscreen_videoview, container, false)

        val videoView = view.findViewById(R.id.player_view) as VideoView

        // Needs the arguments set by newInstance, since arguments!! throws without them; the value
        // stored there by putString is a String, so the cast holds.
        val path = arguments!!.getSerializable(VIDEOPATH)  as String

        videoView.setVideoURI(Uri.parse(path))

        videoView.start()

        return view
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Callback for interaction events from this fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * newInstance and onCreateView must both use this key, or the path lookup fails.
         */
        private val VIDEOPATH = "videopath"

        fun newInstance(videoPath: String): FullScreenVideoFragment {
            val fragment = FullScreenVideoFragment()
            val args = Bundle()
            args.putString(VIDEOPATH, videoPath)
            fragment.arguments = args
            return fragment
        }
    }
}// Required empty public constructor
