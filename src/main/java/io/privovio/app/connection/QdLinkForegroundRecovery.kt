/*
 * Remembers the accessory last dispatched to a USB service and, after monitorDetach, listens for
 * accessory-detach broadcasts. A detach that UsbAccessoryMatches.detached ties to the remembered
 * accessory clears it and passes AppState through UsbRecoveryStatus.afterDetach, with the ending
 * session's id, whether a backend still holds the USB lease and whether a start is pending.
 */
package io.privovio.app.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import io.privovio.app.AppState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the accessory last handed to a USB service, so that its detach clears the screen's state
 * for the session that ended, and the app can restart QDLink when it returns to the foreground.
 */
object QdLinkForegroundRecovery {
    @Volatile private var dispatched: UsbAccessory? = null
    private val monitoring = AtomicBoolean(false)

    fun markDispatched(context: Context, accessory: UsbAccessory) {
        dispatched = accessory
    }

    fun monitorDetach(context: Context) {
        // Registration happens once per process; every later call returns at once.
        if (!monitoring.compareAndSet(false, true)) return
        // The receiver is not exported and is registered on the application context rather than on
        // the caller's context.
        val app = context.applicationContext
        val usb = app.getSystemService(UsbManager::class.java)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val detached = intent.accessory()
                // Lets the matcher ask whether a tracked accessory is still listed and still
                // permitted.
                val attachedAndPermitted = { tracked: UsbAccessory ->
                    usb.accessoryList.orEmpty().any { UsbAccessoryMatches.same(it, tracked) } && usb.hasPermission(tracked)
                }
                if (!UsbAccessoryMatches.detached(detached, dispatched, attachedAndPermitted)) return
                dispatched = null
                // Read before the update, so afterDetach gets the id of the session that was
                // running.
                val ended = AppState.connection.sessionId
                AppState.update {
                    UsbRecoveryStatus.afterDetach(
                        it,
                        ended,
                        hasOwner = UsbBackendOwnership.lease.activeBackend() != null,
                        retainedStart = UsbStartDispatch.hasPending(),
                    )
                }
            }
        }
        app.registerReceiver(receiver, IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED), Context.RECEIVER_NOT_EXPORTED)
    }
}
