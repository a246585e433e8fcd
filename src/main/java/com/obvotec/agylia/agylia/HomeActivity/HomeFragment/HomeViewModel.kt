/*
 * Builds the home screen's rows and tile contents from the application config and the catalogue
 * service, and publishes the rows through LiveData. Each config item becomes a HomeItemRow whose
 * entries depend on its source: static defaults shown only when signed in, or filtered catalogue
 * items. updateRows rebuilds every row and posts the list for main-thread observers. getTiles
 * picks the tile set for the current sign-in state, and getItemsForTile turns a tile's action URI
 * into entries.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry

class HomeViewModel(application: Application) : AndroidViewModel(application) {


    val rows: MutableLiveData<List<HomeItemRow>> = MutableLiveData()

    /**
     * Returns the same object as rows, typed as read-only LiveData.
     */
    fun getRows() : LiveData<List<HomeItemRow>> {
        return rows
    }


    fun buildRows(): List<HomeItemRow>
    {
        val app = getApplication<AgyliaApplication>()
        // Throws if the config or its item list has not been loaded.
        val packages = app.getApplicationConfig()!!.items!!

        // One row per config item, in config order.
        return packages.map { homeItem -> buildRow(homeItem) }
    }

    fun buildRowForPlaylistName(name: String): HomeItemRow?
    {
        val app = getApplication<AgyliaApplication>()
        Log.d("ITEMS", name)
        val packages = app.getApplicationConfig()!!.items!!

        // Matches the first item whose title equals name exactly; null when none does.
        return packages.find { homeItem ->  homeItem.title == name }?.let { buildRow(it) }
    }


    fun buildRow(homeItem: HomeItem): HomeItemRow
    {
        val app = getApplication<AgyliaApplication>()

        var row = HomeItemRow()

        row.title = homeItem.title
        // Only recorded here; entries stay in fetch order until doSort is called, as
        // getItemsForTile does.
        row.sortType = homeItem.sort

        // A static row stays empty when signed out, and an unknown source also yields a row with a
        // title but no entries.
        when (homeItem.source) {
            "static" -> {
                if (app.userProfileService.isSignedIn()) {

                    homeItem.defaultItems!!.forEach { row!!.entries.add(it) }
                }
            }
            "catalogue" -> {
                // The item's filter is passed as the filter type and its params as the argument,
                // whereas the dynamic case fixes the type to "dynamic" and passes the filter.
                val items = app.catalogueService.getFilteredItems(homeItem.filter, homeItem.params)
                items.forEach { item -> row!!.entries.add(item.ToHomeItemEntry()) }
            }
            "dynamic" -> {
                val items = app.catalogueService.getFilteredItems("dynamic", homeItem.filter)
                items.forEach { item -> row!!.entries.add(item.ToHomeItemEntry()) }
            }
            else -> {

            }
        }



        return row
    }

    fun updateRows(){
        // postValue delivers on the main thread; if called twice before that runs, only the last
        // list is delivered.
        rows.postValue(buildRows())
    }


    fun getTiles(): List<HomeTile> {
        val app = getApplication<AgyliaApplication>()

        val signedIn = app.userProfileService.isSignedIn()

        // Signed in selects the tile set named "authenticated", otherwise the one named
        // "unauthenticated".
        val tileName = if(signedIn) "authenticated" else "unauthenticated"

        // No tile sets, or no set with the chosen name, gives an empty list.
        val tileSets = app.getApplicationConfig()!!.tiles ?: return emptyList()

        return tileSets.find { it.name == tileName }?.tiles ?: emptyList()
    }

    fun getItemsForTile(tile: HomeTile): List<HomeItemEntry>{

        // For example, an action with host "system" and query name=Featured returns the sorted
        // entries of the config item titled Featured.
        val uri = Uri.parse(tile.action)



        val app = getApplication<AgyliaApplication>()

        val packageName = uri.getQueryParameter("name")
        val filterTitle = uri.getQueryParameter("filter")

        when(uri.host){

            "system" -> {
                // A system action without a name parameter falls through to the error log below.
                if(packageName != null){
                    val homeItemRow = buildRowForPlaylistName(packageName)
                    if(homeItemRow != null) {
                        homeItemRow.doSort()
                        return homeItemRow.entries
                    }
                    return emptyList()
                }
            }
            "catalogue" -> {
                // For the catalogue host the name parameter is used as the category to filter by.
                val items = app.catalogueService.getFilteredItems("category", packageName)
                return items.map { item -> item.ToHomeItemEntry() }
            }
            "dynamic" -> {
                val items = app.catalogueService.getFilteredItems("dynamic", filterTitle)
                return items.map { item -> item.ToHomeItemEntry() }
            }
            "static" -> {
                val items = app.catalogueService.getFilteredItems("static", filterTitle)
                return items.map { item -> item.ToHomeItemEntry() }
            }
        }

        // Reached for an unrecognised host or a system action lacking a name.
        Log.e(TAG, "Unable to build items for tile with action ${tile.action}")


        return emptyList()
    }



    companion object {
        private val TAG = "HomeViewModel"
    }
}
