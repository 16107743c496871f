/*
 * Wraps AVC encoder output into RawAvcUnit values, stamping each picture with the generation of
 * the latest new configuration seen before it. Pictures sent before any configuration carry
 * generation 0.
 */
package io.privovio.app.connection

internal class RawAvcCapture {
    private var configuration = byteArrayOf()
    private var generation = 0L

    fun configure(bytes: ByteArray, presentationTimeUs: Long = 0L): RawAvcUnit? {
        require(bytes.size <= 256 * 1024) { "AVC configuration too large" }
        // Configurations that are empty or identical to the stored one return null and leave the
        // generation unchanged, so a resent header does not start a new generation.
        if (bytes.isEmpty() || bytes.contentEquals(configuration)) return null
        configuration = bytes.copyOf()
        generation++
        return RawAvcUnit(bytes.copyOf(), isConfiguration = true, keyFrame = false, presentationTimeUs, generation)
    }

    fun picture(bytes: ByteArray, keyFrame: Boolean, presentationTimeUs: Long): RawAvcUnit {
        require(bytes.isNotEmpty() && bytes.size <= 4 * 1024 * 1024) { "AVC picture too large or empty" }
        return RawAvcUnit(bytes.copyOf(), isConfiguration = false, keyFrame, presentationTimeUs, generation)
    }
}
