package io.privovio.app.connection

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import io.privovio.app.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Diagnostics never throw into callers. Failures only change storageStatus. All scheduling state
 * below is guarded by workLock.
 */
object ConnectionDiagnostics {
    private val buffer: ConnectionReportBuffer
    /**
     * A single daemon thread serialises archive reads and writes. Cancelled delayed flushes are
     * removed from its queue.
     */
    private val writer =
        ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "qd-usb-diagnostics").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }
    private val workLock = Any()
    private var archive: AtomicFile? = null
    private var pending: ScheduledFuture<*>? = null
    private var generation = 0L
    private var dirty = false
    private var urgent = false
    private var initialized = false
    private var running = false

    /**
     * Read by report() from any thread without the lock.
     */
    @Volatile
    private var storageStatus = "Сохранённый отчёт USB ещё не загружен."

    init {
        val header =
            buildString {
                appendLine("Начало запуска: ${Instant.now()}")
                appendLine("QD Drive ${field(BuildConfig.VERSION_NAME)} (${BuildConfig.VERSION_CODE})")
                appendLine("Устройство: ${field(Build.MANUFACTURER)} ${field(Build.MODEL)}")
                appendLine("Android ${field(Build.VERSION.RELEASE)}; API ${Build.VERSION.SDK_INT}; сборка=${field(Build.DISPLAY)}")
            }
        buffer = ConnectionReportBuffer(header)
    }

    private fun field(value: String?): String =
        (value ?: "?").connectionBoundedUtf8(192)

    fun initialize(context: Context) {
        runCatching {
        val appContext = context.applicationContext
        synchronized(workLock) {
            // This return leaves initialize() itself, so repeated calls do nothing.
            if (initialized) return
            initialized = true
            // Holding running while the old archive is read keeps any flush from overwriting it
            // first. Events logged before this stay dirty and are scheduled in the finally block.
            running = true
            try {
            writer.execute {
            try {
                val next = AtomicFile(File(appContext.filesDir, "usb-diagnostics/latest-report.txt"))
                archive = next
                buffer.previousRun(readArchive(next))
                storageStatus = "Журнал USB сохраняется в закрытом хранилище приложения."
            } catch (error: Throwable) {
                storageStatus = "Не удалось загрузить отчёт USB: ${field(error::class.java.name)}"
            } finally {
                synchronized(workLock) {
                    running = false
                    scheduleIfNeeded()
                }
            }
            }
            } catch (error: Throwable) {
                // If the executor rejects the task, the flags are reset so a later initialize()
                // can retry.
                initialized = false
                running = false
                throw error
            }
        }
        }.onFailure { error ->
            storageStatus = "Не удалось запустить сохранение USB: ${field(error::class.java.name)}"
        }
    }

    fun begin(sessionId: Long) {
        runCatching { if (buffer.begin(sessionId)) queueWrite(false) }
    }

    fun event(sessionId: Long, message: String) {
        runCatching { if (buffer.event(sessionId, message)) queueWrite(false) }
    }

    fun powerState(sessionId: Long, state: String, screenOff: Boolean = false) {
        runCatching { if (buffer.powerState(sessionId, state, screenOff)) queueWrite(screenOff) }
    }

    fun finish(sessionId: Long, reason: String, negotiated: Boolean) {
        runCatching { if (buffer.finish(sessionId, reason, negotiated)) queueWrite(true) }
    }

    fun report(): String =
        runCatching { buffer.report(storageStatus) }
            .getOrElse { "Отчёт USB недоступен: ${field(it::class.java.name)}" }

    private fun queueWrite(immediate: Boolean) {
        synchronized(workLock) {
            dirty = true
            urgent = urgent || immediate
            // An urgent write cancels a pending delayed flush and bumps generation. A flush that
            // already started but is waiting for the lock then returns.
            if (urgent && !running) {
                if (pending != null) {
                    pending?.cancel(false)
                    pending = null
                    generation += 1
                }
            }
            // Normal events are batched for 1 s, while urgent ones run at once. During a running
            // flush the request waits for its finally block.
            scheduleIfNeeded()
        }
    }

    private fun scheduleIfNeeded() {
        if (!initialized || running || !dirty || pending != null) return
        generation += 1
        val token = generation
        pending =
            writer.schedule(
                { flush(token) },
                if (urgent) 0L else 1_000L,
                TimeUnit.MILLISECONDS,
            )
    }

    private fun flush(token: Long) {
        synchronized(workLock) {
            // A newer schedule supersedes this one.
            if (token != generation) return
            pending = null
            running = true
            // dirty is cleared before writing. Events that arrive during the write set it again
            // and cause one more flush.
            dirty = false
            urgent = false
        }
        try {
            val storage = archive ?: throw IOException("USB archive unavailable")
            val directory = storage.baseFile.parentFile ?: throw IOException("USB archive directory unavailable")
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Cannot create USB archive directory")
            }
            // The snapshot is taken outside the lock and encoded as UTF-8, the Kotlin default.
            val text = buffer.currentReport().toByteArray()
            val stream = storage.startWrite()
            try {
                stream.write(text)
                storage.finishWrite(stream)
            } catch (error: Throwable) {
                // failWrite leaves the previously saved report in place.
                storage.failWrite(stream)
                throw error
            }
            storageStatus = "Последнее сохранение отчёта USB: ${Instant.now()}"
        } catch (error: Throwable) {
            storageStatus =
                "Не удалось сохранить отчёт USB: ${field(error::class.java.name)}"
        } finally {
            synchronized(workLock) {
                running = false
                scheduleIfNeeded()
            }
        }
    }

    private fun readArchive(file: AtomicFile): String? {
        val stream =
            try {
                file.openRead()
            } catch (_: FileNotFoundException) {
                // A missing file means there was no previous run.
                return null
            }
        val text =
            stream.use {
                val output = ByteArrayOutputStream(4096)
                val chunk = ByteArray(4096)
                // At most 126,976 bytes are read however large the file is. For example, at
                // 125,000 bytes the last read asks for only 1,976.
                while (output.size() < 126_976) {
                    val read = it.read(chunk, 0, minOf(chunk.size, 126_976 - output.size()))
                    if (read < 0) break
                    output.write(chunk, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        return text.connectionBoundedUtf8(126_976)
    }
}
