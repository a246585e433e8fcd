/*
 * Keeps per-key lists of preference items in the "prefs" SharedPreferences as Gson JSON arrays and
 * reconciles them with a remote preference service. Local edits go through addSinglePref, which
 * raises needsToSync. getListPrefs asks the server for its keys, fetchPrefsFromServer downloads
 * each key's Base64-encoded id list, and merge combines that list with the local one, stores the
 * result and calls pushPrefsToServer, which clears needsToSync. Keys held only locally are merged
 * against an empty remote list.
 */
package com.obvotec.agylia.agylia

import android.util.Base64
import android.util.Log
import com.obvotec.agylia.agylia.services.preference.ListPreferenceResponse
import com.obvotec.agylia.agylia.services.preference.PreferenceAPIManager
import com.obvotec.agylia.agylia.services.preference.PreferenceResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PreferencesController {

    var needsToSync : Boolean = false
    var activity : BaseActivity

    constructor (act: BaseActivity) {
        activity = act
    }

    /**
     * A stored preference entry: item is the id, date a timestamp string, and isDeleted marks an
     * entry that stays stored so merge can strip that item from the remote list.
     */
    class PreferencesValue {

        val item : String
        val date : String
        var isDeleted : Boolean

        constructor(item : String, date : String, isDeleted : Boolean = false) {

            this.item = item
            this.date = date
            this.isDeleted = isDeleted
        }

        /**
         * The pattern matches Z as a literal, so the string is read in the device's default time
         * zone rather than as UTC; a string that does not match prints a stack trace and gives
         * null.
         */
        val asDate : Date?
            get() {
                val date_string = date

                val dState = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                var convertedDate : Date? = null
                try {
                    convertedDate = dState.parse(date_string)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                return convertedDate
            }
    }

    /**
     * Every stored entry whose item equals value.item is replaced, or value is appended when none
     * matches, and then the whole list is rewritten; e.g. stored [a, b] plus b marked deleted
     * gives [a, b(deleted)].
     */
    fun addSinglePref(key: String, value: PreferencesValue) {

        var items: ArrayList<PreferencesValue>? = getFromLocalPrefs(key)
        // The list is already held in items, so removing the key here loses nothing before
        // updateLocalPrefs rewrites it.
        clearLocalList(key)
        var isNewPrefItem = false

        if (items!!.size > 0) {
            for (i in 0 until items.size) {
                if (items[i].item == value.item) {
                    items[i] = value
                    // The flag is set when a match is found, and it stops the append below.
                    isNewPrefItem = true
                }
            }
        }

        if (!isNewPrefItem) {
            items.add(value)
        }

        var json = Gson().toJson(items)
        updateLocalPrefs(key, json)
        needsToSync = true
    }

    /**
     * commit writes synchronously and overwrites any earlier string under the key.
     */
    fun updateLocalPrefs(prefKey: String, value: String) {
        val prefs = activity!!.getSharedPreferences("prefs", 0)
        val editor = prefs.edit()
        editor.putString(prefKey, value).commit()
    }

    fun removeFromLocal(prefKey: String, value: String) {
        val prefs = activity!!.getSharedPreferences("prefs", 0)
    }

    fun clearLocalList(key: String) {
        val editor = activity!!.getSharedPreferences("prefs", 0).edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * A missing key defaults to "[]", so an unknown key yields an empty list.
     */
    fun getFromLocalPrefs(prefKey: String): ArrayList<PreferencesValue>? {
        val prefs = activity!!.getSharedPreferences("prefs", 0)

        val theString = prefs.getString(prefKey, "[]")
        val gson = GsonBuilder().create()

        val items: ArrayList<PreferencesValue>? = gson.fromJson(theString, object : TypeToken<ArrayList<PreferencesValue>>() {

        }.type)

        return items
    }

    fun dropPrefs() {
        val editor = activity!!.getSharedPreferences("prefs", 0).edit()
        editor.clear()
        editor.commit()
    }

    /**
     * The whole "prefs" file as a map, which getListPrefs uses to find keys the server does not
     * list.
     */
    val allLocalPrefs: MutableMap<String, *>?
        get() {
        val prefs = activity!!.getSharedPreferences("prefs", 0)
        return prefs.all
    }

    /**
     * needsToSync is cleared before the request, and nothing is requested without a user id. Each
     * listed key is fetched and merged asynchronously and independently, so different keys can
     * finish in any order; a failure is only logged.
     */
    fun getListPrefs(application: AgyliaApplication) {

        needsToSync = false

        var apiManager = PreferenceAPIManager()

        if (application.userProfileService.userUID== null) {
            return
        }

        var userUID = application.userProfileService.userUID

        Log.d("Prefs", "fetch prefs")

        apiManager.listPreferences(userUID, object: Callback<ArrayList<ListPreferenceResponse>> {

            override fun onResponse(call: Call<ArrayList<ListPreferenceResponse>>, response: Response<ArrayList<ListPreferenceResponse>>) {

                var list : ArrayList<ListPreferenceResponse> = ArrayList<ListPreferenceResponse>()

                if (response.isSuccessful) {

                    Log.d("Prefs", "isSuccessful")
                    list.addAll(response.body()!!)
                    val prefs: MutableMap<String, *>? = allLocalPrefs
                    // Keys still in this set after the loop below exist only locally.
                    var localKeys: MutableSet<String> = prefs!!.keys

                    if (list.size > 0) {
                        for (j in 0 until response.body()!!.size) {
                            localKeys.remove(response.body()!![j].type)
                            fetchPrefsFromServer(response.body()!![j].timestamp, response.body()!![j].type, application)
                        }
                    }

                    // Local keys the server does not list are merged against an empty remote list
                    if (localKeys.size > 0) {
                        for (i in 0 until localKeys.size) {
                            // The server lists no timestamp for this key, so no local item is
                            // dropped as older.
                            var timestamp = ""

                            merge(timestamp, application, localKeys.elementAt(i), ArrayList<PreferencesValue>())
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<ListPreferenceResponse>>, t: Throwable) {
                Log.d("Prefs", "failed")
                t.toString()
            }
        })
    }

    /**
     * Only the item ids are sent, without dates or isDeleted flags, as Base64 of a JSON array such
     * as ["a","b"]. needsToSync is cleared on every outcome, including an error status or a failed
     * request.
     */
    fun pushPrefsToServer(application: AgyliaApplication, key: String) {

        var apiManager = PreferenceAPIManager()
        val userUID = application.userProfileService.userUID
        var g : Gson = Gson()
        val ids : ArrayList<String> = ArrayList<String>()

        var items = getFromLocalPrefs(key)

        if (items!!.size > 0) {
            for (i in 0 until items.size) {
                ids.add(items[i].item)
            }
        }

        var theJson = g.toJson(ids)
        theJson = encoder(theJson)

        apiManager.setPreference(userUID, key, theJson, object: Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("Prefs", "push prefs okay")
                needsToSync = false
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                needsToSync = false
                Log.d("Prefs", "push prefs bad")
            }
        })
    }

    /**
     * NO_WRAP keeps the output on one line, and fetchPrefsFromServer decodes with the same flag.
     */
    fun encoder(data: String): String {
        val data = data.toByteArray(Charsets.UTF_8)
        val encodedString = Base64.encodeToString(data, Base64.NO_WRAP)
        return encodedString
    }

    /**
     * prefValue is the preference key. Each downloaded id becomes a non-deleted entry stamped with
     * the server timestamp, and the list goes to merge; a non-success response or empty body
     * leaves local data untouched.
     */
    fun fetchPrefsFromServer(time: String, prefValue: String, application: AgyliaApplication) {

        var apiManager = PreferenceAPIManager()

        apiManager.getPreference(application.userProfileService.userUID, prefValue, object : Callback<PreferenceResponse> {

            override fun onResponse(call: Call<PreferenceResponse>, response: Response<PreferenceResponse>) {

                if (response.isSuccessful) {

                    Log.d("Prefs", "isSuccessful from server")

                    if (response.body() != null) {
                        val gson = GsonBuilder().create()

                        val data = Base64.decode(response.body()!!.content, Base64.NO_WRAP)
                        val theBody = String(data, Charsets.UTF_8)

                        val ids  =
                            gson.fromJson<ArrayList<String>>(
                                theBody,
                                object : TypeToken<ArrayList<String>>() {}.type
                            )

                        val items: ArrayList<PreferencesValue> = ArrayList<PreferencesValue>()
                        for (i in 0 until ids.size) {
                            items.add(PreferencesValue(ids[i], time, false))
                        }
                        merge(time,application,prefValue, items)
                    }

                }
            }

            override fun onFailure(call: Call<PreferenceResponse>, t: Throwable) {
                t.toString()
            }
        })
    }

    /**
     * Reconciles one key in three steps. First, local entries dated before the remote timestamp
     * are dropped. Second, remote items marked deleted locally are removed. Third, local
     * non-deleted items that the remote list lacks are appended. The remote list then becomes the
     * result, which is stored and pushed. Example: local a (older), b (newer), c (deleted) and
     * remote c, d give d, b. Deleted entries never survive a merge.
     */
    fun merge(date: String, agyliaApplication: AgyliaApplication, currentPrefs: String, remotePreferencesValues: ArrayList<PreferencesValue>) {

        var theList = ArrayList<String>()
        var newTime = date

        // fetchPrefsFromServer stamps every entry with the same time, so this matches date there.
        if (remotePreferencesValues.isNotEmpty()) {
            newTime = remotePreferencesValues[0].date
        }

        var newDate: Date? = null

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        try {
            // An empty or malformed timestamp leaves newDate null, which turns off the age filter
            // below.
            newDate = simpleDateFormat.parse(newTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        var items: ArrayList<PreferencesValue>? = getFromLocalPrefs(currentPrefs)

        if (items != null) {
            try {

                // Local items dated before the remote timestamp are dropped
                val iterator = items.iterator()
                while (iterator.hasNext()) {

                    val value = iterator.next()
                    if (newDate != null && value.asDate!!.before(newDate)) {
                        theList.add(value.item)
                        iterator.remove()
                    }
                }

                if (remotePreferencesValues.size > 0) {
                    for (i in 0 until items.size) {
                        val id = items[i].item
                        val isDeleted = items[i].isDeleted

                        if (remotePreferencesValues.size > 0) {
                            for (j in 0 until remotePreferencesValues.size) {
                                if (remotePreferencesValues[j].item == id) {
                                    if (isDeleted) {
                                        // Breaking right after the removal keeps j from running
                                        // past the shortened list.
                                        remotePreferencesValues.remove(remotePreferencesValues[j])
                                        break
                                    }
                                }
                            }
                        }
                    }
                }

                for (k in 0 until items.size) {
                    val itemValue = items[k].item
                    val isDeleted = items[k].isDeleted

                    var isNewItem = true

                    if (!isDeleted) {
                        for (l in 0 until remotePreferencesValues.size) {
                            if (remotePreferencesValues[l].item == itemValue) {
                                isNewItem = false
                                break
                            }
                        }
                        if (isNewItem) {
                            remotePreferencesValues.add(items[k])
                        }
                    }
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // The list is stored and pushed even when no local list existed.
        var json = Gson().toJson(remotePreferencesValues)
        updateLocalPrefs(currentPrefs, json)

        pushPrefsToServer(agyliaApplication, currentPrefs)
    }

}
