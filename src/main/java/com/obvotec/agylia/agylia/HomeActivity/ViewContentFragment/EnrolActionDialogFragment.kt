/*
 * Asks the user to confirm an enrolment action on a session and reports a confirmed choice to the
 * fragment set as its target. The caller puts the session id, the action and, optionally, the
 * message and button texts in the arguments. onAttach binds the listener before onCreateDialog
 * builds the buttons, and only the positive button calls back.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obvotec.agylia.agylia.R

class EnrolActionDialogFragment : DialogFragment() {
    private lateinit var listener: EnrolActionDialogListener

    companion object {

        const val sessionIdKey: String = "sessionId"
        const val actionKey: String = "actionKey"
        const val messageKey: String = "message"
        const val positiveActionKey: String = "positiveAction"
        const val negativeActionKey: String = " negativeAction"

    }

    interface EnrolActionDialogListener {
        fun onPerformEnrolAction(sessionId: String, action: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The listener is the target fragment, not the host activity, so the caller must set a
            // target that implements the interface before showing the dialog.
            listener = targetFragment as EnrolActionDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement EnrolActionDialogListener")
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Each text falls back to a string resource when its key is absent from the arguments.
            // The positive tap needs both the session id and the action keys set, or it throws.
            builder.setMessage(arguments?.getString(messageKey, context?.getString(R.string.enrol_message)))
                    .setPositiveButton(arguments?.getString(positiveActionKey, context?.getString(R.string.enrol)), { _, _ ->
                        listener.onPerformEnrolAction(arguments?.getString(sessionIdKey)!!,arguments?.getString(actionKey)!!) })
                    .setNegativeButton(arguments?.getString(negativeActionKey, context?.getString(R.string.cancel_txt)),
                            { _, _ -> /* cancel*/ })

            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

}
