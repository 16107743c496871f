/*
 * Releases an object by calling the method its runtime type provides: close, executor shutdown,
 * recycle or release. Unknown types throw IllegalArgumentException. Executors are shut down and
 * awaited until they terminate.
 */
package io.privovio.app.auto;

import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class CloseResources {
    public static void closeResource(Object resource) throws Exception {
        // AutoCloseable is tested first, so any object implementing it takes close.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            closeResource((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else {
            unsupported(resource);
        }
    }

    public static void unsupported(Object resource) {
        throw new IllegalArgumentException();
    }

    public static void closeResource(ExecutorService executorService) {
        // The common pool is left running.
        if (executorService != ForkJoinPool.commonPool()) {
            boolean terminated = executorService.isTerminated();
            if (!terminated) {
                boolean interrupted = false;
                // shutdown lets queued tasks finish; the loop waits in one-day steps.
                executorService.shutdown();
                while (!terminated) {
                    try {
                        terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        // The first interrupt escalates to shutdownNow; later ones are ignored
                        // while waiting continues.
                        if (!interrupted) {
                            executorService.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                // Restore the interrupt flag once termination is reached.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
