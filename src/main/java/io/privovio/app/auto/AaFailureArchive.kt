/*
 * Saves and loads the failure history as one encoded file through AtomicFile, so a reader sees
 * either the old or the new contents. Both directions are held to AaFailureHistory.MAX_BYTES.
 */
package io.privovio.app.auto

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/** Persists the AA failure history in a single atomic file. */
class AaFailureArchive(directory: File) {
    private val file = AtomicFile(File(directory, "aa-failure-history.bin"))

    fun load(): AaFailureHistory {
        return try {
            file.openRead().use { input ->
                // Bound the allocation; one byte above the write limit.
                val maximum = AaFailureHistory.MAX_BYTES + 1
                val bytes = ByteArray(maximum)
                var count = 0
                while (count < bytes.size) {
                    val read = input.read(bytes, count, bytes.size - count)
                    if (read < 0) break
                    count += read
                }
                // A file larger than the limit reaches decode with MAX_BYTES + 1 bytes rather than
                // looking like it fits.
                AaFailureHistory.decode(bytes.copyOf(count))
            }
        } catch (_: FileNotFoundException) {
            // Only a missing file means an empty history; other IOExceptions reach the caller.
            AaFailureHistory()
        }
    }

    fun write(history: AaFailureHistory) {
        val encoded = history.encode()
        // Checked before startWrite, so an oversized history leaves the stored file unchanged.
        if (encoded.size > AaFailureHistory.MAX_BYTES) {
            throw IOException("AA failure history is too large")
        }
        val output = file.startWrite()
        try {
            output.write(encoded)
            file.finishWrite(output)
        } catch (t: Exception) {
            // Restores the previous file, then rethrows so AaDiagnostics records the error.
            file.failWrite(output)
            throw t
        }
    }
}
