package com.obvotec.agylia.agylia.services.CloudContent

import com.google.gson.annotations.SerializedName

/**
 * Holds a content request with Gson keys ip-address, launch, scope and ref. The two-argument
 * constructor leaves ipAddress and scope as empty strings.
 */
class CloudContentRequest {
    @SerializedName("ip-address")
    var ipAddress: String = ""
    @SerializedName("launch")
    var launch: String = ""
    @SerializedName("scope")
    var scope: String = ""
    @SerializedName("ref")
    var ref: String = ""

    constructor(launch: String, ref: String)
    {
        this.launch = launch
        this.ref = ref
    }

    constructor(ipAddress: String, launch: String, scope: String, ref: String) {
        this.ipAddress = ipAddress
        this.launch = launch
        this.scope = scope
        this.ref = ref
    }
}
