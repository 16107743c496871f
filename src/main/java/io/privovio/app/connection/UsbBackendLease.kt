/*
 * A synchronized lease lets one token at a time hold the USB transport and records which backend
 * that token claimed. Tokens are compared by identity.
 */
package io.privovio.app.connection

/** Prevents QDLink and Carbit from owning the USB transport at once. */
class UsbBackendLease {
    enum class Backend { QDLINK, CARBIT }

    private var owner: Any? = null
    private var backend: Backend? = null

    /**
     * Acquiring again with the same token succeeds and can switch its backend. A different token
     * is refused until the holder releases.
     */
    @Synchronized fun acquire(token: Any, kind: Backend): Boolean {
        if (owner != null && owner !== token) return false
        owner = token
        backend = kind
        return true
    }

    @Synchronized fun release(token: Any) {
        // A release from any token other than the owner is ignored.
        if (owner !== token) return
        owner = null
        backend = null
    }

    @Synchronized fun owns(token: Any): Boolean = owner === token

    @Synchronized fun activeBackend(): Backend? = backend
}
