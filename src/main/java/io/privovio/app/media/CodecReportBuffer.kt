/*
 * Accumulates codec events in memory and renders them as one size-capped text report. Each event
 * updates a rolling history, a per-role latest entry and, depending on its stage name, a per-role
 * configuration slot. A failure also adds an entry with its error report. Every public method
 * synchronizes on the instance. The report lists the header, the time, the latest states,
 * configurations, failures and recent events, in that order.
 */
package io.privovio.app.media

import java.time.Instant
import java.util.LinkedHashMap
import kotlin.collections.ArrayDeque

/**
 * The result never exceeds limit. For example, limit 100 and a 150-character value keep 69
 * characters plus the 31-character marker. When limit is shorter than the marker, only the clipped
 * marker remains.
 */
internal fun boundedText(value: String, limit: Int): String {
    if (value.length <= limit) return value
    val marker = "\n[truncated; originalChars=${value.length}]"
    return value.take((limit - marker.length).coerceAtLeast(0)) + marker.take(limit)
}

/**
 * Collects bounded codec diagnostics: the latest state per role, recent configuration and
 * capability entries, the last failures and a character-limited history of recent events.
 */
internal class CodecReportBuffer(
    metadata: String,
    private val now: () -> String = { Instant.now().toString() },
) {
    private val header = boundedText(metadata, 4 * 1024)
    private var recentChars = 0
    private val recent = ArrayDeque<String>()
    private val failures = ArrayDeque<String>()
    private val current = LinkedHashMap<String, String>()
    private val configurations = LinkedHashMap<String, String>()

    @Synchronized
    fun event(role: String, stage: String, codec: String?, details: String) {
        val safeRole = boundedText(role, 64)
        val entry = entry(safeRole, stage, codec, details)
        recent.remember(entry, MAX_RECENT)
        recentChars += entry.length
        // Drops the oldest entries while over the character budget, but always keeps the newest,
        // even if it alone exceeds RECENT_CHARS.
        while (recentChars > RECENT_CHARS && recent.size > 1) recentChars -= recent.removeFirst().length
        // Removing before reinserting moves the role to the end of insertion order, so
        // keys.first() is the least recently updated role to evict.
        current.remove(safeRole)
        current[safeRole] = boundedText(entry, 3 * 1024)
        while (current.size > MAX_ROLES) current.remove(current.keys.first())

        // Order matters: "outputFormatChanged" maps to output-format before the broader format
        // check, while "inputFormat" or "configured" map to configuration. Each role keeps one
        // entry per category.
        val cacheRole = when {
            stage.contains("capabilit", ignoreCase = true) -> "capabilities"
            stage.contains("output", ignoreCase = true) &&
                stage.contains("format", ignoreCase = true) -> "output-format"
            stage.contains("configure", ignoreCase = true) ||
                stage.contains("format", ignoreCase = true) -> "configuration"
            stage.contains("selected", ignoreCase = true) -> "selected"
            else -> null
        }
        if (cacheRole != null) {
            val key = "$safeRole/$cacheRole"
            configurations.remove(key)
            configurations[key] = boundedText(entry, 4 * 1024)
            while (configurations.size > MAX_CONFIGURATIONS) {
                configurations.remove(configurations.keys.first())
            }
        }
    }

    @Synchronized
    fun failure(
        role: String,
        stage: String,
        codec: String?,
        details: String,
        errorReport: String,
    ) {
        // event is re-entered under the same monitor; the failure entry is then built again with a
        // fresh now() call.
        event(role, stage, codec, details)
        failures.remember(
            boundedText(entry(role, stage, codec, details) + "\n" + errorReport, MAX_FAILURE_CHARS),
            MAX_FAILURES,
        )
    }

    @Synchronized
    fun report(): String = boundedText(
        buildString {
            appendLine(header)
            appendLine("Отчёт сформирован: ${now()}")
            appendLine("Последнее состояние компонентов:")
            if (current.isEmpty()) appendLine("Событий кодеков в этом запуске пока нет.")
            current.values.forEach(::appendLine)
            appendLine("Последние параметры и возможности кодеков:")
            configurations.values.forEach(::appendLine)
            appendLine("Последние ошибки (до $MAX_FAILURES, полный стек в пределах лимита):")
            if (failures.isEmpty()) appendLine("Ошибок в этом запуске не зарегистрировано.")
            failures.forEach {
                appendLine(it)
                appendLine()
            }
            appendLine(
                "Последние события (до $MAX_RECENT, не более $RECENT_CHARS символов):",
            )
            recent.forEach(::appendLine)
        },
        MAX_REPORT_CHARS,
    )

    private fun entry(role: String, stage: String, codec: String?, details: String): String =
        "${now()} role=${boundedText(role, 64)} stage=${boundedText(stage, 128)} " +
            "codec=${boundedText(codec ?: "<not selected>", 256)}\n" +
            boundedText(details, 6 * 1024)

    private fun ArrayDeque<String>.remember(entry: String, limit: Int) {
        addLast(entry)
        while (size > limit) {
            val removed = removeFirst()
            // Keeps recentChars in step when the count limit evicts from recent; the other deques
            // track no character total.
            if (this === recent) recentChars -= removed.length
        }
    }

    companion object {
        private const val MAX_RECENT = 40
        private const val MAX_FAILURES = 4
        private const val MAX_ROLES = 6
        private const val MAX_CONFIGURATIONS = 8
        private const val RECENT_CHARS = 24 * 1024
        private const val MAX_FAILURE_CHARS = 28 * 1024
        const val MAX_REPORT_CHARS = 192 * 1024
    }
}
