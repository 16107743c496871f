/*
 * Frames Android Auto messages on a byte stream and rebuilds fragmented ones per channel. Each
 * frame is a channel byte, a flags byte and a big-endian 16-bit payload size, followed by a 4-byte
 * total only on first fragments; the low two flag bits give the fragment kind. read and write
 * handle one frame each, message and type add or read the 2-byte big-endian message type, and
 * Assembler joins fragments while capping the memory held by unfinished messages across all
 * channels.
 */
package io.privovio.app.auto

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

internal object AaWire {
    const val MAX_MESSAGE = 4 * 1024 * 1024
    const val MAX_PENDING_BYTES = 8 * 1024 * 1024

    data class Packet(
        val channel: Int,
        val flags: Int,
        val payload: ByteArray,
        val total: Int? = null,
    )

    fun requireServiceChannel(channel: Int) {
        if (channel !in intArrayOf(0, 1, 2, 3, 5, 7)) throw IOException("Undeclared AA channel: $channel")
    }

    fun read(input: DataInputStream): Packet {
        val channel = input.readUnsignedByte()
        val flags = input.readUnsignedByte()
        // The size is read as unsigned, so sizes up to 65,535 round-trip even though write stores
        // them with toShort. For example, 40,000 is written as -25,536 and read back as 40,000.
        val size = input.readUnsignedShort()
        // A first fragment (frame type 1) carries the total message length
        val total = if (flags and 0x03 == 1) input.readInt() else null
        val bounded = size != 0 && (total == null || total in 2..MAX_MESSAGE)
        // The upper flag nibble must be clear and empty payloads are refused. A first fragment
        // must announce a total between 2 bytes and MAX_MESSAGE. The payload is then read fully,
        // blocking until all of it arrives.
        if (flags and 0xF0 != 0 || !bounded) throw IOException("Некорректный заголовок Android Auto")
        val payload = ByteArray(size).also(input::readFully)
        return Packet(channel, flags, payload, total)
    }

    fun write(output: DataOutputStream, packet: Packet) {
        // Violations here throw IllegalArgumentException rather than IOException.
        require(packet.payload.size in 1..<65_536 && packet.channel in 0..<256 && packet.flags in 0..<16)
        require((packet.flags and 0x03 == 1) == (packet.total != null))
        require(packet.total == null || packet.total in 2..MAX_MESSAGE)
        val frame = ByteBuffer.allocate(4 + (if (packet.total != null) 4 else 0) + packet.payload.size)
            .put(packet.channel.toByte())
            .put(packet.flags.toByte())
            .putShort(packet.payload.size.toShort())
        packet.total?.let(frame::putInt)
        output.write(frame.put(packet.payload).array())
        output.flush()
    }

    fun message(type: Int, body: ByteArray = ByteArray(0)): ByteArray = byteArrayOf(
        (type ushr 8).toByte(), type.toByte()
    ) + body

    fun type(data: ByteArray): Int {
        if (data.size < 2) throw IOException("Короткое сообщение Android Auto")
        return ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
    }

    class Assembler {
        private data class Pending(val total: Int, val out: ByteArrayOutputStream)
        private val pending = HashMap<Int, Pending>()
        /**
         * Holds the sum of announced totals of all open messages, reserved at the first fragment
         * so the cap applies before any further data arrives.
         */
        private var reservedBytes = 0

        private fun remove(channel: Int): Pending? = pending.remove(channel)?.also { reservedBytes -= it.total }

        /**
         * Every check here works on plain, not packet.payload, and each violation throws
         * IOException.
         */
        fun accept(packet: Packet, plain: ByteArray): ByteArray? {
            if (packet.channel !in 0..<256) throw IOException("Invalid AA channel")
            if (plain.size > MAX_MESSAGE) throw IOException("Слишком большое сообщение AA")
            return when (packet.flags and 0x03) {
                // Unfragmented message
                3 -> {
                    if (remove(packet.channel) != null) throw IOException("Прерванный пакет AA")
                    type(plain)
                    plain
                }
                // First fragment
                1 -> {
                    type(plain)
                    if (pending.containsKey(packet.channel)) throw IOException("Повторное начало пакета AA")
                    val total = packet.total ?: throw IOException("Нет длины AA")
                    // A first fragment must leave bytes for later ones. For example, with 6 MiB
                    // already reserved, a 3 MiB total exceeds the remaining 2 MiB and is refused.
                    if (total !in 2..MAX_MESSAGE || plain.size >= total) throw IOException("Длина AA")
                    if (total > MAX_PENDING_BYTES - reservedBytes) throw IOException("AA fragment memory limit exceeded")
                    pending[packet.channel] = Pending(total, ByteArrayOutputStream().apply { write(plain) })
                    reservedBytes += total
                    null
                }
                // Middle (0) or last (2) fragment
                else -> {
                    val item = pending[packet.channel] ?: throw IOException("Фрагмент AA без начала")
                    if (item.out.size() + plain.size > item.total) throw IOException("Переполнение AA")
                    item.out.write(plain)
                    if (packet.flags and 0x03 == 2) {
                        // The entry and its reservation are released before the length check, so
                        // an incomplete message still frees its slot. For example, a total of 10
                        // sent as 4+3+3 bytes returns all 10.
                        remove(packet.channel)
                        if (item.out.size() != item.total) throw IOException("Неполный пакет AA")
                        item.out.toByteArray()
                    } else null
                }
            }
        }
    }
}
