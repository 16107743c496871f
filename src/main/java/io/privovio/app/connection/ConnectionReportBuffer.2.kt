package io.privovio.app.connection

/**
 * Keeps the UTF-8 size within maxBytes, appending "[truncated]" when cut; below 11 bytes, only a
 * prefix of the marker is returned.
 */
fun connectionBoundedUtf8(value: String, maxBytes: Int): String {
    require(maxBytes >= 0)
    val end = boundedEndIndex(value, maxBytes)
    if (end == value.length) return value
    val marker = "[truncated]".take(maxBytes)
    return value.take(boundedEndIndex(value, maxBytes - marker.length)) + marker
}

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
        // Stops before a character that would overflow, so a surrogate pair is never split.
        if (bytes + nextBytes > maxBytes) break
        bytes += nextBytes
        index += pairLength
    }
    return index
}
