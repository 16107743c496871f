/*
 * Renders a throwable as bounded text. It first lists the throwable, its causes and its suppressed
 * exceptions breadth-first, with class, message and optional caller metadata, then prints the
 * root's full stack trace. Any failure during rendering yields a one-line fallback naming both
 * exception classes.
 */
package io.privovio.app.media

import java.io.PrintWriter
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.collections.ArrayDeque

internal object CodecThrowableReport {
    @Suppress("SwallowedException")
    fun render(
        error: Throwable,
        metadata: (Throwable) -> String = { "" },
    ): String = try {
        val output = BoundedReportWriter(MAX_CHARS)
        val writer = PrintWriter(output)
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val queue = ArrayDeque<Pair<String, Throwable>>()
        queue.addLast("error" to error)
        var visitedCount = 0
        // Caps output at 16 distinct throwables. Ones already visited, including cycles, are
        // skipped without counting, and each label names only the direct relation.
        while (queue.isNotEmpty() && visitedCount < MAX_FAILURES) {
            val (relation, throwable) = queue.removeFirst()
            if (!visited.add(throwable)) continue
            visitedCount++
            writer.println("$relation: ${throwable::class.java.name}; message=${throwable.message ?: "<null>"}")
            // A throwing metadata callback is recorded as text instead of aborting the report.
            val diagnostic = runCatching { metadata(throwable) }
                .getOrElse { "metadata unavailable: ${it::class.java.name}" }
            if (diagnostic.isNotBlank()) writer.println(diagnostic)
            throwable.cause?.let { queue.addLast("cause" to it) }
            throwable.suppressed
                .take(MAX_SUPPRESSED)
                .forEach { queue.addLast("suppressed" to it) }
        }
        writer.println("Full stack trace:")
        error.printStackTrace(writer)
        writer.flush()
        output.text()
    } catch (throwable: Throwable) {
        "${error::class.java.name}; stack reporting failed: ${throwable::class.java.name}"
    }

    private const val MAX_CHARS = 26 * 1024
    private const val MAX_FAILURES = 16
    private const val MAX_SUPPRESSED = 8
}
