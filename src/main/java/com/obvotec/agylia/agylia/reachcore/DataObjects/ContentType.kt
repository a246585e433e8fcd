/*
 * Content kinds keyed by lowercase wire names; UNKNOWN maps only the literal value unknown, so
 * this enum does not turn other unmatched strings into it.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("scorm")
    SCORM,

    @SerializedName("file")
    FILE,

    @SerializedName("link")
    LINK,

    @SerializedName("curriculum")
    CURRICULUM,

    @SerializedName("tincan")
    TINCAN,

    @SerializedName("event")
    EVENT,

    @SerializedName("task")
    TASK,

    @SerializedName("unknown")
    UNKNOWN,
}
