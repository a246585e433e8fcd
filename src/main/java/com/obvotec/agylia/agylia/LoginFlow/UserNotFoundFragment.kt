/*
 * Shows a user-not-found error with an optional message. Back, try again and done all lead to
 * navigateOut. navigateOut returns to the sign-in dialog, removing the old one from the back
 * stack.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

/**
 * A simple [Fragment] subclass.
 */
class UserNotFoundFragment : Fragment() {

    internal lateinit var tryAgain: TextView
    internal lateinit var done: TextView
    internal lateinit var message: String
    internal lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments throw here. A missing key yields "" through the default.
        this.message = arguments?.getString("message", "")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.user_not_found_layout, container, false)

        done = view.findViewById(R.id.done_btn)
        tryAgain = view.findViewById(R.id.try_again_btn)
        text = view.findViewById(R.id.error_txt)
        // An empty message keeps the layout's text. The view is translated in both cases.
        if (message.length > 0) {
            text.text = message
        }
        (activity as BaseActivity).translateView(text)

        // Created enabled, so system back never reaches the default handling while this view
        // exists.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                navigateOut()
            }
        }
        // Bound to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        this.requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)



        tryAgain.setOnClickListener() {
            navigateOut()
        }

        done.setOnClickListener() {
            navigateOut()
        }

        return view
    }

    fun navigateOut() {
        // Inclusive popUpTo clears authLoginDialogFragment and everything above it before
        // navigating. The new sign-in dialog replaces the old one instead of stacking on it.
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.authLoginDialogFragment, true)
            .build()
        findNavController().navigate(R.id.action_userNotFoundFragment_to_authLoginDialogFragment4, null, navOptions)
    }
}
