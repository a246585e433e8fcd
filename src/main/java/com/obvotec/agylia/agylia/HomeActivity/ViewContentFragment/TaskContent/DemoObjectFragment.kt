/*
 * Shows one number in a text view, read from the "object" argument.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.R

internal class DemoObjectFragment : Fragment() {
    private val ARG_OBJECT = "object"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_collection_object, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Get the arguments from the arguments bundle
        val args: Bundle? =
            getArguments()?.takeIf { it.containsKey(ARG_OBJECT) }

        args?.apply {
            val textView: TextView = view.findViewById(R.id.value)
            // getInt gives an Int, shown as its decimal text, so an argument of 3 shows "3".
            textView.setText(getInt(ARG_OBJECT).toString())
        }
    }
}
