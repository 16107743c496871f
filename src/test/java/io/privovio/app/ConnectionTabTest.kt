package io.privovio.app

import android.Manifest
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.privovio.app.auto.AaPreviewActivity
import io.privovio.app.connection.QdConnectionService
import io.privovio.app.connection.UsbBackendLease
import io.privovio.app.connection.UsbBackendOwnership
import io.privovio.app.connection.UsbStartDispatch
import io.privovio.app.i18n.L
import io.privovio.app.licensing.TrialAccess
import io.privovio.stubs.AccessoryLink
import io.privovio.stubs.HeadUnitStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectionTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accessory = UsbAccessory("QD", "HeadUnit", "stand-in", "1", null, "A01")
    private val started = mutableListOf<Intent>()
    private var service: ServiceController<QdConnectionService>? = null
    private var link: AccessoryLink? = null
    private var car: HeadUnitStandIn? = null

    @Before
    fun device() {
        ShadowEnvironment.addExternalDir("emulated")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun release() {
        service?.let {
            it.get().stopProjection()
            // The head unit's next bytes end the read that still holds the descriptor.
            car?.heartbeat()
            await("lease released") { (UsbBackendOwnership.lease.activeBackend() == null).takeIf { it } }
            it.destroy()
        }
        car?.stop()
        link?.close()
        // A start that no service took would keep its reservation into the next test.
        started.forEach { UsbStartDispatch.delivered(UsbBackendLease.Backend.QDLINK, it) }
    }

    @Test(timeout = 30_000)
    fun anAttachedHeadUnitWithAccessStartsQdLinkAndTheTabFollowsItsStages() {
        trial()
        val activity = attach().get()
        val intent = startedService()
        link = AccessoryLink(AccessoryLink.robolectricAccessoryFile())
        service = Robolectric.buildService(QdConnectionService::class.java, intent).create().startCommand(0, 1)
        val stage = { activity.window.decorView.findViewWithTag<TextView>("connection-stage").text.toString() }
        await("USB stage") { stage().takeIf { it == L.text(R.string.ui_main_usb_title) } }
        car = HeadUnitStandIn(HeadUnitStandIn.Version.V2, 800, 480).apply { start(link!!.fromPhone, link!!.toPhone) }
        await("ready stage") { stage().takeIf { it == L.text(R.string.ui_main_ready_title) } }
    }

    @Test(timeout = 10_000)
    fun withoutAccessTheUsbStartAndThePhoneTestAreRefused() {
        val activity = attach().get()
        assertEquals(L.text(R.string.license_required_usb), await("refusal") { ShadowToast.getTextOfLatestToast() })
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(texts(activity.window.decorView).any { it.endsWith(L.text(R.string.ui_license_access_gate)) })
        ShadowToast.reset()
        tap(activity.window.decorView, L.text(R.string.ui_main_phone_test))
        assertEquals(L.text(R.string.license_required_usb), await("phone test refused") { ShadowToast.getTextOfLatestToast() })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test(timeout = 10_000)
    fun thePhoneTestOpensThePreviewOnlyWhilePreviewAllowedHolds() {
        trial()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val owner = Any()
        UsbBackendOwnership.lease.acquire(owner, UsbBackendLease.Backend.QDLINK)
        try {
            tap(activity.window.decorView, L.text(R.string.ui_main_phone_test))
            assertEquals(L.text(R.string.ui_main_phone_busy), await("phone test busy") { ShadowToast.getTextOfLatestToast() })
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            UsbBackendOwnership.lease.release(owner)
        }
        tap(activity.window.decorView, L.text(R.string.ui_main_phone_test))
        val preview = await("preview") { shadowOf(activity).nextStartedActivity }
        assertEquals(AaPreviewActivity::class.java.name, preview.component?.className)
    }

    @Test(timeout = 10_000)
    fun theCheryPromptShowsOnceAndTheStartFollowsItsClose() {
        trial()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        DriveSettings(app).qdLinkCompatibility = DriveSettings.QDLINK_COMPATIBILITY_CHERY
        val controller = attach()
        controller.pause().resume()
        val prompt = ShadowDialog.getShownDialogs().single() as AlertDialog
        assertEquals(L.text(R.string.chery_bluetooth_permission_title), shadowOf(prompt).title)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        startedService()
    }

    @Test(timeout = 10_000)
    fun aSentFrameRewritesOnlyItsCountWhileAStageChangeRebuildsTheTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stage = { activity.window.decorView.findViewWithTag<TextView>("connection-stage").text.toString() }
        try {
            AppState.update {
                ConnectionState(1L, usbOpen = true, protocolReady = true, videoRequested = true, frames = 1L, statusDetail = L.message(R.string.usb_frames, 1L))
            }
            idle()
            val count = views(activity.window.decorView).single { (it as? TextView)?.text == L.text(R.string.usb_frames, 1L) } as TextView
            AppState.update { it.copy(frames = 2L, statusDetail = L.message(R.string.usb_frames, 2L)) }
            idle()
            assertEquals(L.text(R.string.usb_frames, 2L), count.text.toString())
            assertTrue(count.isAttachedToWindow)
            AppState.update { it.copy(videoRequested = false) }
            idle()
            assertEquals(L.text(R.string.ui_main_ready_title), stage())
        } finally {
            AppState.update { ConnectionState() }
        }
    }

    private fun trial() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid,
            app.packageName,
            AppOpsManager.MODE_ALLOWED,
        )
        assertTrue(TrialAccess.startOrRestore(app).allowed)
    }

    /** The head unit plugged in: Android hands MainActivity the accessory it may open. */
    private fun attach(): ActivityController<MainActivity> {
        shadowOf(app.getSystemService(UsbManager::class.java)).apply {
            setAttachedUsbAccessory(accessory)
            grantPermission(accessory)
        }
        val intent = Intent(app, MainActivity::class.java)
            .setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun startedService(): Intent {
        val intent = await("QDLink service started") { shadowOf(app).nextStartedService }.also(started::add)
        assertEquals(QdConnectionService::class.java.name, intent.component?.className)
        return intent
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun tap(root: View, text: String) {
        views(root).first { (it as? TextView)?.text?.toString() == text }.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Access is read off the main thread, so its answers reach the screen through the main looper. */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        var answer: T? = null
        awaitOnMain(what) { value().also { answer = it } != null }
        return answer!!
    }
}
