/*
 * Queues outgoing xAPI statements in Realm and uploads them to the learning record store in
 * batches. CacheStatementsJson passes a single statement, or each object in a JSON array, to
 * CacheStatement on the main thread. CacheStatement stores the row and may move the matching
 * catalogue item's completion status forward. SyncCachedContent opens the realm field and stores
 * the caller's callback, then queueBatch and sendStatementsBatch loop through batches of at most
 * 20 rows. Each batch is deleted on success, and batchComplete either queues the next batch or
 * ends the sync. Every ending path clears syncing, closes the realm field and calls the stored
 * callback once.
 */
package com.obvotec.agylia.agylia.Tincan

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.services.ExperienceService.ExperienceService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import io.realm.Realm
import io.realm.RealmConfiguration
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date
import java.util.UUID

class StatementCacheService(private val application: AgyliaApplication) {
    private val realmConfiguration: RealmConfiguration = application.realmDB.realmConfig
    /**
     * Created per sync from the signed-in user's LRS configuration and reused by every batch of
     * that sync.
     */
    private var experienceService: ExperienceService? = null
    private var syncing: Boolean = false
    /**
     * Held until the sync ends, then nulled after being invoked so it fires only once.
     */
    private var statementCacheServiceCallback: ((Boolean) -> Unit)? = null

    /**
     * Owned by a running sync; opened in SyncCachedContent and closed when the batch loop ends.
     */
    private var realm: Realm? = null

    /**
     * The work is posted to the main looper, so it runs later, in order with other main-thread
     * work, whatever thread calls this. Only the first character decides array versus single
     * statement, so the body must be non-empty, and leading whitespace makes an array be treated
     * as one statement.
     */
    fun CacheStatementsJson(statementBody: String) {
        val h = Handler(Looper.getMainLooper())
        h.post {
            Log.d("UI thread", "I am the UI thread")
            if (!application.userProfileService.isSignedIn()) {
                return@post
            }

            Log.i(TAG, "CacheStatementsJson: $statementBody")
            if (statementBody[0] == '[') {
                val batch = JsonParser().parse(statementBody).asJsonArray

                // Non-object elements are skipped; each object is re-serialized and cached as its
                // own row.
                for (statement in batch) {
                    if (statement.isJsonObject) {
                        CacheStatement(statement.toString())
                    }
                }
            } else {
                CacheStatement(statementBody)
            }
        }
    }

    /**
     * Stores the statement first, then parses it, so the body must be a JSON object or parsing
     * throws after the row is already written. The local realm shadows the sync's field.
     */
    fun CacheStatement(statementBody: String) {
        if (!application.userProfileService.isSignedIn()) {
            return
        }
        // store in cache db, through its own realm: the field belongs to a running sync
        var realm: Realm? = application.realmDB.realm
        realm!!.executeTransaction {
            val statement = realm!!.createObject(CachedStatement::class.java)
            statement.statementBody = statementBody
            statement.cachedOn = Date()
        }

        // update catalog status
        val statementJson = JsonParser().parse(statementBody).asJsonObject
        var statementObjId: String? = null
        if (statementJson.has("object")) {
            val objectJson = statementJson.getAsJsonObject("object")
            if (objectJson.has("id")) {
                statementObjId = objectJson.get("id").asString
            }
        }

        var verbId: String? = null
        if (statementJson.has("verb")) {
            val verbJson = statementJson.getAsJsonObject("verb")
            if (verbJson.has("id")) {
                verbId = verbJson.get("id").asString
            }
        }

        // Only moves forward in these cases. An attempted verb changes NotAttempted to the
        // attempted state. Initialized or experienced sets attempted whatever the current value.
        // Completed changes NotAttempted or Attempted to the completed state. Passed or failed
        // sets completed from any value. Any other verb, or a missing item, changes nothing.
        if (statementObjId != null) {
            val item = realm!!.where(CatalogueItem::class.java).equalTo("activityId", statementObjId).findFirst()
            if (item != null && verbId != null) {
                var state: String? = null
                if ((item.completion == "NotAttempted" && verbId == "http://adlnet.gov/expapi/verbs/attempted") ||
                        verbId == "http://adlnet.gov/expapi/verbs/initialized" ||
                        verbId == "http://adlnet.gov/expapi/verbs/experienced") {
                    state = CatalogueItem.STATE_ATTEMPTED
                } else if (((item.completion == "NotAttempted" || item.completion == "Attempted") && verbId == "http://adlnet.gov/expapi/verbs/completed")
                        || verbId == "http://adlnet.gov/expapi/verbs/passed"
                        || verbId == "http://adlnet.gov/expapi/verbs/failed") {
                    state = CatalogueItem.STATE_COMPLETED
                }

                if (state != null) {
                    realm!!.executeTransaction { item.completion = state }
                    // itemComplete is called only when this statement moved the item to the
                    // completed state.
                    if (item.completion == CatalogueItem.STATE_COMPLETED) {
                        item.itemComplete(application)
                    }
                }
            }
        }
        if (realm != null) {
            realm!!.close()
            realm = null
        }
    }

    private fun batchComplete(success: Boolean) {
        // If the last batch was successful, queue up the next batch.
        // Failing statements aren't deleted, so on the next sync the failed statements will be
        //  processed.
        if (success) {
            queueBatch()
        } else {
            // The sync ends here: the caller hears of it and the rows stay for the next one.
            syncing = false
            realm?.close()
            realm = null
            statementCacheServiceCallback?.invoke(false)
            statementCacheServiceCallback = null
        }
    }

    /**
     * Uses the same guard pattern as state sync: true at once when a sync is already running or
     * nobody is signed in, with the real check and set under the monitor.
     */
    fun SyncCachedContent(callback: (Boolean) -> Unit) {
        if (syncing || !application.userProfileService.isSignedIn()) {
            callback(true)
            return
        }

        synchronized(this) {
            if (syncing) {
                return@SyncCachedContent
            }
            syncing = true
        }

        realm = Realm.getInstance(realmConfiguration)
        statementCacheServiceCallback = callback

        val lrsConfig = application.userProfileService.userFromRealm.lrsConfig
        experienceService = ExperienceService(lrsConfig)
        Log.i(TAG, "sendStatementsBatch: Total statement count: " + realm!!.where(CachedStatement::class.java).count())

        // Only starts the first batch. This returns before any network call finishes, and the
        // callback reports the outcome later.
        queueBatch()
    }

    /**
     * sendStatementsBatch returns false only when there is no realm or no rows remain, which is
     * the successful end of the loop.
     */
    private fun queueBatch() {
        if (!sendStatementsBatch()) {
            Log.i(TAG, "sendStatementsBatch: statement sync complete")
            syncing = false
            if (realm != null) {
                realm!!.close()
                realm = null
            }

            if (statementCacheServiceCallback != null) {
                statementCacheServiceCallback!!(true)
                statementCacheServiceCallback = null
            }
        }
    }

    /**
     * Returns true when a request has been sent; the loop then continues from its response
     * callback through batchComplete and queueBatch. createSnapshot freezes the at most 20 rows,
     * so deleteAllFromRealm removes exactly the rows sent, even if new statements are cached
     * meanwhile.
     */
    private fun sendStatementsBatch(): Boolean {
        val jsonParser = JsonParser()

        if(realm != null) {
            val statements = realm!!.where(CachedStatement::class.java).limit( 20).findAll().createSnapshot()
            if (statements.size > 0) {
                Log.i(TAG, "sendStatementsBatch: Started batch of " + statements.size + " statements")
                val statementsToSend = ArrayList<JsonObject>(statements.size)
                for (statementToSend in statements) {
                    try {
                        // Rows with null or unparseable bodies are left out of the request but
                        // stay in the snapshot, so a successful response deletes them along with
                        // the rest.
                        if(statementToSend.statementBody == null){
                            Log.e(TAG, "sendStatementsBatch: queued statement with null body")
                            continue
                        }
                        val statementJson = jsonParser.parse(statementToSend.statementBody).asJsonObject

                        // The generated id goes only into the outgoing JSON; the stored body is
                        // not updated.
                        if (!statementJson.has("id")) {
                            statementJson.addProperty("id", UUID.randomUUID().toString())
                        }

                        statementsToSend.add(statementJson)
                    } catch (e: JsonSyntaxException) {
                        Log.e(TAG, "SyncCachedContent: unable to parse statement", e)
                    } catch (e: IllegalStateException) {
                        Log.e(TAG, "SyncCachedContent: unable to parse statement", e)
                    }
                }

                experienceService!!.SendStatements(statementsToSend, object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        Log.i(TAG, "onResponse: onResponse received with status: " + response.code())
                        // delete cached copies...
                        if (realm != null && response.isSuccessful) {
                            // Retrofit calls onResponse for every HTTP status: a batch the LRS
                            // refused stays, as after a transport failure, for the next sync.
                            realm!!.executeTransaction { statements.deleteAllFromRealm() }
                        }
                        batchComplete(response.isSuccessful)
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.i(TAG, "onFailure: failure making xAPI call")
                        batchComplete(false)
                    }
                })

                return true
            }
        }

        return false
    }

    companion object {
        private const val TAG = "StatementCacheSvc"
    }
}
