/*
 * Says whether content is directly targeted and, if it is, whether it is mandatory or optional,
 * keyed by wire names.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName

enum class TargetingMode {
    @SerializedName("NotDirectlyTargeted")
    NOT_DIRECTLY_TARGETED,

    @SerializedName("IsMandatory")
    IS_MANDATORY,

    @SerializedName("IsOptional")
    IS_OPTIONAL,
}
