/*
 * Maps wire values to completion states: SerializedName gives the JSON value, and each constant's
 * toString override gives display text that can differ from it.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class CompletionStatus : Serializable {
    @SerializedName("NotAttempted")
    NOT_ATTEMPTED {
        override fun toString(): String {
            return "Not attempted"
        }
    },
    @SerializedName("Attempted")
    ATTEMPTED {
        override fun toString(): String {
            return "Attempted"
        }
    },
    @SerializedName("Completed")
    COMPLETED {
        override fun toString(): String {
            return "Completed"
        }
    },
    @SerializedName("Passed")
    PASSED {
        override fun toString(): String {
            return "Passed"
        }
    },
    @SerializedName("PendingApproval")
    PENDING_APPROVAL {
        override fun toString(): String {
            return "Pending Approval"
        }
    },
    @SerializedName("Failed")
    FAILED {
        override fun toString(): String {
            return "Failed"
        }
    },
    @SerializedName("Rejected")
    REJECTED {
        override fun toString(): String {
            return "rejected"
        }
    },
}
