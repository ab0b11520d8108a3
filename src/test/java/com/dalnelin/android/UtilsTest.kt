/*
 * Checks getRandomPort's default and given bounds, and getAlphaNumericString's default length,
 * alphabet and zero length.
 */
package com.dalnelin.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun randomPortStaysInItsRange() {
        val ports = List(2000) { getRandomPort() }
        assertTrue(ports.all { it in 10000..60000 })
        // Both 5 and 6 appear over 200 draws, so the upper bound is inclusive.
        assertEquals(setOf(5, 6), List(200) { getRandomPort(5, 6) }.toSet())
    }

    @Test
    fun alphaNumericStringHasTheLengthAskedFromLettersAndDigits() {
        assertEquals(4, getAlphaNumericString().length)
        val text = getAlphaNumericString(500)
        assertEquals(500, text.length)
        assertTrue(text.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' })
        assertEquals("", getAlphaNumericString(0))
    }
}
