/*
 * Stores codec diagnostic text in two AtomicFile-backed files under one directory: the latest
 * report, and a copy kept only when a write reports a new failure. Both reads and writes cap the
 * text at CodecReportBuffer.MAX_REPORT_CHARS through boundedText.
 */
package io.privovio.app.media

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlin.text.Charsets

/**
 * Persists the latest codec report and the last failure report as bounded UTF-8 text
 * in atomic files.
 */
internal class CodecReportArchive(
    private val directory: File,
) {
    private val latest = AtomicFile(File(directory, "latest-report.txt"))
    private val failure = AtomicFile(File(directory, "last-failure.txt"))

    data class Snapshot(
        val latestReport: String?,
        val lastFailure: String?,
    )

    fun load(): Snapshot = Snapshot(
        latestReport = read(latest),
        lastFailure = read(failure),
    )

    fun write(report: String, hasNewFailure: Boolean) {
        // Throws IOException when the directory is missing and cannot be created, before either
        // file is touched.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Cannot create codec diagnostics directory")
        }
        val text = boundedText(report, CodecReportBuffer.MAX_REPORT_CHARS)
        if (hasNewFailure) {
            write(failure, text)
        }
        write(latest, text)
    }

    private fun read(file: AtomicFile): String? {
        // AtomicFile can restore from a .bak file, so a missing base file alone does not mean
        // there is nothing to read.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return null
        }
        return file.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
            val buffer = StringBuilder()
            val chunk = CharArray(4 * 1024)
            // Reads at most MAX_REPORT_CHARS + 1 characters, which is enough for boundedText to
            // add its marker; the marker then reports that count rather than the file's full
            // length.
            while (buffer.length <= CodecReportBuffer.MAX_REPORT_CHARS) {
                val read = reader.read(chunk, 0, minOf(chunk.size, CodecReportBuffer.MAX_REPORT_CHARS + 1 - buffer.length))
                if (read < 0) break
                buffer.appendRange(chunk, 0, read)
            }
            boundedText(buffer.toString(), CodecReportBuffer.MAX_REPORT_CHARS)
        }
    }

    private fun write(file: AtomicFile, text: String) {
        val output = file.startWrite()
        try {
            output.write(text.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Throwable) {
            // Any failure discards the partial write and rethrows.
            file.failWrite(output)
            throw error
        }
    }
}
