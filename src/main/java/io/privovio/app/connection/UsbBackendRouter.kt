/*
 * Starts the two USB connection services in order, so that only one backend is launched at a time.
 * A targeted start bumps a generation token and stops the opposite backend. It then polls on the
 * main looper every 100 ms until HeadUnitRouting allows dispatch, the 20 s deadline passes, or a
 * newer start or cancel makes the poll stale. Each dispatch reserves a slot in UsbStartDispatch
 * before launching the service and releases it if the launch fails. A separate idle path starts
 * QDLink only when nothing is queued, pending, owned or running.
 */
package io.privovio.app.connection

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.privovio.app.AppState
import io.privovio.app.R
import io.privovio.app.auto.AaPreviewActivity
import io.privovio.app.connection.carbit.CarbitConnectionService
import io.privovio.app.i18n.L

/**
 * Owns ordering between USB foreground-service starts. The opposite backend is stopped first,
 * and a new start is only dispatched once routing allows it.
 */
class UsbBackendRouter(
    context: Context,
    private val beforeStart: () -> Boolean,
    private val onFailure: (String) -> Unit,
) {
    private val app = context.applicationContext
    /**
     * The handler is private to this router, so clearing all of its messages in cancelPending only
     * drops this router's polls.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Start token: each poll carries the value it was scheduled with, and the poll is dropped once
     * cancelPending has moved this value on.
     */
    private var generation = 0L
    /**
     * True from a targeted start until it succeeds, fails or is cancelled; it makes
     * startQdLinkIfIdle refuse to start.
     */
    private var queued = false

    /** Starts the service in the foreground; returns whether the start was delivered. */
    internal var launchService: (Intent) -> Boolean = { intent ->
        app.startForegroundService(intent) != null
    }

    /**
     * Stops the opposite backend at once and runs the first poll in this same call. If routing
     * already allows dispatch, the service may therefore start before start returns.
     */
    fun start(
        accessory: UsbAccessory,
        backend: UsbBackendLease.Backend,
        allowRetry: Boolean = false,
        resolve: (UsbAccessory) -> UsbAccessory? = { it },
    ) {
        // generation, queued and the handler queue are not synchronized, so every mutation has to
        // stay on the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        cancelPending()
        // This local copy is the token for this start; a later start or cancel increments the
        // field and turns this chain of polls stale.
        val generation = generation
        val deadline = SystemClock.elapsedRealtime() + HANDOFF_TIMEOUT_MS
        queued = true
        // Stop the opposite backend immediately; dispatch waits for the previous owner.
        val stale = if (backend == UsbBackendLease.Backend.QDLINK) {
            UsbBackendLease.Backend.CARBIT
        } else {
            UsbBackendLease.Backend.QDLINK
        }
        stopBackend(stale)
        AppState.log("USB routing: backend=$backend; waiting for previous owner")
        startDispatch(generation, this, deadline, backend, resolve, accessory, allowRetry)
    }

    /** Starts QDLink for a foreground inventory event unless another owner exists. */
    fun startQdLinkIfIdle(accessory: UsbAccessory): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val backend = UsbBackendLease.Backend.QDLINK
        // Any queued start, pending reservation or active lease means another owner is already on
        // its way, so the foreground inventory event is ignored.
        if (queued || UsbStartDispatch.hasPending() || UsbBackendOwnership.lease.activeBackend() != null) return false
        if (UsbBackendLease.Backend.entries.any(::instancePresent)) return false
        if (AaPreviewActivity.isActive()) return false

        // Only RuntimeException is caught here and logged as a refusal. A throw from the launch
        // has already released the reservation in dispatchService.
        val dispatched = try {
            dispatchService(accessory, backend, recovery = true)
        } catch (e: RuntimeException) {
            AppState.log("USB routing: backend=QDLINK; source=foreground-inventory; error=${e.javaClass.simpleName}")
            false
        }
        if (dispatched) {
            // Mark the dispatch the same way as targeted starts: only after the start succeeded.
            QdLinkForegroundRecovery.markDispatched(app, accessory)
            AppState.log("USB routing: backend=QDLINK; source=foreground-inventory; dispatched")
            // Unlike the targeted path, helpers run after dispatch, and a failure in them is only
            // logged; it does not undo the start.
            runCatching(beforeStart).onFailure {
                AppState.log("USB routing: foreground helpers failed: ${it.javaClass.simpleName}")
            }
        }
        return dispatched
    }

    fun cancelPending() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Incrementing before removing callbacks also turns stale any poll that is already running
        // or was posted by another route.
        generation += 1
        queued = false
        main.removeCallbacksAndMessages(null)
    }

    fun stop() {
        cancelPending()
        stopBackend(UsbBackendLease.Backend.QDLINK)
        stopBackend(UsbBackendLease.Backend.CARBIT)
    }

    /**
     * Returns false when the reservation is refused or the launch is not delivered. The
     * reservation stays held only after a successful launch.
     */
    private fun dispatchService(
        accessory: UsbAccessory,
        backend: UsbBackendLease.Backend,
        recovery: Boolean,
    ): Boolean {
        val intent = Intent(app, serviceClass(backend))
            .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
        if (recovery) intent.putExtra(UsbStartDispatch.FOREGROUND_RECOVERY, true)
        if (!UsbStartDispatch.reserve(backend, intent)) return false
        val delivered = try {
            launchService(intent)
        } catch (t: Throwable) {
            UsbStartDispatch.delivered(backend, intent)
            throw t
        }
        if (!delivered) UsbStartDispatch.delivered(backend, intent)
        return delivered
    }

    private fun stopBackend(backend: UsbBackendLease.Backend) {
        runCatching {
            // cancel reports whether an undelivered reservation was dropped. In that case the
            // service never received its intent, so stopService is skipped.
            val cancelledBeforeDelivery = UsbStartDispatch.cancel(backend)
            when (backend) {
                UsbBackendLease.Backend.QDLINK -> QdConnectionService.getInstance()?.stopProjection()
                UsbBackendLease.Backend.CARBIT -> CarbitConnectionService.getInstance()?.stopProjection()
            }
            // A start cancelled before delivery needs no stopService.
            if (!cancelledBeforeDelivery) app.stopService(Intent(app, serviceClass(backend)))
        }.onFailure { AppState.log("USB routing stop: backend=$backend; ${it.javaClass.simpleName}") }
    }

    private fun instancePresent(backend: UsbBackendLease.Backend): Boolean = when (backend) {
        UsbBackendLease.Backend.QDLINK -> QdConnectionService.getInstance() != null
        UsbBackendLease.Backend.CARBIT -> CarbitConnectionService.getInstance() != null
    }

    private fun serviceClass(backend: UsbBackendLease.Backend): Class<*> = when (backend) {
        UsbBackendLease.Backend.QDLINK -> QdConnectionService::class.java
        UsbBackendLease.Backend.CARBIT -> CarbitConnectionService::class.java
    }

    companion object {
        /**
         * With these values a start polls about 20000 / 100 = 200 times before it reports a
         * timeout.
         */
        private const val POLL_MS = 100L
        private const val HANDOFF_TIMEOUT_MS = 20_000L

        private fun startDispatch(
            generation: Long,
            router: UsbBackendRouter,
            deadline: Long,
            backend: UsbBackendLease.Backend,
            resolve: (UsbAccessory) -> UsbAccessory?,
            accessory: UsbAccessory,
            allowRetry: Boolean,
        ) {
            // Stale poll from a superseded start: return without clearing queued, because the
            // newer start now owns that flag.
            if (generation != router.generation) return
            if (SystemClock.elapsedRealtime() >= deadline) {
                router.queued = false
                val active = UsbBackendOwnership.lease.activeBackend()
                AppState.log("USB routing: backend=$backend; handoff timed out; active=$active")
                router.onFailure(L.text(R.string.usb_backend_wait_timeout))
                return
            }
            val samePresent = router.instancePresent(backend)
            val otherBackend = if (backend == UsbBackendLease.Backend.QDLINK) {
                UsbBackendLease.Backend.CARBIT
            } else {
                UsbBackendLease.Backend.QDLINK
            }
            val conflictPresent = router.instancePresent(otherBackend)
            val retiringCarBit = backend == UsbBackendLease.Backend.CARBIT &&
                CarbitConnectionService.getInstance()?.isRetiring() == true
            // A reservation for the same backend that is still undelivered blocks dispatch, even
            // when routing would allow it.
            val mayDispatchNow = !UsbStartDispatch.hasPending(backend) && HeadUnitRouting.mayDispatch(
                desired = backend,
                active = UsbBackendOwnership.lease.activeBackend(),
                targetInstancePresent = samePresent,
                otherInstancePresent = conflictPresent,
                targetRetiring = retiringCarBit,
            )
            // The accessory is resolved only at dispatch time, so a device detached while waiting
            // ends in usb_missing instead of a launch.
            val resolvedAccessory = if (mayDispatchNow) resolve(accessory) else null
            if (mayDispatchNow && resolvedAccessory == null) {
                router.queued = false
                router.onFailure(L.text(R.string.usb_missing))
                return
            }
            val prepared = if (mayDispatchNow) {
                try {
                    // A false result is not a failure: it falls through to another poll, the same
                    // as when routing disallows dispatch.
                    router.beforeStart()
                } catch (e: Throwable) {
                    router.queued = false
                    router.onFailure(L.text(R.string.usb_start_failed, e.message.orEmpty()))
                    return
                }
            } else {
                false
            }
            if (!prepared) {
                // Poll again until the deadline; dispatch only once the previous owner has gone.
                router.main.postDelayed({
                    startDispatch(generation, router, deadline, backend, resolve, accessory, allowRetry)
                }, POLL_MS)
                return
            }
            // Cleared before the launch, so a failure in the try block reports once and leaves the
            // router idle, with no further poll.
            router.queued = false
            try {
                // With allowRetry, a running instance of the same backend that accepts
                // retryProjection is reused and no new service intent is sent.
                val retriedSameService = allowRetry && when (backend) {
                    UsbBackendLease.Backend.QDLINK -> QdConnectionService.getInstance()?.retryProjection() == true
                    UsbBackendLease.Backend.CARBIT -> CarbitConnectionService.getInstance()?.retryProjection() == true
                }
                // resolvedAccessory is non-null here, because reaching this point needs
                // mayDispatchNow, and a null resolve already returned above.
                if (!retriedSameService && !router.dispatchService(checkNotNull(resolvedAccessory), backend, recovery = false)) {
                    throw IllegalStateException("USB service unavailable")
                }
                // Marked for either backend, and also after a retry, using the accessory resolved
                // at dispatch.
                QdLinkForegroundRecovery.markDispatched(router.app, checkNotNull(resolvedAccessory))
                AppState.log("USB routing: backend=$backend; dispatched; retry=$retriedSameService")
            } catch (e: Throwable) {
                router.onFailure(L.text(R.string.usb_start_failed, e.message.orEmpty()))
            }
        }
    }
}
