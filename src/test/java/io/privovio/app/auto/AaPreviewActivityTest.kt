package io.privovio.app.auto

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.privovio.app.DriveSettings
import io.privovio.app.R
import io.privovio.app.i18n.L
import io.privovio.stubs.AndroidAutoStandIn
import io.privovio.stubs.PreviewDeviceStandIn
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AaPreviewActivityTest {
    @get:Rule val folder = TemporaryFolder()
    private val controller = Robolectric.buildActivity(AaPreviewActivity::class.java)
    private var phone: AndroidAutoStandIn? = null

    @After
    fun tearDown() {
        phone?.stop()
        if (AaPreviewActivity.isActive()) controller.destroy()
    }

    /** Opens the preview in normal mode against the Android Auto stand-in on the fixed port. */
    private fun open(mode: AndroidAutoStandIn.Mode): AaContent {
        PreviewDeviceStandIn.installDecoder()
        val file = folder.newFile("video.h264")
        file.writeBytes(
            byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte()) +
                byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x11) + byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x22),
        )
        phone = AndroidAutoStandIn(AndroidAutoStandIn.DEFAULT_PORT, file.toPath(), mode, 50L)
        val activity = controller.setup().get()
        assertTrue(AaPreviewActivity.isActive())
        activity.window.decorView.findViewWithTag<View>("aa-preview-normal").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.content!!.also { PreviewDeviceStandIn.attach(it.view) }
    }

    private fun await(what: String, condition: () -> Boolean) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!condition() && System.nanoTime() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(what, condition())
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view !is Button -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test(timeout = 60_000)
    fun previewReachesDecodedVideo() {
        val content = open(AndroidAutoStandIn.Mode.STREAM)
        await("video") { content.hasVideo() }
        val state = content.diagnosticState()
        assertTrue(state, Regex("; decoded=([1-9]\\d*);").containsMatchIn(state))
        assertTrue(state, "status=${L.text(R.string.aa_video_received)};" in state)
        controller.destroy()
        assertFalse(AaPreviewActivity.isActive())
    }

    @Test(timeout = 60_000)
    fun sessionEndingBeforeVideoOffersRetryThenRecovery() {
        val content = open(AndroidAutoStandIn.Mode.CLOSE_BEFORE_VIDEO)
        val retry = L.text(R.string.aa_retry_in, L.message(R.string.aa_eof_before), 2)
        await("retry text") { retry in texts(content.view) }
        val buttons = content.view.findViewWithTag<View>("aa-retry-connection")
        assertFalse(buttons.isShown)
        DriveSettings(RuntimeEnvironment.getApplication()).reconnect = false
        await("recovery buttons") { buttons.isShown }
    }
}
