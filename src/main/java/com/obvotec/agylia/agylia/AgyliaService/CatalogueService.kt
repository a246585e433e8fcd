package com.obvotec.agylia.agylia.AgyliaService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Util.Logger
import com.obvotec.agylia.agylia.services.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The learner's catalogue: fetched from the platform API into the store, synced with the LRS, and
 * read back for the home rows, tiles and search.
 */
class CatalogueService(private val application: AgyliaApplication) {

    interface CatalogCallBack {
        fun fetchedCatalog()
    }

    interface UpdateCatalogueCallback {
        fun onStatementSyncComplete(success: Boolean)
    }

    /**
     * Fetches the catalogue (GetCatalogue) and stores it. callback hears once the store holds the
     * new catalogue; a failure is only logged.
     */
    fun fetchCatalogue(callback: CatalogCallBack?) {
        val profile = application.userProfileService
        val user = if (profile.isSignedIn()) profile.userUID else ""
        PAPIEndpoint(application).GetUserCatalogue(user, object : Callback<UserCatalogue> {
            override fun onResponse(call: Call<UserCatalogue>, response: Response<UserCatalogue>) {
                val catalogue = response.body()
                if (!response.isSuccessful || catalogue == null) {
                    Logger.getInstance().createFlurryLog("CatalogueService", "GetCatalogue unsuccessful: " + response.message())
                    return
                }
                application.realmDB.saveUserCatalogue(catalogue, object : RealmDB.RealmCallback {
                    override fun realmUpdate() {
                        callback?.fetchedCatalog()
                    }
                })
            }

            override fun onFailure(call: Call<UserCatalogue>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CatalogueService", "GetCatalogue failed: " + t.message)
            }
        })
    }

    /**
     * Sends the cached statements, then the state, to the LRS. success tells whether both syncs
     * went through (nothing to send counts as success); the catalogue is not fetched here.
     */
    fun syncStatements(callback: UpdateCatalogueCallback?) {
        application.statementCacheService.SyncCachedContent { sent ->
            application.stateCacheService.SyncState { synced -> callback?.onStatementSyncComplete(sent && synced) }
        }
    }

    /**
     * Sends the cached statements to the LRS.
     */
    fun sendStatements() {
        application.statementCacheService.SyncCachedContent { }
    }

    fun getItemById(id: String): CatalogueItem? {
        return application.realmDB.getCatalogItemViaIdOrNull(id)
    }

    /**
     * The stored items a row or tile shows, hidden items left out. type is "category" (param names
     * the category, or gives its id), "type" (param is the friendly type or type), "dynamic"
     * (param is "in-progress", "not-started", "completed", "enrolled" or "latest", newest first)
     * or "static" (the catalogue items the static home row titled param links to). Anything else
     * gives no items.
     */
    fun getFilteredItems(type: String?, param: String?): List<CatalogueItem> {
        return when (type) {
            "category" -> {
                val ids = application.realmDB.realm.where(Category::class.java).findAll()
                        .filter { it.name == param || it.id == param }.map { it.id }
                items().filter { item -> item.categories.any { it in ids } }
            }
            "type" -> items().filter { it.friendlyType == param || it.type == param }
            "dynamic" -> when (param) {
                "in-progress" -> items("completion", CatalogueItem.STATE_ATTEMPTED)
                "not-started" -> items("completion", CatalogueItem.STATE_NOT_ATTEMPTED)
                "completed" -> items("completion", CatalogueItem.STATE_COMPLETED)
                "enrolled" -> items("enrolmentStatus", CatalogueItem.ENROLMENT_ENROLLED)
                "latest" -> items().sortedByDescending { it.createdOn }
                else -> emptyList()
            }
            "static" -> application.getApplicationConfig()?.getItems()?.find { it.source == "static" && it.title == param }
                    ?.defaultItems?.mapNotNull { entry -> entry.action?.let { getItemById(it.removePrefix("ce://")) } } ?: emptyList()
            else -> emptyList()
        }
    }

    private fun items(field: String? = null, value: String? = null): List<CatalogueItem> {
        var query = application.realmDB.realm.where(CatalogueItem::class.java)
        if (field != null) query = query.equalTo(field, value)
        return query.findAll().filter { !it.shouldHide() }
    }
}
