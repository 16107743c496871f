package io.privovio.app.media

import android.media.MediaCodecInfo.CodecProfileLevel

/**
 * H.264 level limits (MaxMBPS, MaxFS, MaxBR) used to pick the lowest level
 * that covers a frame size, frame rate and bitrate.
 */
internal object AvcEncoderLevels {

    /**
     * Lowest level that fits, searched up to the highest known level present
     * in [advertisedLevels]. Returns null when none of the known levels is
     * advertised or no level up to that one fits.
     */
    fun select(
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        advertisedLevels: Collection<Int>,
    ): Int? {
        // Set gives constant-time membership checks for the scan below.
        val advertised = advertisedLevels.toSet()
        // Only the highest advertised known level caps the search. Lower levels are still tried
        // even when they are not advertised themselves.
        val highest = levels.indexOfLast { it.value in advertised }
        if (highest < 0) return null
        return selectWithin(width, height, fps, bitrate, highest)
    }

    /**
     * Lowest level needed by the frame and bitrate, without limiting the
     * search to an advertised set.
     */
    fun required(width: Int, height: Int, fps: Int, bitrate: Int): Int? =
        selectWithin(width, height, fps, bitrate, levels.lastIndex)

    private fun selectWithin(width: Int, height: Int, fps: Int, bitrate: Int, highest: Int): Int? {
        // Non-positive inputs yield null, which also keeps fps from being used as a zero divisor.
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) return null
        // Sides round up to whole 16-pixel macroblocks in Long. For example, 1920×1080 gives
        // 120×68 = 8160 macroblocks. That exceeds Level 3.2's MaxFS of 5120, but fits Level 4
        // (8192, and 245760 / 30 = 8192 at 30 fps) for bitrates up to 20 Mbps.
        val widthMacroblocks = (width + 15L) / 16L
        val heightMacroblocks = (height + 15L) / 16L
        val rectangularMacroblocks = widthMacroblocks * heightMacroblocks
        // For positive integers, MB ≤ MaxMBPS / fps with floor division is exactly MB × fps ≤
        // MaxMBPS. Bitrate is in bits per second, while the table holds kbps.
        return levels.take(highest + 1).firstOrNull { limits ->
            rectangularMacroblocks <= limits.macroblocksPerFrame &&
                rectangularMacroblocks <= limits.macroblocksPerSecond / fps &&
                bitrate <= limits.bitrateKbps * 1_000L &&
                // Each side also obeys the level's aspect constraint: side² ≤ 8 × MaxFS.
                widthMacroblocks * widthMacroblocks <= limits.macroblocksPerFrame * 8L &&
                heightMacroblocks * heightMacroblocks <= limits.macroblocksPerFrame * 8L
        }?.value
    }

    /**
     * value is the CodecProfileLevel constant. Rates are macroblocks per second, sizes are
     * macroblocks per frame, and bitrate is in kbps.
     */
    private data class Limits(
        val value: Int,
        val macroblocksPerSecond: Long,
        val macroblocksPerFrame: Long,
        val bitrateKbps: Long,
    )

    /**
     * Must stay in ascending order, with 1b between 1 and 1.1. The first match is taken as the
     * lowest level, and the index order sets the search ceiling.
     */
    private val levels = listOf(
        Limits(CodecProfileLevel.AVCLevel1, 1485, 99, 64),
        Limits(CodecProfileLevel.AVCLevel1b, 1485, 99, 128),
        Limits(CodecProfileLevel.AVCLevel11, 3000, 396, 192),
        Limits(CodecProfileLevel.AVCLevel12, 6000, 396, 384),
        Limits(CodecProfileLevel.AVCLevel13, 11880, 396, 768),
        Limits(CodecProfileLevel.AVCLevel2, 11880, 396, 2000),
        Limits(CodecProfileLevel.AVCLevel21, 19800, 792, 4000),
        Limits(CodecProfileLevel.AVCLevel22, 20250, 1620, 4000),
        Limits(CodecProfileLevel.AVCLevel3, 40500, 1620, 10000),
        Limits(CodecProfileLevel.AVCLevel31, 108000, 3600, 14000),
        Limits(CodecProfileLevel.AVCLevel32, 216_000, 5120, 20_000),
        Limits(CodecProfileLevel.AVCLevel4, 245_760, 8192, 20_000),
        Limits(CodecProfileLevel.AVCLevel41, 245_760, 8192, 50_000),
        Limits(CodecProfileLevel.AVCLevel42, 522240, 8704, 50000),
        Limits(CodecProfileLevel.AVCLevel5, 589824, 22080, 135000),
        Limits(CodecProfileLevel.AVCLevel51, 983_040, 36_864, 240_000),
        Limits(CodecProfileLevel.AVCLevel52, 2_073_600, 36_864, 240_000),
        Limits(CodecProfileLevel.AVCLevel6, 4_177_920, 139_264, 240_000),
        Limits(CodecProfileLevel.AVCLevel61, 8_355_840, 139_264, 480_000),
        Limits(CodecProfileLevel.AVCLevel62, 16_711_680, 139_264, 800_000),
    )
}
