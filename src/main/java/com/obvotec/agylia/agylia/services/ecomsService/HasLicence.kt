package com.obvotec.agylia.agylia.services.ecomsService

/**
 * The licence answer. result is "true" when the user holds a licence; it starts as "false", so an
 * answer without it grants nothing.
 */
class HasLicence {
    var result: String = "false"
    var uid: String = ""
    var ref: String = ""
}
