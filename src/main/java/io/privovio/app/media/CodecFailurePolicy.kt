/*
 * Classifies a throwable, or a bare error code, as a codec-resource failure. The Int overload
 * matches the code against each CodecResourceFailure constant's errorCode. The Throwable overload
 * walks cause and suppressed links breadth-first and returns the first typed signal it reaches, or
 * null when there is none.
 */
package io.privovio.app.media

import android.media.MediaCodec
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.collections.ArrayDeque

/**
 * Maps MediaCodec error codes 1100 and 1101 to codec-resource failures.
 */
internal object CodecFailurePolicy {
    fun resourceFailure(errorCode: Int): CodecResourceFailure? = when (errorCode) {
        CodecResourceFailure.INSUFFICIENT_RESOURCE.errorCode ->
            CodecResourceFailure.INSUFFICIENT_RESOURCE

        CodecResourceFailure.RECLAIMED.errorCode ->
            CodecResourceFailure.RECLAIMED

        else -> null
    }

    /**
     * Scan the cause and suppressed graph (at most 32 throwables) for a typed codec-resource
     * signal: a [VideoCodecResourceException] or a [MediaCodec.CodecException] with a known
     * resource error code.
     */
    fun resourceFailure(error: Throwable): CodecResourceFailure? {
        val queue = ArrayDeque<Throwable>()
        // This is an identity set, so distinct throwables that compare equal are each examined,
        // and a cycle in the cause or suppressed links is skipped instead of looping.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        queue.add(error)
        var visitedCount = 0
        // Only distinct throwables count toward the limit of 32; repeats are dropped at the next
        // line without being counted.
        while (queue.isNotEmpty() && visitedCount < 32) {
            val throwable = queue.removeFirst()
            if (!visited.add(throwable)) continue
            visitedCount++
            when (throwable) {
                is VideoCodecResourceException -> return throwable.resourceFailure
                is MediaCodec.CodecException -> resourceFailure(throwable.errorCode)?.let {
                    return it
                }
            }
            throwable.cause?.takeIf { it !in visited && queue.size < 32 }
                ?.let(queue::add)
            throwable.suppressed.forEach { suppressed ->
                if (queue.size < 32 && suppressed !in visited) {
                    queue.add(suppressed)
                }
            }
        }
        return null
    }
}
