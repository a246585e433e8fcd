/*
 * Hosts the login screens inside its fragment_container, choosing at start between the form-based
 * LoginDialogFragment and Auth0Fragment from the application's ssoConnection string. A connection
 * containing "!" lets the user flip between the two with flipButton. One containing "!direct"
 * starts on the form, any other non-empty connection starts on Auth0, and a null or empty one
 * starts on the form. The HIDE argument hides the done button and swallows back presses.
 * ssoConnection is read in onCreateView, so onViewCreated and supportsSSOToggle rely on that
 * order.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

class AuthLoginDialogFragment : Fragment() {

   private var flipButton: View? = null
   private var holder: FrameLayout? = null
   private var doneButton: View? = null
   /**
    * When set before the view is created, onViewCreated asks the HomeActivity's loginController to
    * show the register dialog instead of loading either login screen.
    */
   var showRegisterAfterCreation = false

   var hideButton = false

   private var ssoConnection : String? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.auth_container_fragment, container, false)

        hideButton = false
        if(arguments != null){
            // The HIDE argument is read as a Boolean, and without arguments the flag stays false.
            hideButton = arguments?.getSerializable("HIDE") as Boolean
        }

        doneButton = view.findViewById(R.id.done_btn)

        // The empty callback is tied to this fragment's lifecycle, so back presses do nothing
        // while it is alive.
        if(hideButton){
            // Completely disable onback pressed
            requireActivity().onBackPressedDispatcher.addCallback(this)
            {

            }
        }


        if(hideButton) {
            doneButton?.visibility = View.INVISIBLE
        }


        holder = view.findViewById(R.id.fragment_container)

        doneButton!!.setOnClickListener {
            activity!!.onBackPressed()
        }


        flipButton = view.findViewById(R.id.flip_btn)
        flipButton!!.setOnClickListener {


            // With two child back stack entries one is popped; otherwise the activity's second
            // fragment decides which screen replaces the container.
            if (childFragmentManager.getBackStackEntryCount() == 2){
                // Pop to This Fragment
                childFragmentManager.popBackStackImmediate()
            } else {
                if(activity?.supportFragmentManager?.fragments?.get(1) is LoginDialogFragment)
                {
                    changeFragment(Auth0Fragment(), "auth0")
                }else{
                    changeFragment(LoginDialogFragment(), "form")
                }
            }
        }

        // Get SSO Connection here so we know if we need to enable show on SSO
        ssoConnection  = (activity as BaseActivity).agyliaApplication.applicationScope!!.ssoConnection
        // Example: "corp!direct" contains "!", so the flip button stays visible, while "corp"
        // hides it.
        if(!supportsSSOToggle()){
            flipButton!!.visibility = View.INVISIBLE
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if(showRegisterAfterCreation){
            // Open Register fragment in register box
            (context as HomeActivity).loginController.showRegisterDialog()

        }else if(ssoConnection != null && ssoConnection != "") {
            if(supportsSSOToggle()) {
                if(ssoConnection!!.contains("!direct")){
                    changeFragment(LoginDialogFragment(), "form")
                }else{
                    changeFragment(Auth0Fragment(), "auth0")
                }

            }else{
                changeFragment(Auth0Fragment(), "auth0")
            }
        } else {
            changeFragment(LoginDialogFragment(), "form")
        }

    }




    /**
     * Replaces whatever is in fragment_container through the activity's fragment manager, without
     * adding to the back stack; when no activity is attached nothing happens.
     */
    fun changeFragment(fragment : Fragment, tag: String) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        if(transaction != null) {
            transaction.replace(R.id.fragment_container, fragment)
        }

        transaction?.commit()
    }

    /**
     * Needs onCreateView to have run first, since flipButton is only assigned there.
     */
    fun toggleAuthButton(visible : Boolean){

        if(visible){
            flipButton!!.visibility = View.VISIBLE
        }else{
            flipButton!!.visibility = View.INVISIBLE
        }
    }

    private fun supportsSSOToggle() : Boolean{
        return ssoConnection?.contains("!") ?: false
    }

    fun navigateOut() {
        val manager = fragmentManager!!
        manager.beginTransaction().remove(this).commit()
    }
}
