/*
 * Declares two file-private string constants used as argument keys.
 */
package com.obvotec.agylia.agylia.biometric

private const val FAILED_CODE = "param1"
private const val ARG_PARAM2 = "param2"
