/*
 * Holds one AVC configuration or picture, with its timing and configuration generation.
 */
package io.privovio.app.connection

internal data class RawAvcUnit(
    val bytes: ByteArray,
    val isConfiguration: Boolean,
    val keyFrame: Boolean,
    val presentationTimeUs: Long,
    val configurationGeneration: Long,
)
