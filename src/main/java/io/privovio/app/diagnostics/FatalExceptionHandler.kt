/*
 * Wraps another uncaught-exception handler so that the first fatal exception is recorded once,
 * through the supplied callback, before control passes on. Concurrent crashing threads wait
 * briefly for that record, and every path ends by delegating to the previous handler.
 */
package io.privovio.app.diagnostics

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Serializes fatal diagnostics and prevents a thread from recursively
 * re-entering the recording step of this handler.
 */
class FatalExceptionHandler(
    private val previous: Thread.UncaughtExceptionHandler,
    private val record: (Thread, Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {
    private val recordingThread = AtomicReference<Thread?>()
    private val persisted = CountDownLatch(1)

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val currentThread = Thread.currentThread()
            // Only the first thread to arrive records. If the same thread crashes again inside
            // record, the CAS fails and it skips straight to the previous handler instead of
            // recursing or waiting on itself.
            if (recordingThread.compareAndSet(null, currentThread)) {
                try {
                    record(thread, throwable)
                } catch (recordFailure: Throwable) {
                    // Even virtual-machine Errors from diagnostic rendering must
                    // not suppress the original fatal crash.
                }
                persisted.countDown()
            } else if (recordingThread.get() != currentThread) {
                // Other threads wait at most two seconds in total across retries for the recording
                // to be persisted.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
                var interrupted = false
                try {
                    while (persisted.count != 0L) {
                        val remaining = deadline - System.nanoTime()
                        if (remaining <= 0) break
                        try {
                            if (persisted.await(remaining, TimeUnit.NANOSECONDS)) break
                        } catch (signal: InterruptedException) {
                            interrupted = true
                        }
                    }
                } finally {
                    // The interrupt is restored after waiting so the flag is not lost.
                    if (interrupted) currentThread.interrupt()
                }
            }
        } finally {
            // This runs in finally, so the original throwable reaches the previous handler even if
            // recording or waiting throws.
            previous.uncaughtException(thread, throwable)
        }
    }
}
