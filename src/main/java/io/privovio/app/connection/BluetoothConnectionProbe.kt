/*
 * Answers one connection query at a time, running Bluetooth calls on a two-thread worker pool
 * while a single-thread serial executor owns all request and slot state. check() registers a
 * Request and a 2.5 s timeout, and prepare() checks permission and adapter state. One Slot per
 * profile then asks the adapter for a profile proxy, whose listener hands back to the serial queue
 * so the device's connection state can be read. Every outcome goes through BluetoothProbePolicy,
 * and finish() delivers its first Decision once. The outstanding counter tracks queued worker
 * tasks and unreleased slots, so check() answers busy until all work of the previous request has
 * drained.
 */
package io.privovio.app.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Checks whether a device is connected over the A2DP or headset profile.
internal class BluetoothConnectionProbe(context: Context) : AutoCloseable {
    /**
     * Reason is either a policy Decision string such as "confirmed;a2dp=connected;hfp=pending" or
     * a bare code ("closed", "busy", "invalid_address") produced without the policy.
     */
    data class Result(
        val connected: Boolean,
        val reason: String,
    )

    private val context = context.applicationContext
    private val closed = AtomicBoolean()
    /**
     * Owns current, outstanding, every Slot field and the timeout; every change to them is posted
     * here, so none needs a lock. allowCoreThreadTimeOut needs a positive keep-alive, so the
     * keep-alive is set first, and removeOnCancelPolicy drops cancelled timeouts from the queue at
     * once.
     */
    private val serial = ScheduledThreadPoolExecutor(1, threads("qd-bt-state")).apply {
        removeOnCancelPolicy = true
        setKeepAliveTime(10L, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    }
    /**
     * Runs the Bluetooth calls that can block or throw, off the serial thread; two threads let
     * both profile proxies be requested at the same time.
     */
    private val worker = ThreadPoolExecutor(
        2, 2, 10L, TimeUnit.SECONDS,
        LinkedBlockingQueue(), threads("qd-bt-query"),
    ).apply { allowCoreThreadTimeOut(true) }
    /**
     * The request still awaiting a decision; read and written only on the serial thread and
     * cleared by finish().
     */
    private var current: Request? = null
    /**
     * Counts queued worker tasks plus slots not yet released; check() answers busy while it is
     * non-zero, even after current has become null.
     */
    private var outstanding = 0

    fun check(address: String, callback: (Result) -> Unit) {
        serial.execute {
            // Early rejections create no Request, so they touch neither the timeout nor the
            // counter.
            if (closed.get()) return@execute deliver(callback, Result(false, "closed"))
            if (current != null || outstanding != 0) {
                return@execute deliver(callback, Result(false, "busy"))
            }
            val requested = BluetoothProbePolicy.normalizeAddress(address)
                ?: return@execute deliver(callback, Result(false, "invalid_address"))
            val request = Request(requested, callback)
            current = request
            // The timeout runs on the same serial thread, so it cannot race finish(); a late run
            // does nothing because current no longer matches and the policy returns null once
            // finished.
            request.timeout = serial.schedule(Runnable {
                finish(request, request.policy.stop("timeout"))
            }, TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // One unit for the prepare task, given back when its result is posted below.
            outstanding++
            worker.execute { prepare(request) }
        }
    }

    /**
     * Runs on a worker; exceptions become a barrier string so the serial step below still runs and
     * gives back the counter unit.
     */
    private fun prepare(request: Request) {
        var barrier: String? = null
        var adapter: BluetoothAdapter? = null
        try {
            when {
                // A retired request or a closed probe skips the system calls; the serial step then
                // drops it because it is no longer current.
                closed.get() || request.retired -> barrier = "closed"
                !hasPermission(context) -> barrier = "permission_denied"
                else -> {
                    adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                    when {
                        adapter == null -> barrier = "adapter_unavailable"
                        !adapter.isEnabled -> barrier = "bluetooth_off"
                    }
                }
            }
        } catch (_: SecurityException) {
            barrier = "permission_denied"
        } catch (_: RuntimeException) {
            barrier = "query_error"
        }
        val selected = barrier
        val selectedAdapter = adapter
        serial.execute {
            outstanding--
            if (!isCurrent(request)) return@execute
            if (selected != null) {
                return@execute finish(request, request.policy.stop(selected))
            }
            // Two units, one per slot, each returned by releaseSlotIfDone; selected being null
            // means the adapter was fetched, so the non-null assertion holds.
            outstanding += 2
            intArrayOf(BluetoothProbePolicy.A2DP, BluetoothProbePolicy.HEADSET).forEach { profile ->
                val slot = Slot(request, profile, selectedAdapter!!)
                request.slots += slot
                worker.execute { open(slot) }
            }
        }
    }

    private fun open(slot: Slot) {
        var accepted = false
        // Stays unavailable when getProfileProxy returns false or is skipped because the probe is
        // closed or the request retired.
        var barrier = "unavailable"
        try {
            if (!closed.get() && !slot.request.retired) {
                accepted = slot.adapter.getProfileProxy(context, object :
                    BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        serial.execute { connected(slot, profile, proxy) }
                    }

                    override fun onServiceDisconnected(profile: Int) {
                        serial.execute {
                            // A lost service counts as this slot's observation only while the
                            // request is current and nothing was observed yet.
                            if (isCurrent(slot.request)) observe(slot, "service_lost")
                        }
                    }
                }, slot.profile)
            }
        } catch (_: SecurityException) {
            barrier = "permission_denied"
        } catch (_: RuntimeException) {
            barrier = "query_error"
        }
        serial.execute {
            slot.openReturned = true
            slot.accepted = accepted
            // With no listener registered no proxy will come, so the slot is observed now; two
            // refusals end the policy as not_confirmed.
            if (!accepted && isCurrent(slot.request)) observe(slot, barrier)
            releaseSlotIfDone(slot)
        }
    }

    private fun connected(slot: Slot, profile: Int, proxy: BluetoothProfile) {
        // A proxy already seen for this slot is ignored, so a repeated callback neither queries
        // nor closes it twice.
        if (slot.proxies.put(proxy, true) != null) return
        // Only the first proxy of the requested profile on a current, unobserved request is
        // queried; any other proxy is still closed below.
        val query = profile == slot.profile && !slot.observed &&
            !slot.queryStarted && isCurrent(slot.request)
        slot.queryStarted = true
        // A proxy for another profile ends this slot as unavailable instead of leaving it pending
        // until the timeout.
        if (profile != slot.profile && isCurrent(slot.request)) {
            observe(slot, "unavailable")
        }
        // Held for the worker task, so busy lasts until the proxy is closed even after the request
        // has finished.
        outstanding++
        worker.execute {
            val state = if (query) read(slot, proxy) else "unavailable"
            try {
                slot.adapter.closeProfileProxy(profile, proxy)
            } catch (_: RuntimeException) {
                // A failed close must not keep the slot from being released.
            }
            serial.execute {
                outstanding--
                slot.proxyHandled = true
                if (query && isCurrent(slot.request)) observe(slot, state)
                releaseSlotIfDone(slot)
            }
        }
    }

    private fun read(slot: Slot, proxy: BluetoothProfile): String =
        try {
            if (closed.get() || slot.request.retired) "unavailable"
            else if (!hasPermission(context)) "permission_denied"
            else {
                val device = slot.adapter.getRemoteDevice(slot.request.address)
                val state = proxy.getConnectionState(device)
                if (BluetoothProbePolicy.connectedTo(
                        slot.request.address,
                        device.address,
                        state,
                    )
                ) {
                    "connected"
                } else {
                    // A connected state that does not match the requested device
                    // is not a confirmation.
                    BluetoothProbePolicy.stateName(state).let {
                        if (it == "connected") "unknown" else it
                    }
                }
            }
        } catch (_: SecurityException) {
            "permission_denied"
        } catch (_: RuntimeException) {
            "query_error"
        }

    /**
     * A slot gives at most one observation; the policy returns null while the other profile is
     * still pending.
     */
    private fun observe(slot: Slot, state: String) {
        if (slot.observed) return
        slot.observed = true
        finish(slot.request, slot.request.policy.observed(slot.profile, state))
    }

    private fun releaseSlotIfDone(slot: Slot) {
        // A slot is released once open() has returned and either no listener was registered and no
        // proxy arrived, or a proxy has been closed, or the request has finished, since a proxy may
        // never arrive (a late one is still closed by its own task).
        if (!slot.released && slot.openReturned &&
            ((!slot.accepted && slot.proxies.isEmpty()) || slot.proxyHandled || slot.request.retired)
        ) {
            // The released flag makes each slot return its single unit once, although several
            // paths call this.
            slot.released = true
            outstanding--
        }
    }

    /**
     * Drops stale work for a request that finished, was replaced, or belongs to a closed probe.
     */
    private fun isCurrent(request: Request): Boolean =
        !closed.get() && current === request && !request.retired

    private fun finish(request: Request, decision: BluetoothProbePolicy.Decision?) {
        // A null decision means the policy had already finished; current !== request means this
        // request was already delivered.
        if (decision == null || current !== request) return
        request.retired = true
        request.timeout?.cancel(false)
        current = null
        // Slots whose proxy never arrived are released here, since retired now meets their release
        // condition.
        request.slots.forEach(::releaseSlotIfDone)
        deliver(request.callback, if (closed.get()) Result(false, "closed") else
            Result(decision.connected, decision.reason))
    }

    private fun deliver(callback: (Result) -> Unit, result: Result) {
        try {
            // Checked again at delivery, so a close() landing between decision and callback still
            // reports closed.
            callback(if (closed.get()) Result(false, "closed") else result)
        } catch (_: RuntimeException) {
            // A failing callback must not break the serial queue.
        }
    }

    override fun close() {
        // Only the first call acts; idle threads of both pools exit after their 10 s keep-alive.
        if (!closed.compareAndSet(false, true)) return
        // Teardown does not wait for running queries.
        serial.execute {
            val request = current
            if (request != null) finish(request, request.policy.stop("closed"))
        }
    }

    private class Request(
        val address: String,
        val callback: (Result) -> Unit,
    ) {
        /**
         * Each request has its own policy, so decisions of an earlier request cannot leak into it.
         */
        val policy = BluetoothProbePolicy()
        var timeout: ScheduledFuture<*>? = null
        val slots = ArrayList<Slot>()

        /**
         * Volatile because prepare, open and read check it on worker threads while the serial
         * thread writes it.
         */
        @Volatile
        var retired = false
    }

    // Slot state is only touched on the serial queue. Proxies are matched by
    // identity so a repeated connection callback for the same proxy is handled once.
    private class Slot(
        val request: Request,
        val profile: Int,
        val adapter: BluetoothAdapter,
    ) {
        val proxies = IdentityHashMap<BluetoothProfile, Boolean>()
        /**
         * accepted holds getProfileProxy's return value; the other flags only go from false to
         * true and are never reset.
         */
        var accepted = false
        var observed = false
        var openReturned = false
        var proxyHandled = false
        var queryStarted = false
        var released = false
    }

    companion object {
        /**
         * Covers the whole request, from prepare through both proxy queries; profiles not yet
         * observed when it fires show as pending in the reason.
         */
        private const val TIMEOUT_MS = 2_500L

        fun hasPermission(context: Context): Boolean =
            // BLUETOOTH_CONNECT is required from API 31 on, BLUETOOTH before.
            context.checkSelfPermission(
                if (Build.VERSION.SDK_INT >= 31) {
                    "android.permission.BLUETOOTH_CONNECT"
                } else {
                    "android.permission.BLUETOOTH"
                },
            ) == PackageManager.PERMISSION_GRANTED

        /**
         * Daemon threads do not keep the JVM from exiting; the names identify each pool's threads.
         */
        private fun threads(name: String): ThreadFactory = ThreadFactory { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
    }
}
