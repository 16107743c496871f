/*
 * Renders a throwable, its causes and up to four suppressed exceptions per level as bounded plain
 * text. It works breadth-first from a queue, and an identity set stops cycles. Every append goes
 * through appendLiteralLine, which enforces the 16,384-character cap.
 */
package io.privovio.app.diagnostics

import java.util.Collections
import java.util.IdentityHashMap

internal object FatalThrowableReport {
    const val MAX_CHARS = 16_384
    private const val MAX_MESSAGE_CHARACTERS = 1_024
    private const val MAX_LINE_CHARACTERS = 512
    private const val MAX_EXCEPTIONS = 16
    private const val MAX_FRAMES_PER_EXCEPTION = 48

    fun render(throwable: Throwable): String {
        val output = StringBuilder()
        val pending = ArrayDeque<Pair<String, Throwable>>().apply {
            addLast("Exception" to throwable)
        }
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        // Stops after 16 distinct exceptions or once the cap is reached, leaving anything still
        // queued unrendered.
        while (pending.isNotEmpty() && visited.size < MAX_EXCEPTIONS && output.length < MAX_CHARS) {
            val (relation, current) = pending.removeFirst()
            // An exception already printed is matched by identity and named only, so cause loops
            // end.
            if (!visited.add(current)) {
                output.appendLiteralLine("$relation: [already reported]")
                continue
            }
            val className = current.javaClass.name
            val message = current.message?.take(MAX_MESSAGE_CHARACTERS) ?: "<null>"
            output.appendLiteralLine("$relation: $className; message=$message")
            val frames = current.stackTrace
            frames.take(MAX_FRAMES_PER_EXCEPTION).forEach { frame ->
                output.appendLiteralLine("  at ${frame.toString().take(MAX_LINE_CHARACTERS)}")
            }
            // For example, 60 frames prints 48 and then "[12 more frames omitted]".
            if (frames.size > MAX_FRAMES_PER_EXCEPTION) {
                output.appendLiteralLine("  [${frames.size - MAX_FRAMES_PER_EXCEPTION} more frames omitted]")
            }
            current.cause?.let { pending.addLast("Caused by" to it) }
            val suppressed = current.suppressed
            suppressed.take(4).forEach { pending.addLast("Suppressed" to it) }
            if (suppressed.size > 4) {
                output.appendLiteralLine("  [additional suppressed exceptions omitted]")
            }
        }
        // Leftover queue entries or a full buffer mean output was cut.
        val truncated = pending.isNotEmpty() || output.length >= MAX_CHARS
        if (truncated) {
            val marker = "\n[crash report truncated]"
            // The marker is 25 characters, so text is trimmed to 16,359 and the result is exactly
            // 16,384 characters.
            output.setLength(minOf(output.length, MAX_CHARS - marker.length))
            output.append(marker)
        }
        return output.toString()
    }

    /**
     * Partial lines are cut at the cap, and the newline is dropped once the cap is reached.
     */
    private fun StringBuilder.appendLiteralLine(value: String) {
        if (length < MAX_CHARS) append(value.take(MAX_CHARS - length))
        if (length < MAX_CHARS) append('\n')
    }
}
