/*
 * Reads one packet while tightening the socket timeout. Before video starts, every read may wait
 * only for what remains of a 120-second window measured from construction; after video starts,
 * each read gets 30 seconds.
 */
package io.privovio.app.auto

import java.io.DataInputStream
import java.io.FilterInputStream
import java.net.Socket
import java.net.SocketTimeoutException

internal class AaStartupWait(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val startedAt = nowMs()

    fun read(socket: Socket, input: DataInputStream, videoStarted: Boolean): AaWire.Packet {
        // The timeout is reset before every underlying read, so a packet spread over several reads
        // still honours the shrinking window.
        val bounded = DataInputStream(object : FilterInputStream(input) {
            override fun read(): Int { socket.soTimeout = readTimeoutMs(videoStarted); return input.read() }
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                socket.soTimeout = readTimeoutMs(videoStarted)
                return input.read(bytes, offset, length)
            }
        })
        return AaWire.read(bounded)
    }

    fun readTimeoutMs(videoStarted: Boolean): Int = if (videoStarted) 30_000 else {
        // For example, 100 s after construction this yields 20000 ms. At or past 120 s it throws
        // Expired, which callers catching SocketTimeoutException also receive.
        val remaining = 120_000L - (nowMs() - startedAt)
        if (remaining <= 0) throw Expired()
        remaining.coerceAtMost(120_000L).toInt()
    }

    class Expired : SocketTimeoutException("Android Auto did not start video within the setup window")
}
