package io.privovio.app.diagnostics

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import io.privovio.app.BuildConfig
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

object FatalCrashDiagnostics {
    /**
     * 16,384 × 6 = 98,304 bytes. Rendered text (≤16,384 chars, ≤49,152 UTF-8 bytes) plus the
     * 8,192-char lifecycle snapshot (≤24,576 bytes) leaves room for the headers.
     */
    private const val MAX_BYTES = FatalThrowableReport.MAX_CHARS * 6
    private val installed = AtomicBoolean()
    @Volatile private var previousReports = "Crash history is loading."
    @Volatile private var currentReport = ""
    /** Snapshot of lifecycle events most recently cached asynchronously. */
    @Volatile private var lastLifecycleSnapshot = "Lifecycle metadata not yet available."

    fun lifecycleSnapshot(value: String) {
        // Keeps the most recent 8,192 characters.
        lastLifecycleSnapshot = value.takeLast(8_192)
    }

    fun initialize(context: Context) {
        // Load stored reports on a background thread so startup is not blocked,
        // and render the current crash directly in the uncaught handler.
        if (!installed.compareAndSet(false, true)) return
        val directory = File(context.filesDir, "fatal-crashes")
        val processStartedAt = Instant.now()
        // Timestamp and pid make the name unique to this process, so the history loader can skip
        // the current crash file.
        val currentFile = File(directory, "crash-${System.currentTimeMillis()}-${Process.myPid()}.txt")
        val identity = "QD Drive ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}); pid=${Process.myPid()}; " +
            "processStarted=$processStartedAt; device=${Build.MANUFACTURER} ${Build.MODEL}; Android=${Build.VERSION.RELEASE}; API=${Build.VERSION.SDK_INT}"
        // Without an earlier handler, this fallback still ends the process after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: Thread.UncaughtExceptionHandler { _, _ ->
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
        Thread.setDefaultUncaughtExceptionHandler(
            FatalExceptionHandler(previous) { thread, throwable ->
                // A diagnostic-rendering failure is reported in place of the stack
                // so that the original throwable still reaches the previous handler.
                val report = buildString {
                    appendLine("Fatal Java/Kotlin exception at ${Instant.now()} (UTC)")
                    appendLine(identity)
                    appendLine("uptimeMs=${SystemClock.uptimeMillis()}; elapsedMs=${SystemClock.elapsedRealtime()}")
                    appendLine("thread=${thread.name.take(160)}; id=${thread.id}")
                    val rendered = runCatching { FatalThrowableReport.render(throwable) }
                    append(
                        if (rendered.isSuccess) rendered.getOrThrow() else {
                            "${throwable.javaClass.name}; stack unavailable: ${rendered.exceptionOrNull()!!.javaClass.name}"
                        },
                    )
                    append("\nLast asynchronously cached lifecycle events (may precede crash):\n")
                    append(lastLifecycleSnapshot)
                }
                // Set before writing so report() includes this crash even if persisting it throws.
                currentReport = report
                write(currentFile, report)
            },
        )
        // Daemon thread, so loading history never keeps the process alive.
        Thread({
            previousReports = runCatching {
                val reports = directory.listFiles().orEmpty()
                    .filter { it != currentFile && it.name.startsWith("crash-") && it.name.endsWith(".txt") }
                    .sortedByDescending { it.name }
                val shownReports = reports.take(2).joinToString("\n\n") { read(it) }
                // Only the two newest stored reports are kept; older ones are deleted.
                reports.drop(2).forEach { it.delete() }
                shownReports.ifBlank { "No saved fatal Java/Kotlin exceptions." }
            }.getOrElse { "Crash history unavailable: ${it::class.java.simpleName}" }
        }, "qd-crash-history").apply { isDaemon = true; start() }
    }

    /**
     * Persists a diagnostic through AtomicFile, so interruption while the app
     * dies cannot leave a partial crash report.
     */
    internal fun write(target: File, report: String) {
        val parent = requireNotNull(target.parentFile)
        // mkdirs() may fail if another thread created the directory first, so isDirectory is
        // checked as well.
        check(parent.isDirectory || parent.mkdirs()) { "Cannot create crash directory" }
        val bytes = report.toByteArray(Charsets.UTF_8)
        // Reports over the storage limit fail instead of being truncated.
        check(bytes.size <= MAX_BYTES) { "Crash report exceeds limit" }
        val atomic = AtomicFile(target)
        // AtomicFile writes a temporary file and replaces the target on success.
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (throwable: Throwable) {
            // failWrite discards the temporary file; the target keeps its prior contents.
            atomic.failWrite(output)
            throw throwable
        }
    }

    /** Reads a stored report, bounded to MAX_BYTES. */
    internal fun read(target: File): String = target.inputStream().use { input ->
        // Read one byte beyond the limit so textual truncation is deterministic.
        val bytes = ByteArray(MAX_BYTES + 1)
        var count = 0
        while (count < bytes.size) {
            val read = input.read(bytes, count, bytes.size - count)
            if (read < 0) break
            count += read
        }
        // Cutting at MAX_BYTES can split a multi-byte UTF-8 sequence; the decoder replaces the
        // fragment.
        String(bytes, 0, minOf(count, MAX_BYTES), Charsets.UTF_8) +
            if (count > MAX_BYTES) "\n[stored crash report truncated]" else ""
    }

    fun report(): String {
        val currentSection = if (currentReport.isEmpty()) "" else
            "=== Fatal exception recorded in this process ===\n$currentReport\n"
        // Before the loader thread finishes, this shows the loading placeholder.
        return "=== Fatal Java/Kotlin crashes from previous processes ===\n$previousReports\n$currentSection"
    }
}
