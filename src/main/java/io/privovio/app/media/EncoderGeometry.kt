/*
 * Validates even sides of 40 to 8192 and power-of-two alignments, then rounds each side up to a
 * multiple of its alignment.
 */
package io.privovio.app.media

/**
 * Encoder input dimensions; [aligned] rounds each side up to a power-of-two alignment.
 */
data class EncoderGeometry(
    val width: Int,
    val height: Int,
) {
    companion object {
        fun aligned(
            width: Int,
            height: Int,
            widthAlignment: Int,
            heightAlignment: Int,
        ): EncoderGeometry {
            require(width in 40..8_192 && width % 2 == 0)
            require(height in 40..8_192 && height % 2 == 0)
            require(widthAlignment in 1..8_192 && widthAlignment and (widthAlignment - 1) == 0)
            require(heightAlignment in 1..8_192 && heightAlignment and (heightAlignment - 1) == 0)

            // Ceiling division then multiply: 1080 with alignment 16 gives (1095 / 16) * 16 =
            // 1088, and already aligned values are unchanged.
            fun align(value: Int, alignment: Int): Int = ((value + alignment - 1) / alignment) * alignment
            return EncoderGeometry(
                width = align(width, widthAlignment),
                height = align(height, heightAlignment),
            )
        }
    }
}
