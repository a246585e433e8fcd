/*
 * Declares two argument-key constants that only this file can see.
 */
@file:JvmName("RssFragmentKt")

package com.obvotec.agylia.agylia.HomeActivity.rssfragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
