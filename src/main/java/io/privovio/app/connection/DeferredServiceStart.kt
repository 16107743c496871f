package io.privovio.app.connection

/** Holds the most recent deferred service start request. */
class DeferredServiceStart<T> {
    @Volatile
    private var pending: Request<T>? = null

    /**
     * A new offer replaces any earlier pending request.
     */
    fun offer(accessory: T, startId: Int, redelivered: Boolean): Request<T> =
        Request(accessory, startId, redelivered).also { pending = it }

    fun peek(): Request<T>? = pending

    /** Returns the pending request when its accessory differs from the detached one. */
    fun forOtherAccessory(
        detachedAccessory: T,
        sameAccessory: (T, T) -> Boolean = { pendingAccessory, detached ->
            pendingAccessory == detached
        },
    ): Request<T>? {
        val request = pending ?: return null
        return request.takeUnless { sameAccessory(it.accessory, detachedAccessory) }
    }

    /**
     * Returns whatever was pending, possibly null.
     */
    fun clear(): Request<T>? = pending.also { pending = null }

    /**
     * Compares by identity, so an equal-looking request from a later offer is not consumed by
     * mistake.
     */
    fun consume(request: Request<T>): Boolean {
        if (pending !== request) return false
        pending = null
        return true
    }

    data class Request<T>(val accessory: T, val startId: Int, val redelivered: Boolean)
}
