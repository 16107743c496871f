/*
 * Sends an Android Auto version request over an already connected socket and gathers framed
 * replies until the version response arrives. exchange runs one loop bounded by an overall
 * deadline. It writes the request through AaWire and resends it while nothing has come back.
 * Before each read it narrows the socket read timeout so that no read blocks past the next resend
 * or the deadline. It reads a four-byte header and then the body that header announces, and hands
 * a type-2 body to parse. receivedBytes and attempts are reset at each exchange and can be read
 * while it runs; running out of time raises Timeout carrying both counts.
 */
package io.privovio.app.auto

import io.privovio.app.R
import io.privovio.app.i18n.L
import io.privovio.app.i18n.UiMessage
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/** Android Auto version request with retries and bounded response assembly. */
class AaVersionHandshake(
    private val timeoutMs: Long = 15_000L,
    private val retryMs: Long = 3_000L,
    private val log: (String) -> Unit = {}
) {
    init {
        require(timeoutMs > 0L && retryMs > 0L)
    }

    data class Version(val major: Int, val minor: Int)

    @Volatile
    var receivedBytes: Int = 0
        private set

    @Volatile
    var attempts: Int = 0
        private set

    fun exchange(
        socket: Socket,
        input: DataInputStream,
        output: DataOutputStream,
        cancelled: () -> Boolean
    ): Version {
        // The loop overwrites the read timeout on every pass, so the original value is saved and
        // restored in the finally block.
        val previousTimeout = socket.soTimeout
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var nextRequestAt = System.nanoTime()
        val header = ByteArray(4)
        var position = 0
        var current: ByteArray? = null
        var messageBudget = 0
        receivedBytes = 0
        attempts = 0
        return try {
            while (!cancelled()) {
                val now = System.nanoTime()
                if (now >= deadline) throw Timeout(receivedBytes, attempts)
                // Resend the request while the peer stays silent, at most three times.
                if (attempts == 0 || (receivedBytes == 0 && attempts < 3 && now >= nextRequestAt)) {
                    AaWire.write(output, AaWire.Packet(0, 3, AaWire.message(1, byteArrayOf(0, 1, 0, 2))))
                    attempts++
                    nextRequestAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(retryMs)
                    log("AA version: request=$attempts, version=1.2, receivedBytes=$receivedBytes")
                    if (attempts == 1) log(
                        "AA version: writtenFrame=00 03 00 06 00 01 00 01 00 02; " +
                            "peer=${socket.inetAddress?.hostAddress}; local=${socket.localAddress?.hostAddress}"
                    )
                }
                // Once any byte has arrived, or three requests have been sent, reads wait only for
                // the overall deadline.
                val waitUntil = if (receivedBytes == 0 && attempts < 3) {
                    minOf(deadline, nextRequestAt)
                } else deadline
                // For example, 2400 ms left until the next resend gives a 2400 ms timeout. The
                // floor of 1 keeps a passed deadline from becoming 0, which Socket treats as no
                // timeout.
                socket.soTimeout = TimeUnit.NANOSECONDS.toMillis(waitUntil - System.nanoTime())
                    .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
                // The 4-byte header is read first, then the body it announces.
                val target = current ?: header
                val count = try {
                    input.read(target, position, target.size - position)
                } catch (_: SocketTimeoutException) { continue }
                if (count < 0) throw EOFException("AA закрыл соединение при согласовании: получено $receivedBytes")
                if (count == 0) continue
                position += count
                receivedBytes += count
                // On a short read, position keeps the offset so the next read resumes filling the
                // same buffer.
                if (position < target.size) continue
                if (current == null) {
                    // The length is big-endian in header bytes 2–3; a header of 00 03 00 08
                    // announces an 8-byte body.
                    val length = u16(header, 2)
                    if (header[0].toInt() != 0 || header[1].toInt() != 3 || length < 2)
                        throw IOException("Некорректный заголовок ответа версии AA")
                    current = ByteArray(length)
                    position = 0
                    continue
                }
                val bodyType = AaWire.type(current)
                log("AA version: responseType=$bodyType, payloadBytes=${current.size}, receivedBytes=$receivedBytes")
                // Other message types are discarded; the ninth discarded message aborts the
                // exchange.
                if (bodyType == 2) return parse(current)
                messageBudget++
                if (messageBudget > 8) throw IOException("AA прислал слишком много сообщений вместо ответа версии")
                position = 0
                current = null
            }
            // Reached only when cancelled() returns true.
            throw IOException("Согласование AA остановлено")
        } finally {
            log("AA version: finished, requests=$attempts, receivedBytes=$receivedBytes")
            // Restoring the timeout on a closed socket would throw, so the restore is skipped for
            // a closed socket.
            if (!socket.isClosed) runCatching { socket.soTimeout = previousTimeout }
        }
    }

    class Timeout(val receivedBytes: Int, val attempts: Int) : IOException() {
        /**
         * True once any byte has arrived, which is exactly the case AaVersionConnection does not
         * retry.
         */
        val allowsRecovery: Boolean
            get() = receivedBytes > 0
        val userMessage: UiMessage
            get() = when {
                receivedBytes == 0 -> L.message(R.string.aa_silent_server)
                else -> L.message(R.string.aa_partial_version_timeout, receivedBytes, attempts)
            }
        override val message: String
            get() = userMessage.toString()
    }

    companion object {
        /**
         * Needs at least 8 bytes: major at 2–3, minor at 4–5, and a signed status at 6–7. Status
         * bytes ff ff read as -1 and are rejected. Any minor value is accepted as long as major is
         * 1 and status is 0.
         */
        fun parse(payload: ByteArray): Version {
            if (payload.size < 8 || AaWire.type(payload) != 2)
                throw IOException("Неполный ответ версии Android Auto")
            val major = u16(payload, 2)
            val minor = u16(payload, 4)
            val status = u16(payload, 6).toShort().toInt()
            if (major != 1 || status != 0)
                throw IOException("AA отклонил версию: $major.$minor, status=$status")
            return Version(major, minor)
        }

        /**
         * Reads an unsigned big-endian 16-bit value; the bytes 01 02 give 258.
         */
        private fun u16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
    }
}
