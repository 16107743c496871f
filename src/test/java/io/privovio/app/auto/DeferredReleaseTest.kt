/*
 * Checks that DeferredRelease runs its release action exactly once, and only after both the owner
 * and an outstanding lease have closed, despite repeated closes and a close on another thread.
 */
package io.privovio.app.auto

import org.junit.Assert.assertEquals
import org.junit.Test

class DeferredReleaseTest {
    @Test(timeout = 5_000)
    fun releasesOnceAfterOwnerAndOutstandingLease() {
        var releases = 0
        val lifetime = DeferredRelease { releases++ }
        val lease = lifetime.acquire()
        lifetime.close()
        lifetime.close()
        assertEquals(0, releases)
        val worker = Thread { lease.close() }.apply { start() }
        worker.join()
        lease.close()
        assertEquals(1, releases)
    }
}
