/*
 * Rewrites the frame-cropping fields of each SPS NAL unit in an Annex B stream, so decoders show
 * only the visible region of a larger encoded surface. Start codes and other NAL units are copied
 * byte for byte. rewrite splits the stream on start codes. cropSps removes emulation prevention,
 * parses the SPS with Bits up to the cropping fields, writes new crop values with BitWriter,
 * copies the rest of the bits and escapes the result again.
 */
package io.privovio.app.connection

import java.io.ByteArrayOutputStream

object AvcVisibleCrop {
    fun rewrite(
        annexB: ByteArray,
        surfaceWidth: Int,
        surfaceHeight: Int,
        visibleWidth: Int,
        visibleHeight: Int,
    ): ByteArray {
        require(40 <= visibleWidth && visibleWidth <= surfaceWidth)
        require(40 <= visibleHeight && visibleHeight <= surfaceHeight)
        require(visibleWidth % 2 == 0 && visibleHeight % 2 == 0)
        // Equal sizes need no crop, so the input array itself is returned.
        if (surfaceWidth == visibleWidth && surfaceHeight == visibleHeight) return annexB

        val output = ByteArrayOutputStream(annexB.size + 16)
        var position = 0
        while (position < annexB.size) {
            val prefix = rewritePrefix(annexB, position)
            // The stream must begin with a start code, and each start code needs at least one byte
            // after it. Leading garbage or a trailing bare start code is rejected.
            require(prefix != 0 && position + prefix < annexB.size) { "Invalid AVC Annex B NAL" }
            val nalStart = position + prefix
            // Scanning starts past the header byte, so a NAL ends at the next three- or four-byte
            // start code.
            var next = nalStart + 1
            while (next < annexB.size && rewritePrefix(annexB, next) == 0) next++

            output.write(annexB, position, prefix)
            // Type 7 in the low five header bits marks an SPS. Only those are rewritten.
            if (annexB[nalStart].toInt() and 0x1F == 7) {
                require(next - nalStart <= 64 * 1024) { "SPS too large" }
                output.write(
                        cropSps(
                                annexB.copyOfRange(nalStart, next),
                                surfaceWidth,
                                surfaceHeight,
                                visibleWidth,
                                visibleHeight,
                        ),
                )
            } else {
                output.write(annexB, nalStart, next - nalStart)
            }
            position = next
        }
        return output.toByteArray()
    }

    private fun rewritePrefix(data: ByteArray, position: Int): Int {
        if (position + 3 > data.size ||
                        data[position].toInt() != 0 ||
                        data[position + 1].toInt() != 0
        ) {
            return 0
        }
        // 00 00 01 gives 3; 00 00 00 01 gives 4.
        if (data[position + 2].toInt() == 1) return 3
        return if (position + 4 <= data.size &&
                        data[position + 2].toInt() == 0 &&
                        data[position + 3].toInt() == 1
        ) 4 else 0
    }

    private fun cropSps(
        nal: ByteArray,
        surfaceWidth: Int,
        surfaceHeight: Int,
        visibleWidth: Int,
        visibleHeight: Int,
    ): ByteArray {
        // Drop emulation-prevention bytes to obtain the raw SPS payload.
        val rbsp = ByteArrayOutputStream()
        var zeros = 0
        // Index 0 is the NAL header, which is kept aside and written back unchanged.
        for (i in 1 until nal.size) {
            val next = nal[i].toInt() and 0xFF
            // A 0x03 after two zeros is an emulation-prevention byte and is dropped. The byte
            // after it must be 0 to 3.
            if (zeros == 2 && next == 3) {
                require(i + 1 < nal.size && nal[i + 1].toInt() and 0xFF <= 3) {
                    "Invalid SPS escape"
                }
                zeros = 0
                continue
            }
            rbsp.write(next)
            zeros = if (next == 0) zeros + 1 else 0
        }
        val bits = Bits(rbsp.toByteArray())
        // Baseline has no chroma or bit-depth fields, so the fixed field order read below holds.
        require(bits.read(8) == 66) { "Padded AVC requires Baseline SPS" }
        bits.read(8)
        bits.read(8)
        bits.ue()
        bits.ue()
        when (bits.ue()) {
            0 -> bits.ue()
            1 -> {
                bits.read(1)
                bits.ue()
                bits.ue()
                val cycle = bits.ue()
                require(cycle <= 255) { "Invalid SPS POC cycle" }
                repeat(cycle) { bits.ue() }
            }
            2 -> Unit
            else -> throw IllegalStateException("Invalid SPS POC type")
        }
        bits.ue()
        bits.read(1)
        // Width and height are coded minus one, in 16-pixel macroblocks.
        val widthMb = bits.ue() + 1
        val heightMb = bits.ue() + 1
        require(widthMb in 1 until 513 && heightMb in 1 until 513) { "Invalid SPS dimensions" }
        // Frame-only coding makes each vertical crop unit two luma rows, just like horizontal
        // units in 4:2:0.
        require(bits.read(1) == 1) { "Padded AVC requires progressive SPS" }
        bits.read(1)
        // Bit index of the cropping flag. Every bit before it is copied unchanged.
        val cropPosition = bits.position
        var hasCrop = bits.read(1) != 0
        val left: Int
        val right: Int
        val top: Int
        val bottom: Int
        if (hasCrop) {
            left = bits.ue()
            right = bits.ue()
            top = bits.ue()
            bottom = bits.ue()
        } else {
            left = 0
            right = 0
            top = 0
            bottom = 0
        }
        // Start of the VUI-present flag. Everything from here to the stop bit is copied verbatim.
        val vuiPosition = bits.position

        val encoderWidth = widthMb * 16
        val encoderHeight = heightMb * 16
        require(
                left == 0 &&
                        top == 0 &&
                        right <= encoderWidth / 2 &&
                        bottom <= encoderHeight / 2,
        ) { "Unexpected SPS crop origin" }
        // Crop units are two pixels. Example: 80×45 macroblocks with right 0 and bottom 4 give
        // 1280×712.
        val sourceWidth = encoderWidth - right * 2
        val sourceHeight = encoderHeight - bottom * 2
        // The SPS may already be cropped to the visible size, so rewriting an already rewritten
        // stream is accepted.
        require(
                (sourceWidth == surfaceWidth && sourceHeight == surfaceHeight) ||
                        (sourceWidth == visibleWidth && sourceHeight == visibleHeight),
        ) { "SPS differs from encoder surface" }

        val writer = BitWriter()
        for (i in 0 until cropPosition) writer.bit(bits.at(i))
        writer.bit(1)
        writer.ue(0)
        // Example: 1280 encoded, 1200 visible gives crop_right 40, cutting 80 pixels. The even
        // visible size keeps the division exact.
        writer.ue((encoderWidth - visibleWidth) / 2)
        writer.ue(0)
        writer.ue((encoderHeight - visibleHeight) / 2)
        // Walks back over padding zeros to the RBSP stop bit, so the copy below ends with that
        // stop bit.
        var end = rbsp.size() * 8 - 1
        while (end >= vuiPosition && bits.at(end) == 0) end--
        require(end > vuiPosition) { "SPS missing VUI flag or RBSP stop bit" }
        for (i in vuiPosition..end) writer.bit(bits.at(i))

        // Re-insert emulation-prevention bytes after the NAL header.
        val annexB = ByteArrayOutputStream()
        annexB.write(nal[0].toInt() and 0xFF)
        zeros = 0
        for (byte in writer.bytes()) {
            val next = byte.toInt() and 0xFF
            // Any byte of 0 to 3 after two zeros gets a 0x03 in front, so no start code can appear
            // inside the NAL.
            if (zeros == 2 && next <= 3) {
                annexB.write(0x03)
                zeros = 0
            }
            annexB.write(next)
            zeros = if (next == 0) zeros + 1 else 0
        }
        return annexB.toByteArray()
    }

    private class Bits(private val data: ByteArray) {
        var position: Int = 0

        fun at(index: Int): Int {
            if (index < 0 || index >= data.size * 8) throw IllegalArgumentException("Truncated SPS")
            // Bits are numbered MSB first within each byte.
            return (data[index / 8].toInt() ushr (7 - index % 8)) and 1
        }

        fun read(count: Int): Int {
            var value = 0
            repeat(count) { value = (value shl 1) or at(position++) }
            return value
        }

        fun ue(): Int {
            var zeros = 0
            while (read(1) == 0) {
                if (++zeros > 20) throw IllegalArgumentException("SPS Exp-Golomb overflow")
            }
            // Example: bits 00111 give two zeros, then '11' = 3, so (4 − 1) + 3 = 6. The 20-zero
            // cap keeps the shift inside Int.
            return (1 shl zeros) - 1 + read(zeros)
        }
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var value = 0
        private var count = 0

        fun bit(bit: Int) {
            value = (value shl 1) or bit
            if (++count == 8) {
                out.write(value)
                value = 0
                count = 0
            }
        }

        fun ue(number: Int) {
            require(number >= 0)
            // Example: 40 becomes 41 = 101001, written after five zeros as 00000101001.
            val encoded = (number + 1).toString(2)
            repeat(encoded.length - 1) { bit(0) }
            encoded.forEach { bit(it - '0') }
        }

        fun bytes(): ByteArray {
            // A partial final byte is padded with zero bits on the right.
            if (count != 0) out.write(value shl (8 - count))
            return out.toByteArray()
        }
    }
}
