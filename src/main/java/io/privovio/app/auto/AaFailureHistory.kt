package io.privovio.app.auto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.time.Instant
import java.util.ArrayDeque
import java.util.zip.CRC32

/**
 * The newest AA failures across runs, kept by AaDiagnostics and stored by AaFailureArchive. The
 * caps keep encode() within the archive's 435,668-byte write limit.
 */
class AaFailureHistory {
    private class Entry(val time: Long, val kind: String, val report: String)

    private val entries = ArrayDeque<Entry>()

    fun record(kind: String, report: String) =
        add(Entry(System.currentTimeMillis(), kind.take(MAX_KIND), report.take(MAX_REPORT)))

    private fun add(entry: Entry) {
        entries.addLast(entry)
        // Only the newest entries are kept.
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    fun report(): String = if (entries.isEmpty()) "Записей нет." else entries.joinToString("\n\n") {
        "${Instant.ofEpochMilli(it.time)} kind=${it.kind}\n${it.report}"
    }

    /**
     * Layout: magic, entry count, then per entry the time and the UTF-8 kind and report, each
     * with an int length; a CRC32 of everything before it closes the file.
     */
    fun encode(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeInt(MAGIC)
            writeInt(entries.size)
            entries.forEach { entry ->
                writeLong(entry.time)
                listOf(entry.kind, entry.report).forEach {
                    val text = it.toByteArray()
                    writeInt(text.size)
                    write(text)
                }
            }
        }
        val crc = CRC32().apply { update(bytes.toByteArray()) }
        DataOutputStream(bytes).writeInt(crc.value.toInt())
        return bytes.toByteArray()
    }

    companion object {
        private const val MAGIC = 0x41414648
        private const val MAX_ENTRIES = 8
        private const val MAX_KIND = 200
        private const val MAX_REPORT = 16_000
        /** The largest history AaFailureArchive writes or decode accepts. */
        internal const val MAX_BYTES = 435_668

        /** Throws IOException when [bytes] are oversized, damaged or not a history. */
        fun decode(bytes: ByteArray): AaFailureHistory {
            if (bytes.size > MAX_BYTES) throw IOException("AA failure history is too large")
            if (bytes.size < 12) throw IOException("AA failure history is truncated")
            val body = bytes.size - 4
            val crc = CRC32().apply { update(bytes, 0, body) }
            val input = DataInputStream(ByteArrayInputStream(bytes, 0, body))
            if (DataInputStream(ByteArrayInputStream(bytes, body, 4)).readInt() != crc.value.toInt() ||
                input.readInt() != MAGIC
            ) {
                throw IOException("AA failure history is damaged")
            }
            val count = input.readInt()
            if (count !in 0..MAX_ENTRIES) throw IOException("AA failure history count $count")
            val history = AaFailureHistory()
            repeat(count) {
                val time = input.readLong()
                val (kind, report) = listOf(MAX_KIND, MAX_REPORT).map { limit ->
                    val size = input.readInt()
                    // At most 3 UTF-8 bytes per char.
                    if (size !in 0..limit * 3) throw IOException("AA failure history field size $size")
                    ByteArray(size).also(input::readFully).decodeToString()
                }
                history.add(Entry(time, kind, report))
            }
            if (input.available() != 0) throw IOException("AA failure history has trailing bytes")
            return history
        }
    }
}
