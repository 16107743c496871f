package io.privovio.app.auto

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Owns the TCP preconnection and at most one additional socket that is used for
 * the Android Auto version request.
 */
class AaVersionConnection(
    private val address: InetSocketAddress = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 5277),
    private val handshakeTimeoutMs: Long = 15_000L,
    private val requestRetryMs: Long = 3_000L,
    private val reconnectDelayMs: Long = 1_500L,
    private val log: (String) -> Unit = {}
) {
    init {
        // The two timeouts must be positive, while a zero reconnect delay is allowed and simply
        // skips the wait loop in connect.
        require(handshakeTimeoutMs > 0L && requestRetryMs > 0L && reconnectDelayMs >= 0L)
    }

    // Returned only after a completed version handshake; from then on the caller holds the open
    // socket and its two streams.
    data class Connected(
        val socket: Socket,
        val input: DataInputStream,
        val output: DataOutputStream,
        val version: AaVersionHandshake.Version
    )

    // Counts the sockets created by connect; it also makes each instance single-use, because
    // connect refuses to run unless it is still zero.
    @Volatile
    var attempts: Int = 0
        private set

    @Volatile
    private var handshake: AaVersionHandshake? = null

    // Reflects only the handshake currently in use, and is zero before the first attempt starts.
    val versionRequests: Int get() = handshake?.attempts ?: 0

    val versionReceivedBytes: Int get() = handshake?.receivedBytes ?: 0

    // Holds the request and byte counts of handshakes already replaced, so the totals span both
    // sockets.
    @Volatile
    private var previousRequests: Int = 0

    @Volatile
    private var previousBytes: Int = 0

    val totalRequests: Int get() = previousRequests + versionRequests
    val totalReceivedBytes: Int get() = previousBytes + versionReceivedBytes

    fun connect(
        allowFreshRetry: () -> Boolean,
        cancelled: () -> Boolean,
        onSocket: (Socket) -> Unit,
        onStage: (String) -> Unit
    ): Connected {
        check(attempts == 0) { "A version connection can only be started once" }
        // The retry limit is fixed once here; later calls to allowFreshRetry can only cancel a
        // pending retry, never add one.
        val maxAttempts = if (allowFreshRetry()) 2 else 1
        while (attempts < maxAttempts) {
            ensureActive(cancelled)
            // Folds the outgoing handshake's counts in before it is replaced. For example, a
            // silent first socket that sent 3 requests leaves previousRequests at 3, and
            // totalRequests reads 4 after the fresh socket's first send.
            previousRequests = totalRequests
            previousBytes = totalReceivedBytes
            val currentHandshake = AaVersionHandshake(handshakeTimeoutMs, requestRetryMs, log)
            handshake = currentHandshake
            attempts++
            val socket = Socket()
            try {
                // The caller receives the socket before the blocking connect and handshake begin.
                onSocket(socket)
                ensureActive(cancelled)
                onStage("tcp-connect")
                socket.tcpNoDelay = true
                socket.soTimeout = 30_000
                // Waits up to 2.5 s to connect. The 30 s read timeout set above is what exchange
                // restores when it finishes.
                socket.connect(address, 2_500)
                log(
                    "AA TCP: attempt=${attempts}/${maxAttempts}; " +
                        "peer=${socket.remoteSocketAddress}; local=${socket.localSocketAddress}"
                )
                val input = DataInputStream(socket.getInputStream())
                val output = DataOutputStream(socket.getOutputStream())
                onStage("version")
                val version = currentHandshake.exchange(socket, input, output, cancelled)
                // A cancellation noticed after a successful handshake still fails the call, and
                // the catch below closes the socket.
                ensureActive(cancelled)
                return Connected(socket, input, output, version)
            } catch (e: Exception) {
                // Every failure closes this socket before deciding whether a second one is
                // allowed.
                runCatching { socket.close() }
                // Retry exactly once on a fresh socket, and only when no
                // response byte was received.
                val silentClose = e is AaVersionHandshake.Timeout &&
                    e.receivedBytes == 0 && attempts < maxAttempts && allowFreshRetry()
                // Any other failure, including cancellation, propagates unchanged.
                if (!silentClose) throw e
                ensureActive(cancelled)
                log("AA version: silent TCP attempt=$attempts; closed; one fresh connection in ${reconnectDelayMs}")
                onStage("version-reconnect")
                // Sleeps in slices of at most 50 ms, checking cancellation and retry permission
                // before each slice. A 1500 ms delay therefore takes about 30 slices.
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(reconnectDelayMs)
                while (System.nanoTime() < deadline) {
                    ensureActive(cancelled)
                    if (!allowFreshRetry()) throw e
                    val remaining = TimeUnit.NANOSECONDS.toMillis(
                        deadline - System.nanoTime()
                    ).coerceIn(1L, 50L)
                    Thread.sleep(remaining)
                }
                // Permission is checked once more because it may have changed during the last
                // sleep.
                if (!allowFreshRetry()) throw e
            }
        }
        throw IllegalStateException("Version connection attempt limit exceeded")
    }

    private fun ensureActive(cancelled: () -> Boolean) {
        if (cancelled()) throw IOException("Android Auto connection cancelled")
    }
}
