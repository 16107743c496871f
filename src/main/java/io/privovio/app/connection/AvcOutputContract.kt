/*
 * Checks H.264 start-code buffers against a requested visible size, keeping the parameter sets
 * seen so far across calls to inspect. Each SPS is parsed and stored only if it passes parseSps,
 * each PPS records the SPS id it names, and each slice must name a PPS whose SPS was stored.
 * Parameter sets therefore have to be inspected before the pictures that use them. requireReady
 * and diagnosticSummary report on the same stored maps.
 */
package io.privovio.app.connection

// Checks that AVC output is progressive Baseline whose SPS/PPS match the requested visible size.
class AvcOutputContract(
    private val visibleWidth: Int,
    private val visibleHeight: Int,
) {
    private data class Sps(
        val id: Int,
        val profile: Int,
        val constraints: Int,
        val level: Int,
        val codedWidth: Int,
        val codedHeight: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * Holds only SPSs that passed parseSps, keyed by id; a later SPS with the same id replaces the
     * entry, and one that fails leaves the old entry in place.
     */
    private val sps = LinkedHashMap<Int, Sps>()
    /**
     * Maps a PPS id to the SPS id it names; that SPS need not exist yet, which slices and
     * requireReady check later.
     */
    private val pps = LinkedHashMap<Int, Int>()
    private var latest: Sps? = null

    init {
        require(visibleWidth in 40..8192 && visibleHeight in 40..8192) { "Invalid AVC output contract dimensions" }
        // Cropping works in two-pixel steps, so only even visible sizes can ever match an SPS.
        require(visibleWidth % 2 == 0 && visibleHeight % 2 == 0) { "Invalid AVC output contract dimensions" }
    }

    fun inspect(annexB: ByteArray): String {
        require(annexB.size <= 4 * 1024 * 1024) { "AVC output too large" }
        var offset = 0
        while (offset < annexB.size) {
            val prefix = prefix(annexB, offset)
            // Every unit must start exactly at a start code and hold at least its header byte; it
            // then extends to the next start code or the buffer end.
            require(prefix != 0 && offset + prefix < annexB.size) { "Invalid AVC Annex B NAL" }
            val headerAt = offset + prefix
            val nalStart = headerAt + 1
            var next = nalStart
            while (next < annexB.size && prefix(annexB, next) == 0) next += 1
            val header = annexB[headerAt].toInt() and 0xFF
            require(header and 0x80 == 0) { "Invalid AVC NAL header" }
            // NAL types not listed here pass without checks.
            when (val nalType = header and 0x1F) {
                7 -> {
                    require(next - headerAt <= 64 * 1024) { "AVC SPS too large" }
                    val parsed = parseSps(annexB.copyOfRange(nalStart, next))
                    sps[parsed.id] = parsed
                    latest = parsed
                }
                8 -> {
                    require(next - headerAt <= 64 * 1024) { "AVC PPS too large" }
                    val inner = Bits(annexB, nalStart, next)
                    val ppsId = inner.ue()
                    val spsId = inner.ue()
                    require(ppsId <= 255 && spsId <= 31) { "Invalid AVC parameter-set id" }
                    pps[ppsId] = spsId
                }
                5, 1 -> {
                    val inner = Bits(annexB, nalStart, next)
                    // Skips first_mb_in_slice.
                    inner.ue()
                    // Only P and I slices are accepted, and each picture needs a PPS pointing at a validated SPS.
                    val sliceType = inner.ue()
                    // Example: slice_type 7 gives 7 % 5 = 2 and passes, while 1 or 6 fails.
                    require(sliceType < 10 && (sliceType % 5 == 0 || sliceType % 5 == 2)) {
                        "Baseline AVC requires P/I slices; actual slice type=$sliceType"
                    }
                    val matchingSpsId = pps[inner.ue()]
                    require(matchingSpsId != null && sps.containsKey(matchingSpsId)) {
                        "AVC picture arrived before its validated Baseline SPS/PPS"
                    }
                }

                2, 3, 4 -> throw IllegalArgumentException("Baseline AVC cannot use data partition NAL type $nalType")
            }
            offset = next
        }
        return diagnosticSummary()
    }

    fun requireReady() {
        // Passes once at least one stored PPS points at a stored SPS.
        check(pps.values.any(sps::containsKey)) { "AVC output has no validated Baseline SPS/PPS" }
    }

    fun diagnosticSummary(): String =
        latest?.let {
            "spsProfile=${it.profile}; spsConstraints=${it.constraints}; spsLevel=${it.level}; " +
                "coded=${it.codedWidth}x${it.codedHeight}; visible=${it.width}x${it.height}; " +
                "progressive=true; spsId=${it.id}; matchingPps=${pps.values.count(sps::containsKey)}"
        } ?: "SPS unavailable; matchingPps=0"

    private fun parseSps(escaped: ByteArray): Sps {
        val bits = Bits(escaped)
        val profile = bits.read(8)
        require(profile == 66) { "AVC probe requires Baseline SPS; actual profile=$profile" }
        val constraints = bits.read(8)
        val level = bits.read(8)
        val id = bits.ue()
        require(id <= 31) { "Invalid AVC SPS id" }
        bits.ue() // log2_max_frame_num
        when (bits.ue()) {
            0 -> bits.ue()
            1 -> {
                // Skips delta_pic_order_always_zero, offset_for_non_ref_pic and
                // offset_for_top_to_bottom_field; signed fields share the ue bit layout, so
                // reading them with ue consumes the right number of bits.
                bits.read(1); bits.ue(); bits.ue()
                val cycle = bits.ue()
                require(cycle <= 255) { "Invalid SPS POC cycle" }
                repeat(cycle) { bits.ue() }
            }
            2 -> Unit
            else -> throw IllegalArgumentException("Invalid SPS POC type")
        }
        bits.ue() // max reference frames
        bits.read(1) // gaps allowed
        // Sizes are coded as macroblock counts minus one; the 1..512 limit keeps the coded size
        // within 8192 pixels.
        val mbWidth = bits.ue() + 1
        val mbHeight = bits.ue() + 1
        require(mbWidth in 1..512 && mbHeight in 1..512) { "Invalid SPS dimensions" }
        // This is frame_mbs_only_flag; because it must be 1, no mb_adaptive_frame_field flag
        // follows.
        require(bits.read(1) == 1) { "AVC probe requires progressive SPS" }
        bits.read(1) // direct 8x8 inference
        var cropLeft = 0
        var cropRight = 0
        var cropTop = 0
        var cropBottom = 0
        if (bits.read(1) != 0) {
            cropLeft = bits.ue(); cropRight = bits.ue(); cropTop = bits.ue(); cropBottom = bits.ue()
        }
        // Nothing after this flag is read, so VUI contents are not checked.
        bits.read(1) // VUI present flag
        val codedWidth = mbWidth * 16
        val codedHeight = mbHeight * 16
        // Crop offsets count in two-pixel units for progressive 4:2:0, and only right and bottom
        // cropping is accepted. Example: 120x68 macroblocks code 1920x1088, and cropBottom 4 gives
        // 1088 - 8 = 1080.
        require(cropLeft == 0 && cropTop == 0 && cropRight < codedWidth / 2 && cropBottom < codedHeight / 2) {
            "Invalid or unsupported SPS crop"
        }
        val width = codedWidth - cropRight * 2
        val height = codedHeight - cropBottom * 2
        require(width == visibleWidth && height == visibleHeight) {
            "AVC probe SPS visible ${width}x$height differs from requested ${visibleWidth}x$visibleHeight"
        }
        return Sps(id, profile, constraints, level, codedWidth, codedHeight, width, height)
    }

    /**
     * Returns the start-code length at the given index: 3 for 00 00 01, 4 for 00 00 00 01,
     * otherwise 0.
     */
    private fun prefix(data: ByteArray, at: Int) = when {
        at + 3 <= data.size && data[at] == 0.toByte() &&
            data[at + 1] == 0.toByte() && data[at + 2] == 1.toByte() -> 3
        at + 4 <= data.size && data[at] == 0.toByte() &&
            data[at + 1] == 0.toByte() && data[at + 2] == 0.toByte() &&
            data[at + 3] == 1.toByte() -> 4
        else -> 0
    }

    /**
     * Reads bits most-significant first from data between from and end, dropping
     * emulation-prevention bytes as it goes.
     */
    private class Bits(
        private val data: ByteArray,
        from: Int = 0,
        private val end: Int = data.size,
    ) {
        private var offset = from
        private var current = 0
        private var remaining = 0
        private var zeros = 0

        private fun nextByte(): Int {
            if (offset >= end) throw IllegalArgumentException("Truncated AVC header")
            var value = data[offset++].toInt() and 0xFF
            // After two zero bytes, a 03 is removed and the following byte, which must be 0 to 3,
            // is returned instead; the zero count then restarts from that byte. Example: 00 00 03
            // 01 reads as 00 00 01.
            if (zeros == 2 && value == 3) {
                if (offset >= end || data[offset].toInt() and 0xFF > 3) throw IllegalArgumentException("Invalid AVC escape")
                value = data[offset++].toInt() and 0xFF
                zeros = 0
            }
            zeros = if (value == 0) zeros + 1 else 0
            return value
        }
        fun read(count: Int): Int {
            var value = 0
            repeat(count) {
                // Fetches a new byte only when the current one is used up, so one read can span
                // several bytes.
                if (remaining == 0) { current = nextByte(); remaining = 8 }
                value = (value shl 1) or ((current ushr --remaining) and 1)
            }
            return value
        }
        fun ue(): Int {
            var leadingZeros = 0
            while (read(1) == 0) { leadingZeros += 1; require(leadingZeros <= 20) { "AVC Exp-Golomb overflow" } }
            // Exp-Golomb: n leading zero bits, a one, then n bits give 2^n - 1 plus those bits.
            // Example: 00111 gives n = 2 and 3 + 3 = 6. The cap of 20 zeros keeps the result
            // within Int.
            return (1 shl leadingZeros) - 1 + read(leadingZeros)
        }
    }
}
