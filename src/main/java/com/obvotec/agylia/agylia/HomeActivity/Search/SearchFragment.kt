/*
 * Builds a search screen over the locally stored catalogue: while the query is empty it shows two
 * label lists, item types and category names, each headed by a label, and while text is entered it
 * shows up to 40 matching catalogue items instead. Each onStart rebuilds both label lists from the
 * database and runs the configured tiles through buildRow, so catalogue-sourced tiles add their
 * item ids to set, which every list adapter receives. Text changes run a delayed database query.
 * Clearing the text or closing the box empties the item list and restores the label lists; losing
 * focus restores only the label lists. The listeners read RecyclerView fields that onStart assigns
 * only after registering them, so they rely on no callback running before onStart returns.
 */
package com.obvotec.agylia.agylia.HomeActivity.Search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeItemRow
import com.obvotec.agylia.agylia.R
import io.realm.Case
import io.realm.RealmResults
import java.util.Collections

class SearchFragment : Fragment() {
    private var searchView: SearchView? = null
    /**
     * Item ids gathered by buildRow from catalogue-sourced tiles. Nothing here clears it, so ids
     * from earlier onStart calls remain; the LinkedHashSet drops repeats and keeps first-seen
     * order, and each adapter gets its own array from toTypedArray.
     */
    val set: MutableSet<String> = LinkedHashSet()
    internal lateinit var itemListAdaptor: ItemListAdaptor
    internal lateinit var categorieAdaptor: DefaultListAdaptor
    internal lateinit var typeAdaptor: DefaultListAdaptor
    /**
     * Both lists are recreated on every onStart: distinct friendly types sorted with the "Types"
     * label at index 0, and category names sorted with "Categories" at index 0.
     */
    internal var typesStrings: ArrayList<String> = ArrayList()
    internal var categoryStrings: ArrayList<String> = ArrayList()
    internal lateinit var itemSearchList: RecyclerView
    internal lateinit var typeListView: RecyclerView
    internal lateinit var categorielistview: RecyclerView
    var lastClickTime: Long = 0

    /**
     * Fills a row from one configured home item according to its source. "static" copies
     * defaultItems only for a signed-in user, and then defaultItems must not be null. "catalogue"
     * leaves the row without entries. Any other source yields a row holding only the title and
     * sort type. onStart calls this for each tile that matches a home item.
     */
    fun buildRow(homeItem: HomeItem): HomeItemRow {
        val application = (activity as BaseActivity).agyliaApplication
        val row = HomeItemRow()
        row.title = homeItem.title
        row.sortType = homeItem.sort
        when (homeItem.source) {
            "static" -> {
                if (application.userProfileService.isSignedIn()) {
                    for (entry in homeItem.defaultItems!!) {
                        row.entries.add(entry)
                    }
                }
            }

            "catalogue" -> {
                // Catalogue rows only contribute their item ids to the search set
                for (item in application.catalogueService.getFilteredItems(homeItem.filter, homeItem.params)) {
                    set.add(item.id)
                }
            }

            "dynamic" -> {
                // Here the literal "dynamic" goes first and the home item's filter second, whereas
                // the catalogue branch passes filter and params.
                for (item in application.catalogueService.getFilteredItems("dynamic", homeItem.filter)) {
                    row.entries.add(item.ToHomeItemEntry())
                }
            }
        }
        return row
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * Rebuilds the label lists, registers the search listeners, then binds the three
     * RecyclerViews. Recreating the lists here keeps repeated starts from stacking a second header
     * label.
     */
    override fun onStart() {
        super.onStart()
        typesStrings = ArrayList()
        categoryStrings = ArrayList()
        val db = (activity as BaseActivity).realmDB

        val application = (activity as BaseActivity).agyliaApplication
        val tiles = application.applicationConfig!!.tiles

        if (tiles != null) {
            for (tileSet in tiles) {
                for (tile in tileSet.tiles) {
                    // Tiles are matched to home items by title: the first item with an equal title
                    // is used, and a tile with no match is skipped. A null tile throws at the !!.
                    val homeItem = application.applicationConfig!!.items!!.find { it.title == tile!!.title }
                    if (homeItem != null) {
                        buildRow(homeItem)
                    }
                }
            }
        }

        val items = ArrayList<CatalogueItem>()
        // Every stored catalogue item, sorted by its "type" field.
        items.addAll(db!!.realm.where(CatalogueItem::class.java).findAll().sort("type"))
        for (item in items) {
            val friendlyType = item.friendlyType
            // The contains check keeps each friendly type once. Every item needs a non-null
            // friendlyType, because a null passes this check and then throws at the !!.
            if (!typesStrings.contains(friendlyType)) {
                typesStrings.add(friendlyType!!)
            }
        }

        Collections.sort(typesStrings)
        // Example: friendly types Video, Course, Video give [Course, Video] after the sort, then
        // [Types, Course, Video]. Inserting the label after sorting keeps it first.
        typesStrings.add(0, "Types")


        for (category in db.categories) {
            // A category with a null name throws at the !!.
            categoryStrings.add(category.name!!)
        }
        categoryStrings.sort()
        categoryStrings.add(0, "Categories")
        // The view exists by onStart, because onCreateView has already inflated it.
        searchView = view!!.findViewById(R.id.search_txt)

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                Log.i("onQueryTextChange", newText)
                if (newText.isNotEmpty()) {
                    // Each keystroke posts its own 100 ms task. A task whose text is no longer the
                    // query, or that runs after the fragment has left its activity, does nothing.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if (searchView!!.query.toString() != newText) return@postDelayed
                        val rdb = (activity as? BaseActivity ?: return@postDelayed).realmDB
                        // Case-insensitive substring match on "xAll", capped at 40 items. With no
                        // match the item list shows the no-results text.
                        val results = rdb!!.realm.where(CatalogueItem::class.java).contains("xAll", newText, Case.INSENSITIVE).limit(40).findAll()

                        if (results.size > 0) {
                            populateResults(results, results.size)
                        } else {
                            itemSearchList.adapter = NoItemListAdaptor(activity as BaseActivity)
                        }
                    }, 100)
                } else {
                    // Empty text: show an empty item list and put the full type and category lists
                    // back.
                    val items = ArrayList<CatalogueItem>()
                    itemListAdaptor = ItemListAdaptor(items, context as BaseActivity, SearchType.TYPE)
                    itemSearchList.adapter = itemListAdaptor
                    itemListAdaptor.notifyDataSetChanged()

                    categorieAdaptor = DefaultListAdaptor(categoryStrings, set.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
                    typeAdaptor = DefaultListAdaptor(typesStrings, set.toTypedArray(), activity as BaseActivity, SearchType.TYPE)
                    typeListView.adapter = typeAdaptor
                    categorielistview.adapter = categorieAdaptor
                }

                // Returning true marks the text change as handled by this listener.
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets the SearchView run its own submit handling.
                return false
            }
        })


        // Same reset as an emptied query. Returning false lets the SearchView go on with its own
        // close handling.
        searchView!!.setOnCloseListener {
            val items = ArrayList<CatalogueItem>()
            itemListAdaptor = ItemListAdaptor(items, context!!, SearchType.TYPE)
            itemSearchList.adapter = itemListAdaptor
            itemListAdaptor.notifyDataSetChanged()

            categorieAdaptor = DefaultListAdaptor(categoryStrings, set.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
            typeAdaptor = DefaultListAdaptor(typesStrings, set.toTypedArray(), activity as BaseActivity, SearchType.TYPE)
            typeListView.adapter = typeAdaptor
            categorielistview.adapter = categorieAdaptor
            false
        }


        // Losing focus restores only the type and category lists; the item list keeps any results
        // it holds, so after a search the label lists and the results can show together.
        searchView!!.setOnFocusChangeListener { view, hasFocus ->

            if (!hasFocus) {
                categorieAdaptor = DefaultListAdaptor(categoryStrings, set.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
                typeAdaptor = DefaultListAdaptor(typesStrings, set.toTypedArray(), activity as BaseActivity, SearchType.TYPE)
                typeListView.adapter = typeAdaptor
                categorielistview.adapter = categorieAdaptor
            }
        }
        val itemLLM = LinearLayoutManager(context)
        val categoryLLM = LinearLayoutManager(context)
        val typeLLM = LinearLayoutManager(context)

        itemSearchList = view!!.findViewById(R.id.item_search_list)
        // Nested scrolling is switched off on all three lists.
        itemSearchList.isNestedScrollingEnabled = false
        typeListView = view!!.findViewById(R.id.type_search_list)
        typeListView.isNestedScrollingEnabled = false
        categorielistview = view!!.findViewById(R.id.categorie_search_list)
        categorielistview.isNestedScrollingEnabled = false
        itemSearchList.layoutManager = itemLLM
        categorielistview.layoutManager = categoryLLM
        typeListView.layoutManager = typeLLM

        // Initial binding. The same pair of adapters is built again in each reset path, each time
        // over a fresh array from set.
        typeAdaptor = DefaultListAdaptor(typesStrings, set.toTypedArray(), activity as BaseActivity, SearchType.TYPE)
        categorieAdaptor = DefaultListAdaptor(categoryStrings, set.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
        typeListView.adapter = typeAdaptor
        categorielistview.adapter = categorieAdaptor
        typeAdaptor.notifyDataSetChanged()
        categorieAdaptor.notifyDataSetChanged()
        searchView!!.setOnClickListener {
             // Tapping anywhere on the widget expands it, not only its search icon.
             searchView!!.onActionViewExpanded()
        }

        val titleView = view!!.findViewById<TextView>(R.id.title)
        // The layout's own title text is the key passed to translateString, and its result
        // replaces that text.
        titleView.text = (activity as BaseActivity).translateString(titleView.text.toString())

    }

    /**
     * Shows search hits. The type and category lists get adapters over new empty lists, so only
     * the item list has content. The item adapter gets a plain ArrayList filled from the Realm
     * results.
     */
    private fun populateResults(results: RealmResults<CatalogueItem>, length: Int) {
        val items = ArrayList<CatalogueItem>()
        items.addAll(results)

        categorieAdaptor = DefaultListAdaptor(ArrayList<String>(), set.toTypedArray(), activity as BaseActivity, SearchType.CATEGORY)
        typeAdaptor = DefaultListAdaptor(java.util.ArrayList<String>(), set.toTypedArray(), activity as BaseActivity, SearchType.TYPE)
        typeListView.adapter = typeAdaptor
        categorielistview.adapter = categorieAdaptor
        itemListAdaptor = ItemListAdaptor(items, context as BaseActivity, SearchType.TYPE)
        itemSearchList.adapter = itemListAdaptor
    }


    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle; nothing in this class reads from
         * it.
         */
        fun newInstance(): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
