/*
 * Holds liked strings; reading liked before it is assigned throws.
 */
package com.obvotec.agylia.agylia.Data

class StoredPreferences {
    lateinit var liked: Set<String>
}
