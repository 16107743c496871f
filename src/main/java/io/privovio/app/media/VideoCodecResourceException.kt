package io.privovio.app.media

/**
 * Message puts role, failure name, error code, codec and phase on one line, so logs identify the
 * failure without the cause.
 */
class VideoCodecResourceException(
    val resourceFailure: CodecResourceFailure,
    val role: String,
    val codecName: String,
    val phase: String,
    cause: Throwable,
) : IllegalStateException(
    buildString {
        append("AVC ")
        append(role)
        append(" resource unavailable: ")
        append(resourceFailure.name)
        append(" (")
        append(resourceFailure.errorCode)
        append("); codec=")
        append(codecName)
        append("; phase=")
        append(phase)
        append("; retry only after pipeline release and cooldown")
    },
    cause,
)
