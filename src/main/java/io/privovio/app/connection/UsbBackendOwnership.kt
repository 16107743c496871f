package io.privovio.app.connection

/** Process-wide USB backend lease. */
internal object UsbBackendOwnership {
    /**
     * Shared instance; the exclusion holds only if every backend uses this lease.
     */
    val lease = UsbBackendLease()
}
