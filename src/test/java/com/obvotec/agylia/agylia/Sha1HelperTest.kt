/*
 * Checks that Sha1Helper returns the SHA-1 of a string as forty lower-case hex digits, using the
 * input abc.
 */
package com.obvotec.agylia.agylia

import com.obvotec.agylia.agylia.reachcore.helpers.Sha1Helper
import org.junit.Assert.assertEquals
import org.junit.Test

class Sha1HelperTest {
    @Test
    fun hexDigestIsFortyLowerCaseDigits() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Helper.hexStringFromString("abc"))
    }
}
