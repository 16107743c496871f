/*
 * Keeps a rolling log of up to 48 service lifecycle events, which is loaded from and saved to a
 * JSON file in app storage and rendered as a text report. All log reads and writes run on one
 * daemon worker thread, so the event list needs no locking; callers only queue work. The first
 * call to initialize, or to event, which calls it, loads the old archive, captures recent process
 * exit reasons and records a start marker. After each change the log is saved under 64 KiB and
 * rendered into the cached text that report returns.
 */
package io.privovio.app.connection

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.AtomicFile
import io.privovio.app.diagnostics.FatalCrashDiagnostics
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal object ServiceLifecycleDiagnostics {
    private const val MAX_EVENTS = 48
    private const val MAX_LINE = 900
    private const val MAX_FILE_BYTES = 64 * 1024
    /**
     * The worker has one thread and a 64-slot queue. When the queue is full, the oldest queued
     * task is dropped, so a burst of events loses earlier entries instead of blocking callers.
     */
    private val writer = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { Thread(it, "qd-service-diagnostics").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )
    private val initialized = AtomicBoolean(false)
    private var archive: AtomicFile? = null
    /**
     * Only the worker thread touches this list, and the oldest event is first.
     */
    private val events = ArrayDeque<String>()

    @Volatile private var storageStatus = ""
    private var exits = "Process exit history not queried."
    /**
     * This is volatile because report reads it from caller threads while the worker replaces it.
     */
    @Volatile private var cached = "Service lifecycle diagnostics not initialized."

    /** Records a UTC-timestamped event together with whether notification 10 is currently shown. */
    fun event(context: Context, name: String, details: String = "") {
        // On first use this queues initialization ahead of the event, so the archive is loaded
        // before the new line is added.
        initialize(context)
        val application = context.applicationContext
        val observedAt = Instant.now()
        val boundedName = bounded(name, 48)
        val boundedDetail = bounded(details, 700)
        val line = "$observedAt $boundedName $boundedDetail"
        // The leading timestamp is the call time and observedAt is the time the worker ran, so the
        // gap between them shows queue delay. A failed notification lookup is recorded as
        // unavailable(ExceptionName).
        writer.execute {
            append(
                "$line; notification10Observed=${runCatching {
                    val manager = application.getSystemService(NotificationManager::class.java)
                    manager.activeNotifications.any { it.id == 10 }
                }.fold(onSuccess = { it.toString() }, onFailure = { "unavailable(${it.javaClass.simpleName})" })}; observedAt=${Instant.now()}"
            )
            persist()
        }
    }

    fun initialize(context: Context) {
        if (!initialized.compareAndSet(false, true)) return
        val application = context.applicationContext
        writer.execute {
            try {
                // The archive is assigned only here, so persist saves nothing if initialization
                // fails before this line.
                archive = AtomicFile(File(application.filesDir, "service-lifecycle.json"))
                readArchive()
                exits = historicalExits(application)
                append("${Instant.now()} PROCESS_START pid=${android.os.Process.myPid()}; API=${Build.VERSION.SDK_INT}")
                storageStatus = "Lifecycle metadata saved in app-private storage."
                persist()
            } catch (e: Exception) {
                storageStatus = "Lifecycle initialization unavailable: ${e.javaClass.simpleName}"
                publish()
            }
        }
    }

    fun report(): String = cached

    internal fun awaitPersistence() {
        // An empty task on the single FIFO worker completes only after everything queued before
        // it. Returning therefore means earlier writes have run; the call throws if that takes
        // more than 10 seconds.
        writer.submit(Runnable {}).get(10, TimeUnit.SECONDS)
    }

    private fun append(line: String) {
        events.addLast(bounded(line, MAX_LINE))
        // Appending a 49th event evicts the oldest one.
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    private fun readArchive() {
        val source = archive ?: return
        try {
            val json = String(readLimited(source), Charsets.UTF_8)
            val previous = JSONObject(json).optJSONArray("events") ?: return
            // Only the last 48 stored entries are reloaded, and append trims each one again.
            for (index in maxOf(0, previous.length() - MAX_EVENTS) until previous.length()) append(previous.optString(index))
        } catch (e: FileNotFoundException) {
            // No archive has been written yet.
        } catch (e: Exception) {
            append("${Instant.now()} ARCHIVE_UNAVAILABLE ${e.javaClass.simpleName}")
        }
    }

    private fun readLimited(source: AtomicFile): ByteArray = source.openRead().use { input ->
        ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Reading stops with an exception once the total would pass 65,536 bytes, and
                // readArchive logs it as ARCHIVE_UNAVAILABLE.
                check(output.size() + read <= MAX_FILE_BYTES) { "Lifecycle archive too large" }
                output.write(buffer, 0, read)
            }
        }.toByteArray()
    }

    private fun persist() {
        archive?.let { source ->
            var output: FileOutputStream? = null
            try {
                var encoded = encode()
                // The oldest events are dropped until the JSON fits. For example, 48 lines of 900
                // three-byte characters encode to about 130,000 bytes, so roughly half would be
                // removed, and the in-memory log shrinks to match.
                while (events.size > 1 && encoded.size > MAX_FILE_BYTES) {
                    events.removeFirst()
                    encoded = encode()
                }
                // A single remaining event can still be too large; this check then throws before
                // any write begins.
                check(encoded.size <= MAX_FILE_BYTES) { "Lifecycle metadata too large" }
                output = source.startWrite()
                output.write(encoded)
                source.finishWrite(output)
            } catch (e: Exception) {
                // failWrite runs only if startWrite succeeded, and it discards the partial file so
                // the previous archive stays intact.
                output?.let(source::failWrite)
                storageStatus = "Lifecycle persistence unavailable: ${e.javaClass.simpleName}"
            }
        }
        // The report is published even with no archive or a failed save, so it always reflects the
        // in-memory log.
        publish()
    }

    private fun encode(): ByteArray {
        val array = JSONArray()
        events.forEach(array::put)
        return JSONObject().put("version", 1).put("events", array).toString().toByteArray(Charsets.UTF_8)
    }

    private fun publish() {
        cached = buildString {
            append(storageStatus).append("\nEvents (up to ").append(MAX_EVENTS).append("; timestamps are UTC):\n")
            events.forEach { append(it).append('\n') }
            append("Historical process exits (own package; collected at process start):\n").append(exits)
        }
        FatalCrashDiagnostics.lifecycleSnapshot(cached)
    }

    private fun historicalExits(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "Unavailable before Android 11/API 30."
        // At most four exit records for this package are requested, one line each. A failed lookup
        // becomes an Unavailable line.
        return runCatching {
            context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 4)
                .joinToString("\n") {
                    "${Instant.ofEpochMilli(it.timestamp)} process=${bounded(it.processName, 100)}; pid=${it.pid}; reason=${it.reason}; status=${it.status}; importance=${it.importance}; pssKiB=${it.pss}; rssKiB=${it.rss}; description=${bounded(it.description ?: "", 240)}"
                }.ifEmpty { "No historical process exit records." }
        }.getOrElse { "Unavailable: ${it.javaClass.simpleName}" }
    }

    /**
     * Replacing line breaks keeps each event on one report line. take cuts by characters, not
     * bytes.
     */
    private fun bounded(value: String, limit: Int): String = value.replace('\n', ' ').replace('\r', ' ').take(limit)
}
