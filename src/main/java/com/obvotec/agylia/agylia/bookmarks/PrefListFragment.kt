/*
 * Lists the catalogue items saved under one preference key and opens an item when its row is
 * tapped. onCreateView stores the hosting HomeActivity's preferences controller in a file-level
 * variable, which onViewCreated relies on afterwards. onViewCreated takes the key from the "pref"
 * argument and gathers the ids of non-deleted entries stored under it. It then loads the matching
 * CatalogueItem records from the activity's Realm database and gives them to PrefListAdaptor. The
 * key and controller are file-level, so every instance of this fragment shares them.
 */
package com.obvotec.agylia.agylia.bookmarks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.IRecyclerViewClickListener

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

var bookmarksListAdaptor: PrefListAdaptor? = null
private lateinit var preferencesController: PreferencesController

/**
 * Keeps the last key read; a fragment created without arguments reuses the previous value, or the
 * empty string if none was set.
 */
var prefsNeeded: String = ""
/**
 * A simple [Fragment] subclass.
 */
class PrefListFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val homeActivity = activity as HomeActivity
        // Must run before onViewCreated reads preferences, which the fragment lifecycle ensures;
        // this throws if the activity has no controller.
        preferencesController = homeActivity.preferencesController!!

        val rootView = inflater.inflate(R.layout.fragment_bookmarks_layout, container, false)


        return rootView


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null) {
            val bundle: Bundle = arguments!!
            // The template turns a missing "pref" entry into the text "null".
            prefsNeeded = "${bundle.get("pref")}"
            val tv : TextView = view.findViewById(R.id.textView)
            tv.setText(prefsNeeded.capitalize())

        }

        val prefs = preferencesController.getFromLocalPrefs(prefsNeeded)
        val itemIds = ArrayList<String>()
        var i = 0
        val prefCount = prefs!!.size

        // The size check is needed because do-while runs its body at least once, and on an empty
        // list prefs[0] would throw.
        if (prefs.size > 0) {
            do {
                // prefs[i++] reads entry i and then increments, so prefs[i - 1] on the next line
                // refers to the same entry.
                if (!prefs[i++].isDeleted)
                    itemIds.add(prefs[i -1].item)
            } while (i < prefCount)
        }

        val realmDB = (activity as BaseActivity).realmDB!!

        val bookmarks = ArrayList<CatalogueItem>()
        // The query keeps only items whose id is among the collected ids, sorted by type, and
        // copies them into a plain list.
        bookmarks.addAll(
            realmDB.realm
                .where(CatalogueItem::class.java)
                .`in`("id", itemIds.toTypedArray()).findAll().sort("type")
        )

        val options = bookmarks.toArray()

        val context = getContext()

        val listener : IRecyclerViewClickListener = object : IRecyclerViewClickListener{
            override fun onClick(view: View, position: Int) {
                // Open the tapped item
                val item = bookmarks.get(position)
                (activity as HomeActivity?)!!.controller.viewContent(item,true)
            }
        }


        val bookmarksList = PrefListAdaptor(
            context!!, bookmarks,
            this, listener
        )
        val rootView : View? = getView()
        val back = rootView?.findViewById<View?>(R.id.certs_done_btn)
        (back as TextView).setOnClickListener {
            activity?.onBackPressed()
        }

        val bookmarksRecyclerView = view.findViewById<RecyclerView>(R.id.bookmarks_list)

        bookmarksRecyclerView.layoutManager = LinearLayoutManager(activity)

        bookmarksRecyclerView.setHasFixedSize(true)
        bookmarksRecyclerView.adapter = bookmarksList
        // A vertical divider is drawn between rows.
        bookmarksRecyclerView.addItemDecoration(DividerItemDecoration(getContext()!!, DividerItemDecoration.VERTICAL))

    }

    fun tapItem(item : HomeItemEntry){
        (activity as HomeActivity).showActionBar(false)
        (activity as HomeActivity).controller.performAction(item.action)
    }
}
