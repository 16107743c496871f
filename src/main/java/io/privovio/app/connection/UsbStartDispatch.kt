/*
 * Tracks at most one in-flight start request per USB backend. reserve stamps the intent with a
 * random ticket, and delivered matches the received ticket and clears the reservation. cancel
 * marks the reservation so that its delivery reports false. A reservation still unclaimed after
 * twenty seconds is dropped on the main looper.
 */
package io.privovio.app.connection

import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

object UsbStartDispatch {
    const val FOREGROUND_RECOVERY = "io.privovio.app.extra.QDLINK_FOREGROUND_RECOVERY"
    private const val TICKET = "io.privovio.app.extra.USB_DISPATCH_TICKET"
    private const val DELIVERY_TIMEOUT_MS = 20_000L

    private class Reservation(val ticket: String, var cancelled: Boolean = false)

    private val pending = mutableMapOf<UsbBackendLease.Backend, Reservation>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Returns false without touching the intent when this backend already has a reservation.
     */
    fun reserve(backend: UsbBackendLease.Backend, intent: Intent): Boolean {
        if (!pending.containsKey(backend)) {
            val reservation = Reservation(UUID.randomUUID().toString(), cancelled = false)
            pending[backend] = reservation
            intent.putExtra(TICKET, reservation.ticket)
            // Drop the reservation if the start is never delivered.
            main.postDelayed({ if (pending[backend] === reservation) pending.remove(backend) }, DELIVERY_TIMEOUT_MS)
            return true
        }
        return false
    }

    fun hasPending() = pending.isNotEmpty()

    fun hasPending(backend: UsbBackendLease.Backend) = backend in pending

    fun delivered(backend: UsbBackendLease.Backend, intent: Intent?, redelivered: Boolean = false): Boolean {
        // An intent without a ticket was not stamped by reserve and is accepted as is.
        val ticket = intent?.getStringExtra(TICKET) ?: return true
        // With nothing pending for this backend, only a redelivered intent is accepted.
        val reservation = pending[backend] ?: return redelivered
        // A ticket from an earlier reservation leaves the current one in place.
        if (reservation.ticket != ticket) return false
        pending.remove(backend)
        // A cancelled reservation is consumed here, but its start is refused.
        return !reservation.cancelled
    }

    fun cancel(backend: UsbBackendLease.Backend): Boolean {
        val reservation = pending[backend] ?: return false
        reservation.cancelled = true
        return true
    }
}
