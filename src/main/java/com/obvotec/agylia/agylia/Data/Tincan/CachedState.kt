/*
 * Realm record caching one state document, identified by activity, state and registration,
 * together with its body, MIME type and update time. Callers set the three identifying fields and
 * then call updateKey before saving, because key is lateinit and is only assigned there.
 */
package com.obvotec.agylia.agylia.Data.Tincan

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable
import java.util.Date

open class CachedState : RealmObject(), Serializable {

    // MARK: Properties

    @PrimaryKey
    lateinit var key : String

    var activityId = ""
    var registration = ""
    var stateId = ""
    var stateBody: String? = null
    var stateMimeType: String? = null
    var updatedOn: Date? = null

    // Builds the primary key from the identifying fields (unmanaged objects only)
    fun updateKey() {
        if (!isManaged) {
            // For example, activity a, state s and registration r give the key a|s|r.
            key = generateKey(activityId, stateId, registration)
        }
    }

    // MARK: Class

    companion object {
        fun generateKey(activityId: String, stateId: String, registration: String) : String {
            return listOf(activityId, stateId, registration).joinToString("|")
        }
    }
}
