package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

/**
 * The first argument of newInstance is stored under this key and read back into param1.
 */
private const val ARG_PARAM1 = "param1"
/**
 * The second argument of newInstance is stored under "state" and read back into state.
 */
private const val ARG_PARAM2 = "state"

class AddApprovalCommentFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private var saveBtn: TextView? = null
    private var state: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 =  it.getString(ARG_PARAM1)
            state = it.getString(ARG_PARAM2)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_approval_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // saveBtn must be set before the watcher is attached, because the watcher dereferences it
        // on every text change.
        saveBtn = view.findViewById(R.id.save_btn)
        val editText = view.findViewById<TextView>(R.id.comment_txt)
        editText.addTextChangedListener(mTextWatcher)
    }
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AddApprovalCommentFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
    // Enables the save button only while the comment text is not empty.
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // The enabled flag and the text colour change together. Empty text disables the button and
        // greys it, and any text enables it in the primary colour.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isNotEmpty()) {
                saveBtn!!.isEnabled = true
                saveBtn!!.setTextColor(context!!.resources.getColor(R.color.colorPrimary))
            }
            else {
                saveBtn!!.isEnabled = false
                saveBtn!!.setTextColor(context!!.resources.getColor(R.color.materialGrey500))
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }
}
