/*
 * Collects codec events and failures for the current run in memory, saves that report on one
 * background daemon thread, and builds a text report that also shows what the previous run saved.
 * Nothing reaches disk until initialize runs; before that, changes only mark the state dirty, and
 * the first flush after the archive loads writes them. workLock guards the scheduling flags so at
 * most one flush task is queued at a time, and that task keeps looping while new changes arrive.
 * Each public method wraps its work in runCatching, so a diagnostics error never reaches the
 * caller.
 */
package io.privovio.app.media

import android.content.Context
import android.media.MediaCodec
import android.os.Build
import io.privovio.app.AppState
import io.privovio.app.BuildConfig
import java.io.File
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CodecDiagnostics {
    private val buffer = CodecReportBuffer(
        "Начало запуска: ${Instant.now()}\n" +
            "QD Drive ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
            "Устройство: ${Build.MANUFACTURER} ${Build.MODEL}; brand=${Build.BRAND}; " +
            "hardware=${Build.HARDWARE}; board=${Build.BOARD}\n" +
            "Android ${Build.VERSION.RELEASE}; API ${Build.VERSION.SDK_INT}; " +
            "securityPatch=${Build.VERSION.SECURITY_PATCH}\n" +
            "Сборка: ${Build.DISPLAY}; ABI: ${Build.SUPPORTED_ABIS.joinToString()}\n",
    )
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "qd-codec-diagnostics").apply { isDaemon = true }
    }
    private val workLock = Any()
    private var archive: CodecReportArchive? = null
    /**
     * Set once, after the archive loads on the writer thread. report() reads it without locking,
     * so it is volatile, and it shows an empty snapshot until the load finishes.
     */
    @Volatile private var previous = CodecReportArchive.Snapshot(null, null)
    @Volatile private var storageStatus = "Сохранённые отчёты ещё не загружены."
    private var initialized = false
    private var scheduled = false
    private var dirty = false
    /**
     * Counts recorded failures. A flush compares the value it captured with savedFailureRevision
     * to tell the archive whether a failure arrived since the last successful save.
     */
    private var failureRevision = 0L
    private var savedFailureRevision = 0L

    fun initialize(context: Context) {
        runCatching {
            val applicationContext = context.applicationContext
            synchronized(workLock) {
                // Repeated calls return here, so the archive is created and loaded only once.
                if (initialized) return
                initialized = true
                // Marked as scheduled before the task runs, so queueWrite calls made during
                // loading do not queue a second flush.
                scheduled = true
                writer.execute {
                    runCatching {
                        val created = CodecReportArchive(File(applicationContext.filesDir, "codec-diagnostics"))
                        archive = created
                        previous = created.load()
                        storageStatus = "Отчёты сохраняются в закрытом хранилище приложения."
                    }.onFailure {
                        storageStatus = "Не удалось загрузить сохранённый отчёт: ${it.javaClass.name}: ${it.message}"
                    }
                    flushPending()
                }
            }
        }.onFailure {
            storageStatus = "Не удалось запустить сохранение отчётов: ${it.javaClass.name}"
        }
    }

    fun event(role: String, stage: String, codec: String? = null, details: String = "") {
        runCatching {
            buffer.event(role, stage, codec, details)
            queueWrite(failed = false)
        }
    }

    fun failure(
        role: String,
        stage: String,
        codec: String? = null,
        details: String = "",
        error: Throwable,
    ) {
        runCatching {
            // The callback adds the extra MediaCodec.CodecException fields to the rendered trace
            // and returns an empty string for any other throwable.
            val report = CodecThrowableReport.render(error) { throwable ->
                if (throwable is MediaCodec.CodecException) {
                    "MediaCodec.CodecException: " +
                        "diagnosticInfo=${throwable.diagnosticInfo}; " +
                        "errorCode=${throwable.errorCode} (0x${Integer.toHexString(throwable.errorCode)}); " +
                        "isRecoverable=${throwable.isRecoverable}; isTransient=${throwable.isTransient}"
                } else {
                    ""
                }
            }
            buffer.failure(role, stage, codec, details, report)
            queueWrite(failed = true)
        }
        // A separate runCatching, so the short log line is still written even if building or
        // buffering the report failed.
        runCatching {
            AppState.log(
                "Кодек ${boundedText(role, 32)}/${boundedText(stage, 80)} " +
                    "(${boundedText(codec ?: "не выбран", 120)}): " +
                    "${error.javaClass.simpleName}: ${boundedText(error.message ?: "<null>", 240)}. " +
                    "Подробности — в отчёте кодеков.",
            )
        }
    }

    fun report(): String = runCatching {
        val snapshot = previous
        buildString {
            append("=== Диагностика видеокодеков ===\n")
            append(storageStatus).append('\n')
            append("=== Текущий запуск ===\n")
            append(buffer.report()).append('\n')
            append("=== Предыдущий запуск с событиями кодеков (сохранено до текущего запуска) ===\n")
            append(snapshot.latestReport ?: "Сохранённого отчёта нет.").append('\n')
            // Shown only when it differs from the latest report, so the same text is not printed
            // twice.
            snapshot.lastFailure
                ?.takeIf { it != snapshot.latestReport }
                ?.let { failure ->
                    append("=== Последний сохранённый отчёт с ошибкой из предыдущих запусков ===\n")
                    append(failure).append('\n')
                }
        }
    }.getOrElse { "Отчёт видеокодеков недоступен: ${it.javaClass.name}" }

    private fun queueWrite(failed: Boolean) {
        synchronized(workLock) {
            dirty = true
            if (failed) failureRevision++
            if (!initialized || scheduled) return
            scheduled = true
            writer.execute { flushPending() }
        }
    }

    private fun flushPending() {
        while (true) {
            val revision: Long
            synchronized(workLock) {
                // Clearing scheduled and returning under the same lock means a later queueWrite
                // either sees its change picked up by this loop or queues a new task, so no change
                // is lost.
                if (!dirty) {
                    scheduled = false
                    return
                }
                dirty = false
                revision = failureRevision
            }
            runCatching {
                val target = archive ?: error("Private codec archive is unavailable")
                target.write(
                    report = buffer.report(),
                    hasNewFailure = revision > savedFailureRevision,
                )
                // Advanced only after a successful write, so after a failed save the failure still
                // counts as new on the next attempt.
                savedFailureRevision = revision
                storageStatus = "Последнее сохранение отчёта: ${Instant.now()} " +
                    "(закрытое хранилище приложения)."
            }.onFailure {
                storageStatus = "Не удалось сохранить отчёт: ${it.javaClass.name}: ${it.message}"
            }
        }
    }
}
