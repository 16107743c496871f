/*
 * Writes a copy of a control frame after a delay, skipping the write if the connection is no
 * longer current by then.
 */
package io.privovio.app.connection

import java.io.IOException
import java.util.concurrent.RejectedExecutionException

class DelayedControlWriter(
    private val schedule: (Long, () -> Unit) -> Unit,
    private val isCurrent: () -> Boolean,
    private val write: (ByteArray) -> Unit,
    private val failed: (IOException) -> Unit
) {
    @Throws(IOException::class)
    fun send(frame: ByteArray, delayMillis: Long) {
        require(delayMillis >= 0L)
        if (!isCurrent()) throw IOException("QDLink connection closed before delayed reply")
        // The copy keeps later changes to frame out of the delayed write.
        val delayed = frame.copyOf()
        try {
            schedule(delayMillis) {
                if (!isCurrent()) return@schedule
                try {
                    write(delayed)
                } catch (error: IOException) {
                    // send has already returned, so write errors go to failed instead.
                    if (isCurrent()) failed(error)
                }
            }
        } catch (error: RejectedExecutionException) {
            // A rejected schedule raises an error only while current; otherwise it is dropped.
            if (isCurrent()) {
                throw IOException("QDLink delayed reply scheduler unavailable", error)
            }
        }
    }
}
