/*
 * Keeps xAPI activity state documents in a local Realm cache and reconciles that cache with the
 * learning record store. GetCachedState and SetCachedState each open and close their own Realm
 * instance, and both do nothing when no user is signed in. SyncState first uploads every cached
 * row as one nested document built by buildStateDocument, then downloads the server's states and
 * hands them to replaceCache, which swaps out the whole cache. The realm field and the syncing
 * flag belong to a running sync: the field is opened at the start, buildStateDocument needs it
 * open, and each completion or failure path closes and nulls it.
 */
package com.obvotec.agylia.agylia.Tincan

import android.util.Log
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Tincan.CachedState
import com.obvotec.agylia.agylia.services.ExperienceService.ExperienceService
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmConfiguration
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

/**
 * Takes everything it needs from the application: the Realm configuration, the sign-in check and
 * the signed-in user's LRS configuration.
 */
class StateCacheService(private val application: AgyliaApplication) {
    private val realmConfiguration: RealmConfiguration = application.realmDB.realmConfig
    /**
     * Non-null only while a sync is in flight; the per-call methods open their own instances
     * instead.
     */
    internal var realm: Realm? = null
    private var stateCacheServiceCallback: StateCacheServiceCallback? = null
    /**
     * Set under the monitor in SyncState and cleared on every path that ends a sync.
     */
    internal var syncing = false

    /**
     * Returns null when signed out or when no row matches the key. Otherwise it returns a new
     * unmanaged CachedState holding only the body and MIME type, copied field by field because the
     * managed row cannot be read once the instance is closed in finally.
     */
    fun GetCachedState(activityId: String, stateId: String, registration: String): CachedState? {
        if (!application.userProfileService.isSignedIn()) {
            return null
        }
        var result: CachedState? = null
        val realm = Realm.getInstance(realmConfiguration)
        try {
            val cachedState = realm.where(CachedState::class.java).equalTo("key", CachedState.generateKey(activityId, stateId, registration)).findFirst()
            if (cachedState != null) {
                result = CachedState()
                result.stateBody = cachedState.stateBody
                result.stateMimeType = cachedState.stateMimeType
            }
        } finally {
            realm.close()
        }
        Log.i(TAG, "GetCachedState: Getting state for $activityId with id $stateId value: ${if (result == null) " not found" else result.stateBody}")
        return result
    }

    /**
     * The three ids are set before updateKey runs. insertOrUpdate then writes the row, or
     * overwrites an existing one with the same primary key. updatedOn is stamped now and later
     * sent as the timestamp by buildStateDocument.
     */
    fun SetCachedState(activityId: String, stateId: String, registration: String, mimeType: String, stateValue: String) {
        if (!application.userProfileService.isSignedIn()) {
            return
        }
        Log.i(TAG, "SetCachedState: Caching state for $activityId with ID $stateId for registration $registration")

        val state = CachedState()
        state.stateId = stateId
        state.activityId = activityId
        state.registration = registration
        state.updateKey()

        state.stateMimeType = mimeType
        state.stateBody = stateValue
        state.updatedOn = Date()
        val realm = Realm.getInstance(realmConfiguration)
        try {
            realm.executeTransaction { it.insertOrUpdate(state) }
        } finally {
            realm.close()
        }
    }

    /**
     * Reports true at once when a sync is already running or nobody is signed in, so callers treat
     * both as nothing to do. The first check is only a fast path; the check and set inside
     * synchronized stop two callers from both starting a sync.
     */
    fun SyncState(stateCacheServiceCallback: (Boolean) -> Unit) {
        if (syncing || !application.userProfileService.isSignedIn()) {
            stateCacheServiceCallback(true)
            return
        }

        synchronized(this) {
            if (syncing) {
                return@SyncState
            }
            syncing = true
        }

        Log.i(TAG, "SyncState: Starting state sync")

        // This instance stays open across the asynchronous callbacks below and is closed by
        // whichever path ends the sync.
        realm = Realm.getInstance(realmConfiguration)

        val lrsConfig = application.userProfileService.userFromRealm.lrsConfig
        val experienceService = ExperienceService(lrsConfig)
        // Upload must come before download, because replaceCache deletes every local row; fetching
        // first would throw away local states that had not yet been sent.
        experienceService.SetStates(buildStateDocument(), object: Callback<Void>{
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // A non-2xx upload ends the sync with false before anything is fetched, leaving
                // the cache untouched.
                if (!response.isSuccessful) {
                    Log.e(TAG, "onResponse: Error setting state")
                    syncing = false
                    realm?.close()
                    realm = null
                    stateCacheServiceCallback(false)
                    return
                }

                Log.i(TAG, "onResponse: uploaded local states")
                experienceService.GetStates(object: Callback<JsonObject>{
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (!response.isSuccessful) {
                            // A non-2xx fetch is routed into onFailure, so the cleanup for both
                            // failure kinds lives in one place.
                            onFailure(call, Exception("Error getting state"))
                            return
                        }
                        Log.i(TAG, "onResponse: " + response.body()!!)
                        val cachedStates = ArrayList<CachedState>()

                        // The body is read as {activityId: {stateId: {"document",
                        // "documentType"}}}, the same shape buildStateDocument sends. For example,
                        // {"a1":{"s1":{"document":"x","documentType":"text/plain"}}} yields one
                        // CachedState for a1/s1 with body "x".
                        for (activityJson in response.body()!!.entrySet()) {
                            val activityId = activityJson.key
                            for (stateJson in activityJson.value.asJsonObject.entrySet()) {
                                val stateId = stateJson.key
                                val statePayloadElement = stateJson.value.asJsonObject
                                val documentElement = statePayloadElement.get("document")

                                val cachedState = CachedState()
                                cachedState.activityId = activityId
                                cachedState.stateId = stateId
                                // A missing or JSON-null document becomes a null body.
                                // documentType is read with no null check, so the server must send
                                // it for every state.
                                cachedState.stateBody = if (documentElement == null || documentElement.isJsonNull) null else documentElement.asString
                                cachedState.stateMimeType = statePayloadElement.get("documentType").asString
                                cachedState.updatedOn = Date()
                                cachedState.updateKey()
                                cachedStates.add(cachedState)
                            }
                        }

                        replaceCache(cachedStates)

                        Log.i(TAG, "onResponse: state sync complete")
                        syncing = false
                        if (realm != null) {
                            realm!!.close()
                            realm = null
                        }
                        stateCacheServiceCallback(true)
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        syncing = false
                        realm?.close()
                        realm = null
                        stateCacheServiceCallback(false)
                    }
                })
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                syncing = false
                realm?.close()
                realm = null
                stateCacheServiceCallback(false)
            }
        })
    }

    /**
     * Groups every cached row into {activityId: {stateId: {document, documentType, timestamp}}}.
     * Rows (a1,s1), (a1,s2) and (a2,s1) give two activity keys, with a1 holding two states. Rows
     * that differ only by registration share one stateId slot, and JsonObject.add keeps the later
     * row. Requires the realm field to be open.
     */
    private fun buildStateDocument(): JsonObject {
        val stateDocument = JsonObject()
        val results = realm!!.where(CachedState::class.java).findAll().sort("activityId")
        for (state in results) {
            val activityJson: JsonObject
            if (!stateDocument.has(state.activityId)) {
                activityJson = JsonObject()
                stateDocument.add(state.activityId, activityJson)
            } else {
                activityJson = stateDocument.getAsJsonObject(state.activityId)
            }

            val stateName = state.stateId
            val stateJson = JsonObject()
            stateJson.addProperty("document", state.stateBody)
            stateJson.addProperty("documentType", state.stateMimeType)
            // updatedOn must be non-null. Date.toString() produces the default Java date text, not
            // an ISO 8601 timestamp.
            stateJson.addProperty("timestamp", state.updatedOn!!.toString())
            activityJson.add(stateName, stateJson)
        }

        Log.i(TAG, "SyncState: Generated state document: $stateDocument")
        return stateDocument
    }

    /**
     * Deletes all rows and inserts the new ones inside one transaction. Readers never see a
     * half-replaced cache, and an exception inside rolls back both steps. An empty list leaves the
     * cache empty.
     */
    internal fun replaceCache(newStates: List<CachedState>) {
        val realm = Realm.getInstance(realmConfiguration)
        try {
            val results = realm.where(CachedState::class.java).findAll()
            realm.executeTransaction {
                results.deleteAllFromRealm()
                realm.copyToRealm(newStates)
            }
        } finally {
            realm.close()
        }
    }

    interface StateCacheServiceCallback {
        fun stateCacheComplete()
    }

    companion object {
        private const val TAG = "StateCacheService"
    }
}
