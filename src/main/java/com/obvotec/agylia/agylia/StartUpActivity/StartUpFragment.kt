/*
 * Inflates the startup layout and hands out its progress bar for a caller to update; the fragment
 * holds no state of its own.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

/**
 * The loading screen: StartupController moves its progress bar as each startup step arrives.
 */
class StartUpFragment : Fragment() {

    /**
     * Looks the bar up on each call; it is null before onCreateView runs or after the view is
     * destroyed, so callers must check.
     */
    fun getProgress(): ProgressBar? {
        return view?.findViewById(R.id.startup_progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.startup_fragment_layout, container, false)
    }

    companion object {
        fun newInstance(): StartUpFragment {
            return StartUpFragment()
        }
    }
}
