// A stand-in for the phone's hardware AVC encoder, which Robolectric lacks; not part of the app.
package io.privovio.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import io.privovio.app.media.VideoCodecs
import io.privovio.protocol.QdVideoConfig
import java.io.ByteArrayOutputStream
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Starts like VideoCodecs.startEncoder: a Robolectric codec that passes its input through, fed
 * with a Baseline SPS/PPS for the started size and then, once per frame interval until the
 * encoder is closed, an IDR picture of that size in which every macroblock is Intra 16x16 DC
 * without residual (a mid-grey frame any H.264 decoder accepts).
 */
object AvcEncoderStandIn {
    private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC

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
        val columns = (width + 15) / 16
        val rows = (height + 15) / 16
        Thread({
            // A released codec throws here, which also ends the feed.
            runCatching {
                queue(codec, parameterSets(columns, rows, width, height), 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                var frame = 0
                while (!closed()) {
                    val ptsUs = frame * 1_000_000L / config.fps
                    queue(codec, idr(columns * rows, frame++), ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    Thread.sleep(1_000L / config.fps)
                }
            }
        }, "avc-encoder-stand-in").apply { isDaemon = true }.start()
        return VideoCodecs.StartedEncoder(codec, Surface(SurfaceTexture(0)), "AVC encoder stand-in", width, height)
    }

    /** What [start] feeds, as an Annex-B stream: the parameter sets, then [frames] IDR pictures. */
    fun annexB(width: Int, height: Int, frames: Int): ByteArray {
        val columns = (width + 15) / 16
        val rows = (height + 15) / 16
        return (0 until frames).fold(parameterSets(columns, rows, width, height)) { stream, frame ->
            stream + idr(columns * rows, frame)
        }
    }

    private fun parameterSets(columns: Int, rows: Int, width: Int, height: Int): ByteArray {
        val cropRight = (columns * 16 - width) / 2
        val cropBottom = (rows * 16 - height) / 2
        val sps = Bits().apply {
            bits(66, 8) // Baseline
            bits(0xC0, 8) // constrained to Baseline and Main
            bits(31, 8) // level 3.1
            ue(0) // seq_parameter_set_id
            ue(0) // log2_max_frame_num_minus4
            ue(2) // pic_order_cnt_type: output order is decoding order
            ue(1) // max_num_ref_frames
            bits(0, 1)
            ue(columns - 1)
            ue(rows - 1)
            bits(1, 1) // frame_mbs_only_flag
            bits(1, 1) // direct_8x8_inference_flag
            bits(if (cropRight + cropBottom > 0) 1 else 0, 1)
            if (cropRight + cropBottom > 0) {
                ue(0)
                ue(cropRight)
                ue(0)
                ue(cropBottom)
            }
            bits(0, 1) // no VUI
        }
        val pps = Bits().apply {
            ue(0) // pic_parameter_set_id
            ue(0) // seq_parameter_set_id
            bits(0, 2) // CAVLC; no bottom-field order
            ue(0) // one slice group
            ue(0)
            ue(0)
            bits(0, 3) // no weighted prediction
            se(0) // pic_init_qp_minus26
            se(0)
            se(0)
            bits(0b100, 3) // deblocking control present; no constrained intra; no redundant count
        }
        return nal(0x67, sps) + nal(0x68, pps)
    }

    private fun idr(macroblocks: Int, frame: Int): ByteArray = nal(0x65, Bits().apply {
        ue(0) // first_mb_in_slice
        ue(7) // I slice
        ue(0) // pic_parameter_set_id
        bits(0, 4) // frame_num
        ue(frame and 0xFFFF) // idr_pic_id differs between neighbouring IDRs
        bits(0, 2) // dec_ref_pic_marking
        se(0) // slice_qp_delta
        ue(1) // deblocking off
        repeat(macroblocks) {
            ue(3) // I_16x16, DC prediction, no coded luma or chroma
            ue(0) // chroma DC prediction
            se(0) // mb_qp_delta
            bits(1, 1) // luma DC coeff_token: no coefficients
        }
    })

    /** Start code, header byte, then the payload with its stop bit and emulation prevention. */
    private fun nal(header: Int, payload: Bits): ByteArray {
        val rbsp = payload.apply { bits(1, 1) }.bytes()
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, header.toByte())) }
        var zeros = 0
        rbsp.forEach { byte ->
            if (zeros >= 2 && (byte.toInt() and 0xFF) <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(byte.toInt())
            zeros = if (byte.toInt() == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    private fun queue(codec: MediaCodec, unit: ByteArray, ptsUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(1_000_000L)
        if (index < 0) return
        codec.getInputBuffer(index)!!.put(unit)
        codec.queueInputBuffer(index, 0, unit.size, ptsUs, flags)
    }

    /** A most-significant-bit-first writer with Exp-Golomb codes. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun bits(value: Int, width: Int) {
            for (shift in width - 1 downTo 0) {
                current = current shl 1 or (value shr shift and 1)
                if (++count == 8) {
                    out.write(current)
                    current = 0
                    count = 0
                }
            }
        }

        fun ue(value: Int) {
            val code = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(code)
            bits(0, length - 1)
            bits(code, length)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        /** Pads the last byte with zero bits. */
        fun bytes(): ByteArray {
            if (count > 0) bits(0, 8 - count)
            return out.toByteArray()
        }
    }
}
