/*
 * Hosts a list of string choices from the "VALUES" argument array in a RecyclerView backed by a
 * MultiSelectAdaptor. The adaptor is lateinit and is not assigned here, so it must be set before
 * onViewCreated runs whenever values is present. Otherwise reading it throws
 * UninitializedPropertyAccessException.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.R

class MultiSelectDialogFragment : Fragment() {
    var values: Array<String>? = null
    lateinit var adaptor: MultiSelectAdaptor
    var valuesList: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Stays null when the bundle has no "VALUES" entry.
            values = arguments?.getStringArray("VALUES")

        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_multi_select_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        valuesList = view.findViewById<View>(R.id.values_list) as RecyclerView
        // Without values the list gets no adapter and no layout manager, so it shows nothing.
        if (values != null) {
            valuesList!!.adapter = adaptor
            val layoutManager = LinearLayoutManager(context)
            valuesList!!.layoutManager = layoutManager
        }
    }

}
