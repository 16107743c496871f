/*
 * Collects diagnostic lines for the current USB session and assembles size-bounded text reports
 * from them. begin opens a session. Session.add stamps each event and keeps the first FIRST_EVENTS
 * lines in one window and later lines in a rolling tail window. finish closes the session and,
 * when negotiated, saves its rendered text. currentReport and report join the metadata, the last
 * screen-off snapshot, the saved negotiated session, the live session and the previous run's
 * report, truncating each piece and the whole. Every public method locks on the instance, so calls
 * from different threads interleave only between whole operations.
 */
package io.privovio.app.connection

import java.time.Instant

internal class ConnectionReportBuffer(
    metadata: String,
    private val now: () -> String = { Instant.now().toString() },
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    private data class Line(var text: String, var bytes: Int)
    // Holds lines in arrival order, dropping the oldest past maxEvents and then trimming the
    // largest line until the byte total, which counts one newline per line, is within byteBudget.
    private class EventWindow(private val maxEvents: Int, private val byteBudget: Int) {
        val lines = ArrayDeque<Line>()
        private var bytes = 0

        fun add(text: String) {
            val item = Line(text, (text.encodeToByteArray().size + 1))
            lines.addLast(item)
            bytes += item.bytes
            while (lines.size > maxEvents) bytes -= lines.removeFirst().bytes
            while (bytes > byteBudget) {
                val target = lines.maxBy(Line::bytes)
                // Shorten the largest line until the window fits its byte budget.
                val allowed = (target.bytes - (bytes - byteBudget)).coerceAtLeast(192)
                val shortened = target.text.connectionBoundedUtf8(allowed - 1)
                val shortenedBytes = shortened.encodeToByteArray().size + 1
                check(shortenedBytes < target.bytes)
                bytes -= target.bytes - shortenedBytes
                target.text = shortened
                target.bytes = shortenedBytes
            }
        }
    }

    private class Session(val id: Long, val startedAt: Long) {
        var events = 0L
        var finished = false
        var powerState: String? = null
        /**
         * The first window gets two thirds of the session cap; it receives at most FIRST_EVENTS
         * lines, so it shrinks only by trimming, never by dropping.
         */
        val first = EventWindow(FIRST_EVENTS, MAX_SESSION_BYTES * 2 / 3)
        val tail = EventWindow(TAIL_EVENTS, 16384)
    }
    private data class SavedSession(val id: Long, val report: String)

    private val metadata = metadata.connectionBoundedUtf8(4096)
    private var current: Session? = null
    private var negotiatedSession: SavedSession? = null
    private var lastScreenOff: String? = null
    private var previousRun: String? = null

    fun begin(sessionId: Long): Boolean {
        synchronized(this) {
            val active = current
            // Reusing the id of the current session is refused even if that session has finished;
            // any other id replaces it, and the old session survives only if it was saved as
            // negotiatedSession.
            if (active?.id == sessionId) return false
            return Session(sessionId, elapsedMillis()).also {
                it.add("SESSION_START")
                current = it
            }.let { true }
        }
    }

    fun event(sessionId: Long, message: String): Boolean {
        synchronized(this) {
            // Events for a session other than the current one, or arriving after it finished, are
            // rejected.
            val active = current?.takeIf { it.id == sessionId && !it.finished }
                ?: return false
            active.add(message)
            return true
        }
    }

    @Synchronized
    fun powerState(sessionId: Long, state: String, screenOff: Boolean = false): Boolean {
        val active = current?.takeIf { it.id == sessionId && !it.finished }
            ?: return false
        val sanitised = state
            .connectionBoundedUtf8(MAX_LINE_BYTES)
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .connectionBoundedUtf8(MAX_LINE_BYTES)
        active.powerState = sanitised
        if (screenOff) {
            // The screen-off line is stored outside the session, so it outlives later sessions
            // that replace current.
            lastScreenOff = "${now()} USB session=$sessionId; $sanitised"
                .connectionBoundedUtf8(MAX_LINE_BYTES)
        }
        return true
    }

    fun finish(sessionId: Long, reason: String, negotiated: Boolean): Boolean {
        synchronized(this) {
            val active = current?.takeIf { it.id == sessionId && !it.finished }
                ?: return false
            active.add("SESSION_STOP negotiated=$negotiated; ${reason.connectionBoundedUtf8(1792)}")
            active.finished = true
            // Rendering at finish freezes the negotiated session's text, so it can still be
            // reported after begin starts another session.
            if (negotiated) negotiatedSession = SavedSession(sessionId, active.render())
            return true
        }
    }

    @Synchronized
    fun previousRun(report: String?) {
        previousRun = report?.connectionBoundedUtf8(PREVIOUS_RUN_BYTES)
    }

    @Synchronized
    fun currentReport(): String = buildString {
        append(metadata)
        append('\n')
        if (lastScreenOff != null) {
            append("=== Последнее полученное событие выключения экрана (снимок на момент события) ===\n")
            append(lastScreenOff)
            append('\n')
        }
        // The saved negotiated session is skipped while it is still current, because the current
        // section already renders it.
        if (negotiatedSession != null && negotiatedSession!!.id != current?.id) {
            append("=== Последний завершённый сеанс с согласованием QDLink ===\n")
            append(negotiatedSession!!.report)
            append('\n')
        }
        append("=== Последний USB-сеанс текущего запуска ===\n")
        append(current?.render() ?: "Сеансов USB в этом запуске пока нет.")
        append('\n')
    }.connectionBoundedUtf8(MAX_CURRENT_REPORT_BYTES)

    @Synchronized
    fun report(storageStatus: String = ""): String = buildString {
        append("=== Диагностика согласования QDLink и USB ===\n")
        if (storageStatus.isNotEmpty()) {
            append(storageStatus.connectionBoundedUtf8(1024))
            append('\n')
        }
        // currentReport takes the same monitor again; JVM monitors are reentrant, so this does not
        // block.
        append(currentReport())
        append("\n=== Предыдущий запуск (сохранено до текущего запуска) ===\n")
        append(previousRun ?: "Сохранённого отчёта нет.")
        append('\n')
    }.connectionBoundedUtf8(MAX_REPORT_BYTES)

    private fun Session.add(message: String) {
        val safe = message
            .connectionBoundedUtf8(MAX_LINE_BYTES)
            .replace("\r", "\\r")
            .replace("\n", "\\n")
        val line = ("${now().connectionBoundedUtf8(80)} +" +
            "${(elapsedMillis() - startedAt).coerceAtLeast(0)}ms #$id $safe")
            .connectionBoundedUtf8(MAX_LINE_BYTES)
        // events counts every line, including ones a window later drops, so render can work out
        // how many are missing.
        events++
        when {
            events <= FIRST_EVENTS -> first.add(line)
            else -> tail.add(line)
        }
    }

    private fun Session.render(): String = buildString {
        append("USB session=$id; finished=$finished; events=$events\n")
        if (powerState != null) {
            append(powerState)
            append('\n')
        }
        append("Начало согласования (первые $FIRST_EVENTS событий):\n")
        first.lines.forEach { append(it.text).append('\n') }
        // For example, 200 events leave 128 in first and 24 in tail, so 48 are reported as
        // skipped.
        val missing = events - first.lines.size - tail.lines.size
        if (missing > 0) {
            append("[Пропущено событий в середине: $missing]\n")
        }
        if (tail.lines.isNotEmpty()) {
            append("Последние события (до $TAIL_EVENTS):\n")
            tail.lines.forEach { append(it.text).append('\n') }
        }
    }.connectionBoundedUtf8(MAX_SESSION_BYTES)

    companion object {
        const val FIRST_EVENTS = 128
        const val TAIL_EVENTS = 24
        const val PREVIOUS_RUN_BYTES = 64 * 1024
        const val MAX_LINE_BYTES = 2048
        const val MAX_SESSION_BYTES = 60 * 1024
        const val MAX_CURRENT_REPORT_BYTES = 124 * 1024
        const val MAX_REPORT_BYTES = 192 * 1024
    }
}

/**
 * Returns the string unchanged when its UTF-8 form fits maxBytes. Otherwise it cuts at a character
 * boundary and appends [truncated], whose one-byte characters count against the limit, so a limit
 * of 1024 keeps at most 1013 text bytes. Limits under 11 yield only part of the marker.
 */
fun String.connectionBoundedUtf8(maxBytes: Int): String {
    require(maxBytes >= 0)
    val end = boundedEndIndex(this, maxBytes)
    if (end == length) return this
    val marker = "[truncated]".take(maxBytes)
    return take(boundedEndIndex(this, maxBytes - marker.length)) + marker
}

/**
 * Walks the characters summing their UTF-8 lengths and returns the length of the longest prefix
 * that fits, never splitting a surrogate pair; a lone surrogate counts as one byte.
 */
private fun boundedEndIndex(value: String, maxBytes: Int): Int {
    var bytes = 0
    var index = 0
    while (index < value.length) {
        val first = value[index]
        val pairLength =
            if (first.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate()) {
                2
            } else {
                1
            }
        val nextBytes = when {
            pairLength == 2 -> 4
            first.isSurrogate() -> 1
            first.code <= 0x7f -> 1
            first.code <= 0x7ff -> 2
            else -> 3
        }
        if (bytes + nextBytes > maxBytes) break
        bytes += nextBytes
        index += pairLength
    }
    return index
}
