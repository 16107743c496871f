/*
 * Keeps the latest Android Auto failure reports in memory and hands them to one daemon thread that
 * saves them to disk. failure() updates the in-memory fields under the lock and queues an entry. A
 * single drain task empties that queue, updating the history, the two last-report files and the
 * archive. initialize() loads earlier files on the same thread, and report() joins saved,
 * in-memory and still-queued data into one text.
 */
package io.privovio.app.auto

import android.content.Context
import android.util.AtomicFile
import io.privovio.app.AppState
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Asynchronously persists AA failures. */
object AaDiagnostics {
    /**
     * One thread runs both the loading task and the drain task, so tasks never overlap and
     * awaitPersistence can wait for all earlier work by queueing behind it.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "qd-aa-reports").apply { isDaemon = true }
    }
    /**
     * Guards pending, scheduled and initialized, and the lastReport/lastFullHd updates made while
     * loading.
     */
    private val lock = Any()
    private val pending = ArrayDeque<Failure>()
    private var initialized = false
    /**
     * True while a drain task is queued or running, so failure() starts at most one drain at a
     * time.
     */
    private var scheduled = false
    /**
     * Null until the loading task runs, so a failure drained before then updates only the history
     * and memory.
     */
    private var file: AtomicFile? = null
    private var fullHdFile: AtomicFile? = null
    private var archive: AaFailureArchive? = null
    private var history = AaFailureHistory()
    /**
     * Holds the class name of the latest read or write exception, which report() shows at the top
     * of the history section.
     */
    @Volatile private var historyStorageError: String? = null
    @Volatile private var lastReport: String = ""
    @Volatile private var lastFullHd: String = ""
    @Volatile private var historyText: String = ""

    fun initialize(context: Context) {
        synchronized(lock) {
            // Later calls return at once, so the loading task is queued only once.
            if (initialized) return
            initialized = true
            val app = context.applicationContext
            worker.execute {
                try {
                    file = AtomicFile(File(app.filesDir, "aa-last-failure.txt"))
                    fullHdFile = AtomicFile(File(app.filesDir, "aa-fullhd-startup-failure.txt"))
                    // Set only once the stored history loaded, so a damaged archive is not
                    // overwritten by a history that lacks its entries.
                    archive = AaFailureArchive(app.filesDir).also { history = it.load() }
                    val preserved = read(file!!)
                    val preservedFullHd = read(fullHdFile!!)
                    synchronized(lock) {
                        // A failure recorded before loading finished is newer than the file
                        // contents, so it is kept.
                        if (lastReport.isEmpty()) lastReport = preserved
                        if (lastFullHd.isEmpty()) lastFullHd = preservedFullHd
                    }
                    historyText = history.report()
                } catch (t: Exception) {
                    historyStorageError = "History read: ${t.javaClass.simpleName}"
                }
            }
        }
    }

    /** Records a failure in memory and queues it for background persistence. */
    fun failure(report: String, fullHdStartup: Boolean, kind: String) {
        synchronized(lock) {
            // Reports are capped at 16_000 characters and kinds at 200.
            val entry = Failure(report.take(16_000), fullHdStartup, kind.take(200))
            lastReport = entry.report
            if (fullHdStartup) lastFullHd = entry.report
            // Bound the backlog: keep the oldest entry and drop the one after it.
            if (pending.size >= 32) {
                // With 32 queued, removing two and re-adding one leaves 31, so the add below
                // brings the count back to 32.
                val oldest = pending.removeFirst()
                pending.removeFirst()
                pending.addFirst(oldest)
            }
            pending.addLast(entry)
            // A drain already queued or running will pick up this entry, because it only stops
            // after seeing an empty queue under the lock.
            if (scheduled) return
            scheduled = true
            worker.execute {
                while (true) {
                    val next = synchronized(lock) {
                        // Clearing scheduled in the same locked block as the empty check means a
                        // later failure() either sees scheduled false and starts a new drain, or
                        // its entry is taken here.
                        if (pending.isEmpty()) { scheduled = false; null } else pending.removeFirst()
                    } ?: return@execute
                    try {
                        history.record(next.kind, next.report)
                        historyText = history.report()
                        file?.let { write(it, next.report) }
                        if (next.fullHd) fullHdFile?.let { write(it, next.report) }
                        archive?.let { it.write(history) }
                    } catch (t: Exception) {
                        historyStorageError = "History write: ${t.javaClass.simpleName}"
                    }
                }
            }
        }
    }

    internal fun awaitPersistence(timeoutSeconds: Long = 10) {
        // Blocks until every task queued before this empty one has finished, and throws
        // TimeoutException after timeoutSeconds.
        worker.submit {}.get(timeoutSeconds, TimeUnit.SECONDS)
    }

    private fun write(target: AtomicFile, report: String) {
        var stream: FileOutputStream? = null
        try {
            // Cap the stored report size.
            stream = target.startWrite()
            stream.write(report.take(16_000).toByteArray())
            target.finishWrite(stream)
        } catch (t: Exception) {
            // failWrite drops the partial write and keeps the previous file; the error is logged,
            // not thrown.
            stream?.let { target.failWrite(it) }
            AppState.log("AA: не удалось сохранить отчёт: ${t.javaClass.simpleName}")
        }
    }

    fun report(): String {
        val storage = historyStorageError?.let { "$it\n" }.orEmpty()
        val unwritten = synchronized(lock) {
            // Queued entries are listed after the history because it does not contain them yet; an
            // empty queue still adds the heading.
            pending.joinToString(prefix = "\nPending persistence:\n", separator = "\n") {
                "kind=${it.kind}; ${it.report}"
            }
        }
        return "\n=== Последний сохранённый сбой Android Auto (может относиться к предыдущему запуску) ===\n" +
            lastReport +
            "\n\n=== Последний ранний обрыв AA Full HD (может относиться к предыдущему запуску) ===\n" +
            lastFullHd +
            "\n\n=== История сбоев Android Auto (включая предыдущие запуски) ===\n" +
            storage + historyText + unwritten
    }

    /**
     * Reads at most 48_000 bytes; a missing or unreadable file yields the fallback message instead
     * of throwing.
     */
    private fun read(target: AtomicFile): String = runCatching {
        target.openRead().use { input ->
            // Bound startup allocation.
            val maximum = 48_000
            val bytes = ByteArray(maximum)
            var offset = 0
            while (offset < bytes.size) {
                val count = input.read(bytes, offset, bytes.size - offset)
                // read returns -1 at end of stream, which leaves offset at the number of bytes
                // read.
                if (count < 0) break
                offset += count
            }
            String(bytes, 0, offset)
        }
    }.getOrDefault("Сохранённых сбоев Android Auto нет.")

    private data class Failure(val report: String, val fullHd: Boolean, val kind: String)
}
