/*
 * Extends the platform MediaController with an extra image button at the right of its controls.
 * When the controller is anchored, it adds the button and picks the button's icon from the hosting
 * Activity's "fullScreenInd" intent extra. Clicks on the button go to startFullScreen. The video
 * view and path given to the constructor are kept on the instance.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.VideoView
import com.obvotec.agylia.agylia.R

class FullScreenMediaController(context: Context, internal var videoView: VideoView, internal var videoPath: String) : MediaController(context) {
    internal var context: Context? = null
    private var fullScreen: ImageButton? = null
    private var isFullScreen: String? = null
    /**
     * Each call adds another button, so anchoring the controller twice shows two buttons.
     */
    override fun setAnchorView(view: View) {
        super.setAnchorView(view)

        fullScreen = ImageButton(super.getContext())
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.RIGHT
        // This margin is in pixels, not density-independent units.
        lp.rightMargin = 80
        addView(fullScreen, lp)
        // Casts the context to Activity, so the controller must be created with an Activity
        // context or this throws ClassCastException.
        isFullScreen = (getContext() as Activity).getIntent().getStringExtra("fullScreenInd");

        // Only the exact value "y" picks the exit icon; null or any other value shows the enter
        // icon.
        if ("y" == isFullScreen) {
            fullScreen!!.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            fullScreen!!.setImageResource(R.drawable.ic_fullscreen);
        }
        fullScreen!!.setOnClickListener { startFullScreen() }
    }

   internal fun startFullScreen(){

    }
}
