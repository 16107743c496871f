/*
 * Runs one Bluetooth profile check at a time through a Backend and reports its decision to the
 * caller's callback. All state changes run on the single-thread serial executor, while backend
 * calls run on the two-thread worker pool and post their results back to serial. A check moves
 * from prepare to open to connected, where it queries the proxy and then releases it. A timeout,
 * close, lost service or failure ends the check early through finish. outstanding counts worker
 * tasks and the held bind slot, so a new check is refused as busy until the late proxies of the
 * previous check are released.
 */
package io.privovio.app.connection

import io.privovio.protocol.QdLinkV2Session
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CarBluetoothProbeController<P : Any>(
    private val backend: Backend<P>,
    private val timeoutMs: Long = 2500L
) : AutoCloseable {
    interface Backend<P> {
        fun hasPermission(): Boolean
        fun prepare(): String?
        fun open(profile: Int, listener: Listener<P>): Boolean
        fun connectedAddresses(proxy: P): List<String?>
        fun release(profile: Int, proxy: P)
    }

    interface Listener<P> {
        fun connected(profile: Int, proxy: P)
        fun disconnected()
    }

    /**
     * Holds per-check state, touched only on the serial thread except retired, which worker tasks
     * also read.
     */
    private class Request<P>(
        val policy: CarBluetoothProbePolicy,
        val callback: (CarBluetoothProbePolicy.Decision) -> Unit
    ) {
        var timeout: ScheduledFuture<*>? = null
        var openReturned = false
        var accepted = false
        var proxyHandled = false
        var bindReleased = false
        var queryStarted = false
        var snapshotReady = false
        /**
         * The identity map lets connected skip a proxy that is delivered twice.
         */
        val proxies = IdentityHashMap<P, Boolean>()
        @Volatile var retired = false
    }

    private val closed = AtomicBoolean()
    /**
     * Cancelled timeouts leave the queue, and the core thread exits after 10 s idle, so an idle
     * controller holds no threads.
     */
    private val serial = ScheduledThreadPoolExecutor(1, threads("qd-car-bt-state")).apply {
        removeOnCancelPolicy = true
        setKeepAliveTime(10L, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }
    private val worker = ThreadPoolExecutor(
        2, 2, 10L, TimeUnit.SECONDS, LinkedBlockingQueue(), threads("qd-car-bt-query")
    ).apply { allowCoreThreadTimeOut(true) }
    private var current: Request<P>? = null
    private var outstanding = 0

    init { require(timeoutMs > 0) }

    fun check(address: String, callback: (CarBluetoothProbePolicy.Decision) -> Unit) {
        serial.execute {
            val policy = CarBluetoothProbePolicy(address)
            if (closed.get()) return@execute deliver(callback, policy.stop("closed")!!)
            // Busy also covers a finished request whose worker tasks or bind slot are still
            // outstanding.
            if (current != null || outstanding != 0) {
                return@execute deliver(callback, policy.stop("busy")!!)
            }
            if (BluetoothProbePolicy.normalizeAddress(address) == null) {
                return@execute deliver(callback, policy.stop("invalid_address")!!)
            }

            val request = Request<P>(policy, callback)
            current = request
            // With the default 2500 ms, a check still unanswered after 2.5 s ends with "timeout";
            // later results fail isCurrent and are dropped.
            request.timeout = serial.schedule(Runnable {
                finish(request, request.policy.stop("timeout"))
            }, timeoutMs, TimeUnit.MILLISECONDS)
            outstanding += 1
            worker.execute { prepare(request) }
        }
    }

    private fun permission(): Boolean = try {
        backend.hasPermission()
    } catch (_: RuntimeException) {
        false
    }

    private fun prepare(request: Request<P>) {
        val result = try {
            when {
                closed.get() || request.retired -> "closed"
                !permission() -> "permission_denied"
                else -> backend.prepare()
            }
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (_: RuntimeException) {
            "query_error"
        }
        // The result returns to serial; if the request has finished meanwhile, it is ignored.
        serial.execute {
            outstanding -= 1
            if (!isCurrent(request)) return@execute
            if (result != null) return@execute finish(request, request.policy.stop(result))
            // This count covers the open task and its bind slot; releaseBindIfDone gives it back,
            // not the return of open.
            outstanding += 1
            worker.execute { open(request) }
        }
    }

    private fun open(request: Request<P>) {
        var result = "unavailable"
        var accepted = false
        try {
            if (!closed.get() && !request.retired) {
                if (!permission()) result = "permission_denied"
                else {
                    // The listener may be called on any thread, so each callback is posted to
                    // serial.
                    accepted = backend.open(CarBluetoothProbePolicy.A2DP, object : Listener<P> {
                        override fun connected(profile: Int, proxy: P) {
                            serial.execute { this@CarBluetoothProbeController.connected(request, profile, proxy) }
                        }

                        override fun disconnected() {
                            serial.execute {
                                // A disconnect after the snapshot was taken is ignored, because
                                // the addresses have already been read.
                                if (isCurrent(request) && !request.snapshotReady) {
                                    finish(request, request.policy.stop("service_lost"))
                                }
                            }
                        }
                    })
                }
            }
        } catch (_: SecurityException) {
            result = "permission_denied"
        } catch (_: RuntimeException) {
            result = "query_error"
        }

        serial.execute {
            request.openReturned = true
            request.accepted = accepted
            // A rejected or failed open ends the request with its reason; the default reason is
            // "unavailable".
            if (!accepted && isCurrent(request)) finish(request, request.policy.stop(result))
            releaseBindIfDone(request)
        }
    }

    private fun connected(request: Request<P>, profile: Int, proxy: P) {
        if (request.proxies.put(proxy, true) != null) return
        // Only the first A2DP proxy of a current request is queried; any other proxy is only
        // released.
        val queryRequest = profile == CarBluetoothProbePolicy.A2DP && !request.queryStarted && isCurrent(request)
        request.queryStarted = true
        // A non-A2DP proxy ends the request but still goes through the release below.
        if (profile != CarBluetoothProbePolicy.A2DP && isCurrent(request)) {
            finish(request, request.policy.stop("unexpected_profile"))
        }
        outstanding += 1
        worker.execute {
            var addresses: List<String?>? = null
            // The default covers both a denied permission and a SecurityException, which leaves
            // result unchanged.
            var result: String? = "permission_denied"
            try {
                if (!queryRequest || closed.get() || request.retired) result = "unavailable"
                else if (permission()) {
                    addresses = backend.connectedAddresses(proxy)
                    result = null
                }
            } catch (_: SecurityException) {
            } catch (_: RuntimeException) {
                result = "query_error"
            }
            serial.execute {
                // This is set before release, so a disconnect caused by closing the proxy does not
                // end the request as service_lost.
                if (queryRequest) request.snapshotReady = true
                worker.execute {
                    try { backend.release(profile, proxy) } catch (_: RuntimeException) {}
                    serial.execute {
                        outstanding -= 1
                        request.proxyHandled = true
                        if (queryRequest && isCurrent(request)) {
                            val decision = when {
                                // Permission is checked again, so a revoke during the query gives
                                // permission_denied rather than the observed addresses.
                                !permission() -> request.policy.stop("permission_denied")
                                result != null -> request.policy.stop(result)
                                else -> request.policy.observed(profile, checkNotNull(addresses))
                            }
                            finish(request, decision)
                        }
                        releaseBindIfDone(request)
                    }
                }
            }
        }
    }

    /**
     * The bind slot is returned once open has returned. If a proxy was or may be delivered, it
     * also waits until that proxy is released or the request has finished, so an accepted open
     * whose proxy never arrives does not hold the slot. A late proxy is still released by its own
     * task.
     */
    private fun releaseBindIfDone(request: Request<P>) {
        if (request.bindReleased || !request.openReturned) return
        if (!request.retired && (request.accepted || request.proxies.isNotEmpty())) {
            if (!request.proxyHandled) return
        }
        request.bindReleased = true
        outstanding -= 1
    }

    private fun isCurrent(request: Request<P>): Boolean =
        !closed.get() && current === request && !request.retired

    private fun finish(request: Request<P>, decision: CarBluetoothProbePolicy.Decision?) {
        // A null decision, or a request that is no longer current, changes nothing, so each
        // request delivers at most once.
        if (decision == null || current !== request) return
        request.retired = true
        request.timeout?.cancel(false)
        current = null
        releaseBindIfDone(request)
        deliver(request.callback, decision)
    }

    private fun deliver(
        callback: (CarBluetoothProbePolicy.Decision) -> Unit,
        decision: CarBluetoothProbePolicy.Decision
    ) {
        // Once the controller is closed, every callback receives UNAVAILABLE with "closed",
        // whatever the decision.
        val terminal = if (closed.get()) {
            CarBluetoothProbePolicy.Decision(QdLinkV2Session.BluetoothComparison.UNAVAILABLE, "closed")
        } else decision
        // Exceptions from the callback are swallowed, so they cannot abort the serial task that is
        // delivering it.
        try {
            callback(terminal)
        } catch (_: RuntimeException) {
        }
    }

    override fun close() {
        // Only the first close takes effect; the pending request is finished on serial. The
        // executors stay alive and their idle threads end by timeout.
        if (!closed.compareAndSet(false, true)) return
        serial.execute { current?.let { finish(it, it.policy.stop("closed")) } }
    }

    /**
     * Daemon threads do not keep the process alive.
     */
    private fun threads(name: String) = ThreadFactory { r ->
        Thread(r, name).apply { isDaemon = true }
    }
}
