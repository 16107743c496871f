/*
 * Keeps written characters in memory up to the limit and drops the rest. text() returns the kept
 * prefix, plus a truncation notice if anything was dropped.
 */
package io.privovio.app.media

import java.io.Writer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Bounded text sink; text past [limit] is dropped and the result is marked as truncated.
 */
internal class BoundedReportWriter(private val limit: Int) : Writer() {
    private val output = StringBuilder()
    private var truncated = false

    override fun write(chars: CharArray, offset: Int, count: Int) {
        val available = (limit - output.length).coerceAtLeast(0)
        val retained = count.coerceAtMost(available)
        if (retained > 0) output.append(chars, offset, retained)
        // Set even when part of this call was kept: with limit 10 and 8 already stored, a
        // 5-character write appends 2 and marks truncation.
        if (count > retained) truncated = true
    }

    override fun flush() = Unit
    override fun close() = Unit

    fun text(): String =
        output.toString() + if (truncated) "\n[stack trace truncated at $limit characters]" else ""
}
