/*
 * Reports released only once the executor has shut down and all its tasks have finished.
 */
package io.privovio.app.auto

import io.privovio.app.connection.VideoResourceOwner
import java.util.concurrent.ExecutorService

/** Считается освобождённым после завершения рабочего потока. */
internal class ReleasingWorkerOwner(private val releasingWorker: ExecutorService) : VideoResourceOwner {
    override val isReleased: Boolean get() = releasingWorker.isTerminated
}
