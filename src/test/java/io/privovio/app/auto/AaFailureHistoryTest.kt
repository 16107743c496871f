package io.privovio.app.auto

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AaFailureHistoryTest {
    @Test
    fun roundTripKeepsNewestEntriesWithinArchiveLimit() {
        val history = AaFailureHistory()
        repeat(12) { history.record("kind$it", "отчёт $it " + "ж".repeat(20_000)) }
        val encoded = history.encode()
        assertTrue(encoded.size <= 435_668)
        val decoded = AaFailureHistory.decode(encoded)
        assertEquals(history.report(), decoded.report())
        assertTrue("kind11" in decoded.report())
        assertFalse("kind3\n" in decoded.report())
    }

    @Test
    fun damagedInputIsRefused() {
        val encoded = AaFailureHistory().apply { record("eof", "early EOF") }.encode()
        encoded[10] = (encoded[10] + 1).toByte()
        assertThrows(IOException::class.java) { AaFailureHistory.decode(encoded) }
        assertThrows(IOException::class.java) { AaFailureHistory.decode(ByteArray(435_669)) }
    }
}
