/*
 * Gives a USB connection four single-thread schedulers, each on its own named thread, so watchdog,
 * heartbeat, telemetry and control work never wait behind each other; close stops all four
 * together.
 */
package io.privovio.app.connection

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** Owns the single-thread schedulers used by a USB connection. */
class ConnectionTasks : AutoCloseable {
    val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "qd-usb-watchdog")
    }
    val heartbeat: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "qd-usb-heartbeat")
    }
    val telemetry: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "qd-usb-telemetry")
    }
    val control: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "qd-usb-control")
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and any later schedule call on
     * these executors throws RejectedExecutionException.
     */
    override fun close() {
        watchdog.shutdownNow()
        heartbeat.shutdownNow()
        telemetry.shutdownNow()
        control.shutdownNow()
    }
}
