/*
 * Wraps the event-interest parameters under a single "params" key for Gson.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class RegisterEventInterestBody(@SerializedName("params") val params: RegisterEventInterestBodyParams?)
