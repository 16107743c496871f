// A stand-in for the phone's hardware AVC encoder, which Robolectric lacks; not part of the app.
package io.privovio.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import io.privovio.app.media.VideoCodecs
import io.privovio.protocol.QdVideoConfig
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Starts like VideoCodecs.startEncoder: a Robolectric codec that passes its input through, fed
 * with an SPS/PPS and then one IDR picture per frame interval until the encoder is closed.
 */
object AvcEncoderStandIn {
    private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x38, 0x80.toByte())
    private val idr = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0x21)

    @Suppress("UNUSED_PARAMETER")
    fun start(
        width: Int,
        height: Int,
        config: QdVideoConfig,
        separateConfiguration: Boolean,
        closed: () -> Boolean,
    ): VideoCodecs.StartedEncoder {
        ShadowMediaCodec.addEncoder(AVC, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            output.put(input)
        })
        val codec = MediaCodec.createEncoderByType(AVC)
        codec.configure(MediaFormat.createVideoFormat(AVC, width, height), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        Thread({
            // A released codec throws here, which also ends the feed.
            runCatching {
                queue(codec, sps, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                var ptsUs = 0L
                while (!closed()) {
                    queue(codec, idr, ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    ptsUs += 1_000_000L / config.fps
                    Thread.sleep(1_000L / config.fps)
                }
            }
        }, "avc-encoder-stand-in").apply { isDaemon = true }.start()
        return VideoCodecs.StartedEncoder(codec, Surface(SurfaceTexture(0)), "AVC encoder stand-in", width, height)
    }

    private fun queue(codec: MediaCodec, unit: ByteArray, ptsUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(1_000_000L)
        if (index < 0) return
        codec.getInputBuffer(index)!!.put(unit)
        codec.queueInputBuffer(index, 0, unit.size, ptsUs, flags)
    }
}
