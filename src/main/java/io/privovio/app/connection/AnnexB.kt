/*
 * Converts H.264 data to start-code form and summarises the NAL units it contains for diagnostics.
 * normalize returns input unchanged when it already begins with a 3- or 4-byte start code, and
 * otherwise reads it as 4-byte length-prefixed units. diagnosticSummary recognises only start
 * codes, so length-prefixed input yields an empty type list.
 */
package io.privovio.app.connection

import java.io.ByteArrayOutputStream

object AnnexB {
    fun normalize(data: ByteArray): ByteArray {
        val startCode = data.size >= 3 &&
            data[0] == 0.toByte() &&
            data[1] == 0.toByte() &&
            (data[2] == 1.toByte() || data.size >= 4 && data[2] == 0.toByte() && data[3] == 1.toByte())
        if (startCode) {
            // Already in Annex B form.
            return data
        }

        val output = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            // Each unit is a 4-byte big-endian length followed by that many bytes; a zero length,
            // or one running past the end, throws. Example: 00 00 00 02 65 88 becomes 00 00 00 01
            // 65 88.
            require(offset + 4 <= data.size) { "Incomplete AVC NAL size" }
            val length = data[offset++].toLong() and 0xff shl 24 or
                (data[offset++].toLong() and 0xff shl 16) or
                (data[offset++].toLong() and 0xff shl 8) or
                (data[offset++].toLong() and 0xff)
            require(length > 0 && length <= data.size - offset) { "Invalid AVC NAL size" }
            output.write(byteArrayOf(0, 0, 0, 1))
            output.write(data, offset, length.toInt())
            offset += length.toInt()
        }
        return output.toByteArray()
    }

    fun diagnosticSummary(data: ByteArray): String {
        val nalTypes = mutableListOf<Int>()
        var spsInfo = ""
        val limit = minOf(data.size, 256 * 1024)
        var offset = 0
        // Scans at most the first 256 KiB and stops after 12 NAL types; a position that is not a
        // start code advances one byte.
        while (offset + 3 < limit && nalTypes.size < 12) {
            val shortPrefix = data[offset] == 0.toByte() &&
                data[offset + 1] == 0.toByte() &&
                data[offset + 2] == 1.toByte()
            val longPrefix = !shortPrefix &&
                offset + 4 < limit &&
                data[offset] == 0.toByte() &&
                data[offset + 1] == 0.toByte() &&
                data[offset + 2] == 0.toByte() &&
                data[offset + 3] == 1.toByte()
            if (shortPrefix || longPrefix) {
                val header = offset + if (longPrefix) 4 else 3
                if (header < limit) {
                    // The NAL type is the low five bits of the header byte; for the first SPS
                    // (type 7) only, the next three bytes are read as profile, constraint flags
                    // and level.
                    val nalType = data[header].toInt() and 0x1F
                    nalTypes += nalType
                    if (spsInfo.isEmpty() && nalType == 7 && header + 3 < limit) {
                        val profile = data[header + 1].toInt() and 0xFF
                        val constraints = data[header + 2].toInt() and 0xFF
                        val level = data[header + 3].toInt() and 0xFF
                        spsInfo = "; spsProfile=$profile; spsConstraints=$constraints; spsLevel=$level"
                    }
                    offset = header + 1
                    continue
                }
            }
            offset += 1
        }
        return "nalTypes=${nalTypes.joinToString(",")}$spsInfo"
    }
}
