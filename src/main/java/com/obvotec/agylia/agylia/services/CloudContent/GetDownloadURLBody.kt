/*
 * Nests ref and launch under params; the constructor takes launch first, Body takes ref first.
 */
package com.obvotec.agylia.agylia.services.CloudContent

class GetDownloadURLBody(launch: String, ref: String) {

    inner class Body(var ref: String, var launch: String)

    internal var params: Body

    init {
        this.params = Body(ref, launch)
    }
}
