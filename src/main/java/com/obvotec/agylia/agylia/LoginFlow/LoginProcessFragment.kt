package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

/**
 * The loginProcessFragment destination: shown while LoginController signs the user in. The
 * controller moves on from here (userNotFoundFragment2) or restarts the app.
 */
class LoginProcessFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.loading_fragment, container, false)
    }
}
