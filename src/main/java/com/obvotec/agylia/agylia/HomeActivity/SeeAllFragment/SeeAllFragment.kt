/*
 * Shows a full list of home entries chosen by the searchType argument: one home row from the
 * activity's HomeViewModel, sorted by that row's sort keys, catalogue items in a named category,
 * or items of one friendly type. onCreate reads the arguments, and onViewCreated builds the title
 * and the list and hands the list to SeeAllItemsAdaptor, whose clicks come back through tapItem.
 * The host must be a HomeActivity, and a BaseActivity for realmDB, or the casts throw.
 */
package com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewModel
import com.obvotec.agylia.agylia.R

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * A simple [Fragment] subclass.
 */
class SeeAllFragment : Fragment() {


    /**
     * Holds a category name, a friendly type or a decimal row index, depending on searchType; it
     * stays null when no arguments were given.
     */
    private var searchTerm: String? = null
    /**
     * Bundle.getInt returns 0 for a missing key, so absent arguments select TYPESEARCH.
     */
    private var searchType : Int = 0
    private var searchSet : Array<String>? = null

    private var mListener: OnFragmentInteractionListener? = null

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of that activity that asks
     * for HomeViewModel shares this instance.
     */
    private var viewModel : HomeViewModel? = null


    /**
     * Orders entries oldest first by modified time. sortLists reverses the result afterwards when
     * order is "false".
     */
    var modifiedComparable: Comparator<HomeItemEntry> = Comparator { entry: HomeItemEntry, other: HomeItemEntry ->
        entry.modifiedDate.getTime().compareTo(other.modifiedDate.getTime())
    }


    var priorityComparable: Comparator<HomeItemEntry> = Comparator { entry: HomeItemEntry, other: HomeItemEntry ->
        entry.priorityOrder.compareTo(other.priorityOrder)
    }


    companion object {

        val ITEMS_ARG = "query"
        val ISSEARCH_ARG = "searchType"
        val SEARCH_SET = "searchSet"
        val TYPESEARCH = 0
        val CATEGORYSEARCH = 1
        val HOME_ROW_VIEW = 2

        /**
         * For HOME_ROW_VIEW the term must be a row index as a decimal string such as "2", since
         * onViewCreated parses it with Integer.valueOf.
         */
        fun newInstance(itemsToFind: String, searchType : Int ) : SeeAllFragment {
            val fragment = SeeAllFragment()
            val args = Bundle()
            args.putString(ITEMS_ARG, itemsToFind)
            args.putInt(ISSEARCH_ARG, searchType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            searchTerm = it.getString(ITEMS_ARG)
            searchType = it.getInt(ISSEARCH_ARG)
            searchSet = it.getStringArray(SEARCH_SET)
        }

        viewModel = ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_see_all, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val recyclerView = view.findViewById<RecyclerView>(R.id.see_all_items)
        val title = view.findViewById<TranslatedTextView>(R.id.title)

        val realmDB = (activity as BaseActivity).realmDB

        var finalTitle = searchTerm
        val list = ArrayList<HomeItemEntry>()

        when(searchType) {

            HOME_ROW_VIEW -> {

                val rows = viewModel!!.buildRows()

                // for row views the search term holds the row index
                val rowIndex = Integer.valueOf(searchTerm!!)
                // Integer.valueOf throws on a non-numeric term, and rows[rowIndex] throws when the
                // index is outside the rows buildRows returned.
                val selectedRow = rows[rowIndex]

                finalTitle = selectedRow.title

                // Each sort key runs a stable Collections.sort over the same entries, so the last
                // key sets the main order and earlier keys only break its ties. With keys priority
                // then modified, entries end up by modified time, and equal times keep priority
                // order. A reversal after a key also flips those ties.
                if(selectedRow.sortType.isNotEmpty()) {

                    var i = 0
                    var sortCount = selectedRow.sortType.size

                    if(sortCount > 0){

                        do {
                            val sortType = selectedRow.sortType[i++]
                            val key = sortType?.key
                            val order = selectedRow.sortType[i - 1]?.ascending

                            var j = 0
                            var entryCount = selectedRow.entries.size

                            if (entryCount > 0) {
                                do {
                                    Log.v("SORT", selectedRow.entries[j++].title)
                                } while (j < entryCount)
                            }

                            // A null key throws inside sortLists. An unknown key sorts nothing, but
                            // ascending "false" still reverses the list.
                            sortLists(selectedRow.entries, key, order.toString())

                        } while ( i < sortCount)

                    }
                }

                // The row's own entries list was sorted in place above and keeps that order after
                // this copy.
                list.addAll(selectedRow.entries)
            }

            CATEGORYSEARCH -> {
                // Several categories may share the name, and each match is scanned below.
                val matchingCategories = realmDB!!.realm.where(Category::class.java)
                    .equalTo("name", searchTerm)
                    .findAll()

                val itemsByName = realmDB.realm.where(CatalogueItem::class.java)
                    .findAll()
                    .sort("name")
                // Sorting the name-ordered items stably by priorityOrder and then reversing puts
                // the highest priorityOrder first and leaves equal priorities in reverse name
                // order, e.g. A(5), B(5), C(1) becomes B, A, C.
                val itemsByPriority = itemsByName.sortedWith(compareBy{it.priorityOrder}).reversed()

                val categories = ArrayList<Category>()
                val items = ArrayList<CatalogueItem>()

                categories.addAll(matchingCategories)
                items.addAll(itemsByPriority)

                var i = 0
                val lastIndex = categories.size-1

                if (lastIndex >= 0) {
                    // Items are added category by category, so an item in two matching categories
                    // appears once for each.
                    do {

                        val categoryIndex = i++
                        for (item in items) {
                            if (item.categories.contains(categories[categoryIndex].id)) {
                                list.add(item.ToHomeItemEntry())
                            }
                        }

                    } while(i <= lastIndex)
                }
            }

            TYPESEARCH -> {
                val items = realmDB!!.realm.where(CatalogueItem::class.java)
                    .equalTo("friendlyType", searchTerm)
                    .findAll()
                    .sort("name")

                    for(item in items){
                        list.add(item.ToHomeItemEntry())
                    }
            }
        }

        // Row views get the row's title, and the search branches get the raw search term; the text
        // is set before translate() is called.
        title.setText(finalTitle)
        title.translate()


        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val adaptor = SeeAllItemsAdaptor(this, list)

        recyclerView.adapter = adaptor
        recyclerView.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
    }




    /**
     * Hides the action bar that onStart showed before the controller performs the entry's action.
     */
    fun tapItem(item: HomeItemEntry){
        (activity as HomeActivity).showActionBar(false)
        (activity as HomeActivity).controller.performAction(item.action)
    }




    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }



    /**
     * Shows the action bar with an up arrow while this list is visible; onStop hides it again.
     */
    override fun onStart(){
        super.onStart()
        (activity as HomeActivity).showActionBar(true)
        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        (activity as HomeActivity).showActionBar(false)

    }


    /**
     * The list is reversed whenever order is "false", even if sortBy matched no comparator.
     */
    fun sortLists(entry: ArrayList<HomeItemEntry>, sortBy: String?, order : String){
        if (sortBy!! == "modified")
        {
            Collections.sort(entry, modifiedComparable)
        }
        else if (sortBy=="priority"){
            Collections.sort(entry, priorityComparable)
        }
        else if (sortBy=="created"){
            Collections.sort(entry, compareBy { it.createdDate })
        }
        // The caller passes ascending.toString(), so a null flag arrives as "null" and, like
        // "true", keeps ascending order.
        if(order == "false"){
            entry.reverse()
        }
    }

}
