/*
 * Holds one session of an event item as Gson reads it from the catalogue JSON, each field under
 * its capitalised key, and as Realm stores it inside the item.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.RealmObject
import java.io.Serializable
import java.util.Date

/**
 * One session of an event item. status is the learner's attendance (SESSIONSTATE_*), enrolment
 * the learner's enrolment (CatalogueItem.ENROLMENT_*).
 */
open class Session : RealmObject(), RealmModel, Serializable {

    @SerializedName("Id")
    var id: String? = null
    @SerializedName("StartDate")
    var startDate: Date? = null
    @SerializedName("EndDate")
    var endDate: Date? = null
    @SerializedName("Description")
    var description: String? = null
    /**
     * Both seat counts stay 0 when the JSON leaves them out, so a missing count reads as no seats.
     */
    @SerializedName("TotalSeats")
    var totalSeats: Int = 0
    @SerializedName("AvailableSeats")
    var availableSeats: Int = 0
    @SerializedName("Location")
    var location: String? = null
    @SerializedName("CreationDate")
    var creationDate: Date? = null
    @SerializedName("Status")
    var status: String? = null
    @SerializedName("EnrolmentMode")
    var enrolmentMode: String? = null
    @SerializedName("OrganiserUserName")
    var organiserUserName: String? = null
    @SerializedName("EnrolmentDeadline")
    var enrolmentDeadline: Date? = null
    @SerializedName("CancellationDeadline")
    var cancellationDeadline: Date? = null
    @SerializedName("Enrolment")
    var enrolment: String? = null

    /**
     * These are the values status is compared against. They are plain vals, not const, so Java
     * reaches them through the companion's getters.
     */
    companion object {
        val SESSIONSTATE_ATTENDING: String = "Attending"
        val SESSIONSTATE_ATTENDED: String = "Attended"
        val SESSIONSTATE_NOT_ATTENDED: String = "NotAttended"
    }
}
