package io.privovio.app.auto

import io.privovio.app.connection.VideoResourceOwner
import java.util.concurrent.ExecutorService

/** Считается освобождённым после завершения рабочего потока. */
private class ReleasingWorkerOwner(private val releasingWorker: ExecutorService) : VideoResourceOwner {
    /**
     * True only after shutdown and all tasks have finished.
     */
    override fun isReleased(): Boolean = releasingWorker.isTerminated
}
