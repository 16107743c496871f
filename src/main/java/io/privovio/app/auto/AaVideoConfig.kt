/*
 * Describes the video stream for a display as one of three fixed frames (800x480, 1280x720 or
 * 1920x1080), with a resolution code, a density scaled by a percentage, and a pixel aspect ratio
 * times 10,000 that fits the real display shape into that frame. The x and y helpers map points on
 * a local surface into the chosen frame.
 */
package io.privovio.app.auto

import kotlin.math.roundToInt

data class AaVideoConfig(
    val width: Int,
    val height: Int,
    val resolution: Int,
    val density: Int,
    val pixelAspectRatioE4: Int,
) {
    /**
     * Scales a surface coordinate into output pixels and clamps it to the last column. For
     * example, 1280 on a 2560-wide surface with width 1280 gives 640. A zero surface size is
     * treated as 1.
     */
    fun x(value: Float, surfaceWidth: Int): Int = (value * width / surfaceWidth.coerceAtLeast(1)).toInt().coerceIn(0, width - 1)
    fun y(value: Float, surfaceHeight: Int): Int = (value * height / surfaceHeight.coerceAtLeast(1)).toInt().coerceIn(0, height - 1)

    fun description(): String = "${width}x$height; density=$density; pixelAspectRatioE4=$pixelAspectRatioE4"

    companion object {
        fun forQuality(
            width: Int,
            height: Int,
            scalePercent: Int = 100,
            qualityHeight: Int = 720,
            limitTo720p: Boolean = false,
        ): AaVideoConfig {
            // 480 takes its own fixed path and 720 forces the 720p cap. 1080 still yields
            // 1920x1080 only when forDisplay sees a display larger than 1280x720 and limitTo720p
            // is false.
            require(qualityHeight in intArrayOf(480, 720, 1080))
            return if (qualityHeight == 480) {
                require(width > 0 && height > 0 && scalePercent in 50..200)
                AaVideoConfig(
                    width = 800,
                    height = 480,
                    resolution = 1,
                    density = (160 * scalePercent / 100.0).roundToInt(),
                    pixelAspectRatioE4 = (width * 480.0 * 10_000.0 / (height * 800.0)).roundToInt().coerceAtLeast(1),
                )
            } else {
                forDisplay(width, height, scalePercent, limitTo720p || qualityHeight == 720)
            }
        }

        fun forDisplay(width: Int, height: Int, scalePercent: Int = 100, limitTo720p: Boolean = false): AaVideoConfig {
            require(width > 0 && height > 0 && scalePercent in 50..200)
            val useFullHd = !limitTo720p && (width > 1280 || height > 720)
            val outputWidth = if (useFullHd) 1920 else 1280
            val outputHeight = if (useFullHd) 1080 else 720
            // For example, a 1280x800 display mapped into 1280x720 gives 1280*720*10000/(800*1280)
            // = 9000. At 125% scale, density is 160*1.25 = 200.
            val pixelRatio = (width.toDouble() * outputHeight * 10_000.0 / (height.toDouble() * outputWidth)).roundToInt()
            val baseDensity = if (useFullHd) 240 else 160
            return AaVideoConfig(
                width = outputWidth,
                height = outputHeight,
                resolution = if (useFullHd) 3 else 2,
                density = (baseDensity * scalePercent / 100.0).roundToInt(),
                pixelAspectRatioE4 = pixelRatio.coerceAtLeast(1),
            )
        }
    }
}
