/*
 * Receives an access result as a boolean, and a string value.
 */
package com.obvotec.agylia.agylia.CustomUi

interface UiUpdateCallback {
    fun updateAccessUi(hasAccess: Boolean)
    fun returnStringValue(value: String)
}
