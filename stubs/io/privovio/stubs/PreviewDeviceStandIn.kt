// A stand-in for the device parts Robolectric lacks under the Android Auto preview: the renderer
// that hands a TextureView its SurfaceTexture and reports drawn frames, and a hardware AVC
// decoder; not part of the app.
package io.privovio.stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.nio.ByteBuffer
import java.util.WeakHashMap
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurface

/**
 * [installDecoder] lists an AVC decoder with ShadowMediaCodecList and backs it with
 * ShadowMediaCodec; [attach] gives the first TextureView under a view a SurfaceTexture through
 * its listener. When the decoder takes an access unit holding a coded slice (NAL type 1 to 5)
 * for a surface made from such a texture, the texture's listener hears onSurfaceTextureUpdated
 * on the main thread, as a drawn frame; parameter sets draw nothing.
 */
object PreviewDeviceStandIn {
    const val DECODER = "stand-in.avc.decoder"
    private val main = Handler(Looper.getMainLooper())
    private val views = WeakHashMap<SurfaceTexture, TextureView>()
    @Volatile private var output: SurfaceTexture? = null

    /** Must run in each test: Robolectric clears the codec lists between tests. */
    @JvmStatic
    fun installDecoder() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(DECODER)
                .setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.AVCProfileHigh
                            level = CodecProfileLevel.AVCLevel52
                        }))
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(
            DECODER,
            ShadowMediaCodec.CodecConfig(4 * 1024 * 1024, 16, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    output = surface?.let { (Shadow.extract<Any>(it) as? ShadowSurface)?.surfaceTexture ?: TextureSurface.textureOf(it) }
                }

                override fun process(input: ByteBuffer, out: ByteBuffer) {
                    val texture = output ?: return
                    if (!hasSlice(input)) return
                    main.post { synchronized(views) { views[texture] }?.surfaceTextureListener?.onSurfaceTextureUpdated(texture) }
                }
            }),
        )
    }

    /** Hands the first TextureView under [root] a new SurfaceTexture of its laid-out size. */
    @JvmStatic
    fun attach(root: View): SurfaceTexture {
        val view = find(root) ?: throw IllegalStateException("No TextureView under $root")
        val texture = SurfaceTexture(0)
        synchronized(views) { views[texture] = view }
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, view.width, view.height)
        return texture
    }

    private fun find(view: View): TextureView? = view as? TextureView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /** Scans Annex B start codes (00 00 01) for a NAL unit of type 1 to 5. */
    private fun hasSlice(data: ByteBuffer): Boolean {
        for (i in data.position() until data.limit() - 3) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1 &&
                (data[i + 3].toInt() and 0x1f) in 1..5
            ) {
                return true
            }
        }
        return false
    }
}
