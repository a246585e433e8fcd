/*
 * Holds the app's remote configuration as a Realm-persisted, Gson-mapped object. It carries flags
 * for certificates, shadow cards and profile editing, the tab list, home items, tile sets, and
 * texts under the "search-no-results" and "empty" keys. Gson fills the annotated fields from their
 * JSON keys, and the plain getters and setters below reach the same fields. clearHomeItems empties
 * the home items' nested lists but keeps the items themselves.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class ApplicationConfig : RealmObject(), Serializable {

    // internal, not private: Kotlin callers read these fields, and internal accessors get JVM names
    // apart from the getX() functions below.
    @PrimaryKey
    private var id: String? = null

    @SerializedName("env")
    private var environment: String? = null

    @SerializedName("show-certificates")
    internal var showCerts: Boolean = false

    @SerializedName("show-shadow-cards")
    internal var shadowCards: Boolean = false

    @SerializedName("show-edit-profile")
    internal var editProfile: Boolean = false

    @SerializedName("tabs")
    internal var tabs: RealmList<String>

    @SerializedName("home")
    internal var items: RealmList<HomeItem>? = null

    @SerializedName("tile-home")
    internal var tiles: RealmList<HomeTileSet>? = null

    @SerializedName("search-no-results")
    internal var searchResultText: String? = null

    @SerializedName("empty")
    internal var empty: String? = null

    fun getId(): String? {
        return id
    }

    fun setId(id: String?) {
        this.id = id
    }

    fun getEnvironment(): String? {
        return environment
    }

    fun setEnvironment(environment: String?) {
        this.environment = environment
    }

    fun getShowCerts(): Boolean {
        return showCerts
    }

    fun setShowCerts(showCerts: Boolean) {
        this.showCerts = showCerts
    }

    fun getTabs(): RealmList<String>? {
        return tabs
    }

    fun setTabs(tabs: RealmList<String>) {
        this.tabs = tabs
    }

    fun getItems(): RealmList<HomeItem>? {
        return items
    }

    fun setItems(items: RealmList<HomeItem>?) {
        this.items = items
    }

    fun getTiles(): RealmList<HomeTileSet>? {
        return tiles
    }

    fun setTiles(tiles: RealmList<HomeTileSet>?) {
        this.tiles = tiles
    }

    fun getSearchResultText(): String? {
        return searchResultText
    }

    fun setSearchResultText(searchResultText: String?) {
        this.searchResultText = searchResultText
    }

    fun getEmpty(): String? {
        return empty
    }

    fun setEmpty(empty: String?) {
        this.empty = empty
    }

    fun getShadowCards(): Boolean {
        return shadowCards
    }

    fun setShadowCards(shadowCards: Boolean) {
        this.shadowCards = shadowCards
    }

    fun getEditProfile(): Boolean {
        return editProfile
    }

    fun setEditProfile(editProfile: Boolean) {
        this.editProfile = editProfile
    }

    /**
     * Runs after the property initializers above, so the three flags start true despite their
     * false initializers, and JSON that omits their keys leaves them true.
     */
    init {

        showCerts = true
        tabs = RealmList()
        shadowCards = true
        editProfile = true
    }

    /**
     * Empties each home item's nested items list but keeps the home items in place. items must be
     * set, since the !! throws when it is null, and on a Realm-managed object this must run inside
     * a write transaction.
     */
    fun clearHomeItems(){

        for (item in items!!) {
            if (item?.items == null) continue
            item?.items?.clear()
        }

    }
}
