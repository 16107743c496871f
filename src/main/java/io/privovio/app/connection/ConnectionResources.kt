/*
 * Closes the input and output streams, then stops tasks, video and the wake lock, in that order.
 */
package io.privovio.app.connection

object ConnectionResources {
    fun close(
        input: AutoCloseable?,
        output: AutoCloseable?,
        stopTasks: () -> Unit,
        stopVideo: () -> Unit,
        releaseWakeLock: () -> Unit
    ) {
        // runCatching keeps one failing step from skipping the steps after it.
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching(stopTasks)
        runCatching(stopVideo)
        runCatching(releaseWakeLock)
    }
}
