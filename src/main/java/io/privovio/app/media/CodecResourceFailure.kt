/*
 * Pairs each resource failure with its MediaCodec error code; every constant shares a 5-second
 * minimum retry delay.
 */
package io.privovio.app.media

import android.media.MediaCodec

enum class CodecResourceFailure(
    val errorCode: Int,
) {
    INSUFFICIENT_RESOURCE(MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE),
    RECLAIMED(MediaCodec.CodecException.ERROR_RECLAIMED),
    ;

    val minimumRetryDelayMs: Long
        get() = 5_000L
}
