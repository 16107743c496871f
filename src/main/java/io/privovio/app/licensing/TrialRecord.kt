/*
 * Holds one trial's device hash, start, last-seen time and boot-count and uptime snapshot, and
 * converts it to and from a text format ending in a SHA-256 line over the rest. advance never
 * moves seen backwards, and the trial stays active while seen is before start plus DURATION.
 */
package io.privovio.app.licensing

import io.privovio.app.R
import io.privovio.app.i18n.L
import java.security.MessageDigest

data class TrialRecord(
    val device: String,
    val start: Long,
    val seen: Long,
    val boot: Int,
    val elapsed: Long,
) {
    val end: Long get() = start + DURATION
    val active: Boolean get() = seen < end

    fun advance(now: Long, bootNow: Int, elapsedNow: Long): TrialRecord {
        // Rejects a clock more than five minutes behind seen. Example within one boot: seen
        // 10,000, elapsed 2,000, now 8,000 and elapsedNow 5,000 give restored 13,000, so seen
        // becomes 13,000.
        require(now >= seen - 5 * 60 * 1000) { L.text(R.string.check_phone_clock) }
        // Within the same boot, uptime keeps moving "seen" forward even if the wall clock is set back.
        val restored =
            if (bootNow == boot && elapsedNow >= elapsed) seen + elapsedNow - elapsed else seen
        return copy(seen = maxOf(now, seen, restored), boot = bootNow, elapsed = elapsedNow)
    }

    fun encode(): ByteArray {
        val body = "QDTRIAL1\n$device\n$start\n$seen\n$boot\n$elapsed\n"
        return "$body${hash(body)}\n".toByteArray(Charsets.US_ASCII)
    }

    companion object {
        /**
         * Three days: 259,200,000 ms.
         */
        const val DURATION = 3L * 24 * 60 * 60 * 1000

        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun decode(bytes: ByteArray, device: String): TrialRecord {
            require(bytes.size in 1..1024) { L.text(R.string.trial_file_damaged) }
            // Dropping the final newline leaves exactly seven lines: tag, five fields and
            // checksum. The checksum is recomputed over the first six lines plus a newline,
            // matching encode's body.
            val p = String(bytes, Charsets.US_ASCII).removeSuffix("\n").split('\n')
            require(
                p.size == 7 && p[0] == "QDTRIAL1" &&
                    p[6] == hash(p.take(6).joinToString("\n") + "\n"),
            ) { L.text(R.string.trial_file_damaged) }
            require(p[1] == device && device.matches(Regex("[a-f0-9]{64}"))) {
                L.text(R.string.trial_wrong_device)
            }
            return TrialRecord(
                device,
                p[2].toLong(),
                p[3].toLong(),
                p[4].toInt(),
                p[5].toLong(),
            ).also {
                // Fields that parse but fall outside fixed bounds are rejected too; a non-numeric
                // field makes the number parsing throw.
                require(it.start in 1577836800000..32503420800000) {
                    L.text(R.string.trial_date_invalid)
                }
                require(it.seen >= it.start && it.elapsed >= 0 && it.boot >= 0) {
                    L.text(R.string.trial_date_invalid)
                }
            }
        }
    }
}
