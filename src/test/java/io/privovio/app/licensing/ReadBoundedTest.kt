/*
 * Checks that readBounded returns at most the limit from a longer stream and the whole stream when
 * it is shorter, without failing in either case.
 */
package io.privovio.app.licensing

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream

class ReadBoundedTest {
    @Test
    fun readsUpToTheLimitWithoutFailing() {
        assertEquals(5, ByteArrayInputStream(ByteArray(20_000)).readBounded(5).size)
        assertEquals(9000, ByteArrayInputStream(ByteArray(20_000)).readBounded(9000).size)
        assertEquals(3, ByteArrayInputStream(ByteArray(3)).readBounded(8193).size)
    }
}
