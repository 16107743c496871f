package io.privovio.app.auto

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [release] once, after the owner's close() and the close() of every lease taken with
 * acquire(), on whichever thread closes last (the main thread or the decoder worker).
 */
class DeferredRelease(private val release: () -> Unit) : AutoCloseable {
    private val owner = Lease()
    // The owner counts as one holder, so nothing is released while only leases have closed.
    private var holders = 1

    fun acquire(): AutoCloseable = synchronized(this) {
        // Once released, the resource is gone and cannot be leased again.
        check(holders > 0) { "Resource already released" }
        holders++
        Lease()
    }

    override fun close() = owner.close()

    private fun drop() {
        val last = synchronized(this) { --holders == 0 }
        if (last) release()
    }

    private inner class Lease : AutoCloseable {
        // A repeated close of the same lease or of the owner does not count again.
        private val closed = AtomicBoolean()

        override fun close() {
            if (closed.compareAndSet(false, true)) drop()
        }
    }
}
