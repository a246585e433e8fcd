/*
 * Inflates a fixed splash layout and keeps no state; newInstance passes no arguments, so nothing
 * needs restoring when the system recreates it.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

/**
 * The splash screen shown while StartupActivity waits for the connectivity broadcast.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.splash_fragment_layout, container, false)
    }

    companion object {
        fun newInstance(): SplashFragment {
            return SplashFragment()
        }
    }
}
