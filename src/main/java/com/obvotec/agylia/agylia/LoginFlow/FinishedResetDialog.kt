/*
 * Shows a confirmation screen after a password reset, reusing the user-not-found layout with the
 * finished-reset message and the retry button hidden. The done button and the system back button
 * both go through navigateOut, which returns to the login dialog.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing

class FinishedResetDialog : Fragment() {

    internal lateinit var done: TranslatedTextView
    internal lateinit var tryAgain: TranslatedTextView
    internal lateinit var errorText: TranslatedTextView
    internal lateinit var loginController: LoginController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.user_not_found_layout, container, false)
        loginController = (getActivity() as HomeActivity).loginController

        done = view.findViewById(R.id.done_btn)
        val theme = (getActivity() as HomeActivity).agyliaApplication.appTheme
        // The button takes the app theme's primary colour, and a missing theme or colour throws.
        done.setTextColor(ColorParsing.ParseRGBA(theme?.primaryColor!!))
        errorText = view.findViewById(R.id.error_txt)
        errorText.text = getString(R.string.finished_reset_txt)
        errorText.translate()
        tryAgain = view.findViewById(R.id.try_again_btn)
        // INVISIBLE keeps the button's space in the layout, so the done button stays where it is.
        tryAgain.setVisibility(View.INVISIBLE)
        tryAgain.translate()
        done.setOnClickListener { navigateOut() }
        done.translate()

        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() { // Handle the back button event
                navigateOut()
            }
        }
        // Tied to the view lifecycle, so the callback is removed when this view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback)

        return view
    }

    fun navigateOut() {
        val bundle = Bundle()
        bundle.putSerializable("HIDE", false)
        // Popping up to authLoginDialogFragment inclusively removes the old login dialog and
        // everything above it, so back cannot return here. HIDE=false goes to the new login
        // dialog.
        findNavController().navigate(R.id.action_finishedResetDialog_to_authLoginDialogFragment, bundle, NavOptions.Builder().setPopUpTo(R.id.authLoginDialogFragment, true).build())
    }
}
