/*
 * Helpers that draw a random port and a random string of letters and digits.
 */
package com.dalnelin.android

/**
 * Both bounds are inclusive: with the defaults, 0..50000 is drawn and then shifted to
 * 10000..60000.
 */
fun getRandomPort(from: Int = 10000, to: Int = 60000): Int =
    (Math.random() * (to - from + 1)).toInt() + from

fun getAlphaNumericString(length: Int = 4): String {
    val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    return (1..length)
        .map { chars.random() }
        .joinToString("")
}
