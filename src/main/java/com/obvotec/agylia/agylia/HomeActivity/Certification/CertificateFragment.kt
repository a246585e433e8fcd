/*
 * Shows the learner's certificates as a vertical list with dividers, backed by a
 * CertificateViewModel scoped to this fragment. onViewCreated builds the adapter and observes the
 * view model's certificates so each new result goes into it. It then wires the done button to go
 * back and sets up the RecyclerView. refresh() is called last, so the request starts only once the
 * list is ready to show its answer.
 */
package com.obvotec.agylia.agylia.HomeActivity.Certification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.example.databinding.adapter.CertificateDataAdapter

class CertificateFragment : Fragment() {
    private val viewModel: CertificateViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.certificte_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = CertificateDataAdapter()
        // The host activity must be a BaseActivity, or this cast throws.
        adapter.addContext(activity as BaseActivity)

        // Tied to viewLifecycleOwner, so the observer is dropped when this view is destroyed and a
        // recreated view does not stack a second one.
        viewModel.certificates.observe(viewLifecycleOwner, { item ->
            adapter.setCertificates(viewModel.certificates.value?.certificates!!)
        })

        // Return to the previous screen
        this.view?.findViewById<TextView>(R.id.certs_done_btn)!!.setOnClickListener {
            this.activity?.onBackPressed()
        }
        
        val recyclerView = view.findViewById<RecyclerView>(R.id.certs_list)
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(
                DividerItemDecoration(
                    context!!,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
        viewModel.refresh()
    }
}
