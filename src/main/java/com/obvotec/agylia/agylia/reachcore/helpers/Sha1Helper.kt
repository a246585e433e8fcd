/*
 * Computes SHA-1 digests of UTF-8 strings, either as raw bytes or as lowercase hex.
 */
package com.obvotec.agylia.agylia.reachcore.helpers

import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Sha1Helper {

    fun bytesFromString(input: String): ByteArray {
        return try {
            var digest = MessageDigest.getInstance("SHA-1")
            digest.update(StringUtils.getBytesUtf8(input))
            digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            // If SHA-1 is unavailable, the result is a single zero byte, so the hex form becomes
            // "00".
            ByteArray(1)
        }
    }

    fun hexStringFromString(input: String): String {
        val bytes = bytesFromString(input)

        var stringbuilder = StringBuilder()
        for ( byte in bytes) {
            // Each byte becomes two hex digits, negatives included: 10 gives 0a and -1 gives ff,
            // so a 20-byte digest yields 40 characters.
            stringbuilder.append(String.format("%1\$02x", byte))
        }
        return stringbuilder.toString()
    }
}
