/*
 * Checks that connectionBoundedUtf8 caps UTF-8 size without splitting a surrogate pair, and that
 * AccessoryMatcher never treats an unreadable (null) accessory as the same or as detached.
 */
package io.privovio.app.connection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundsTest {
    @Test
    fun utf8BoundNeverSplitsACharacter() {
        val text = "ab😀😀"
        assertEquals(text, text.connectionBoundedUtf8(10))
        // Twenty one-byte letters plus four-byte emoji exceed 24 bytes, so the text is cut and
        // marked; dropping the 11-character marker exposes the last kept character.
        val cut = ("x".repeat(20) + "😀".repeat(10)).connectionBoundedUtf8(24)
        assertTrue(cut.endsWith("[truncated]"))
        assertTrue(cut.encodeToByteArray().size <= 24)
        assertFalse(cut.dropLast(11).last().isHighSurrogate())
    }

    @Test
    fun accessoriesThatCannotBeReadAreNeverTheSame() {
        val matcher = AccessoryMatcher<String>({ AccessoryMatcher.Descriptor(it, null, null, null, null) }, { it })
        assertTrue(matcher.same("car", "car"))
        assertFalse(matcher.same(null, "car"))
        assertFalse(matcher.detached(null, "car") { false })
        assertTrue(matcher.detached("car", "car") { false })
    }
}
