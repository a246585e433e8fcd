/*
 * Shows the outcome of a registration request passed in the RESULT argument and leads the user
 * back to the login dialog. onCreate reads the argument, and onViewCreated binds the views. The
 * okay button and the system back press both call navigateOut, so every exit takes the same route.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.R

class ResultRegisterFragment : Fragment(){

    internal lateinit var resultText: TextView
    internal lateinit var okayBtn: Button
    internal var result: String? = null
    internal var resultMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultMessage = arguments?.getString("RESULT")
        result = arguments?.getString("RESULT")
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.add_user_result_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resultText = view.findViewById(R.id.result_txt)
        okayBtn = view.findViewById(R.id.okay_btn)
        okayBtn.setOnClickListener{navigateOut()}
        // A missing RESULT argument leaves result null and this throws. An empty string keeps the
        // layout's own text, and any other value is shown as a failure message.
        if(result!!.isNotEmpty())
        {
            resultText.text = "Your registration request failed: \"<$result>\""
        }

        // This callback is only called while this fragment's view is at least started.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(
            true /* enabled by default */
        ) {
            override fun handleOnBackPressed() {
                navigateOut()
            }
        }
        // Tying the callback to viewLifecycleOwner removes it when this view is destroyed, so
        // later back presses are not sent here.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    fun navigateOut(){
        val fm = fragmentManager
        val ft =fm!!.beginTransaction()
        ft.remove(this)
        // Before navigating, entries above authLoginDialogFragment are popped while that entry
        // itself stays (inclusive false), so the registration screens do not remain on the back
        // stack.
        this.findNavController()
            .navigate(
                R.id.action_resultRegisterFragment_to_authLoginDialogFragment,
                null,
                NavOptions.Builder().setPopUpTo(R.id.authLoginDialogFragment, false)
                    .build()
            )
    }
}
