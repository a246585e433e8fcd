/*
 * A fullscreen, title-less dialog tied to a VideoLandingFragment: on back, when the fragment's
 * mExoPlayerFullscreen is true, it first calls closeFullscreenDialog, then runs the default back
 * handling.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.Dialog
import androidx.fragment.app.FragmentActivity

class FullscreenDialog(private val fragment: VideoLandingFragment, context: FragmentActivity?) : Dialog(context!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    override fun onBackPressed() {
        if (fragment.mExoPlayerFullscreen) fragment.closeFullscreenDialog()
        super.onBackPressed()
    }
}
