// The start harness: a stand-in for the phone that runs QD Drive in Robolectric from the command
// line; not part of the app. It opens MainActivity, taps what -Dstart.tab / -Dstart.tap name (by
// text or tag, in order), prints the text on screen, saves each window as target/start*.png and
// copies the app's external files (such as a saved log) to target/start-files. -Dstart.usb=v1|v2|carbit
// plugs the head-unit stand-in in first and prints the CONNECTION tab's stages as the link comes up.
// -Dstart.aa=<Annex-B file, or empty for generated frames> runs the phone test against the Android
// Auto stand-in and the preview's device stand-in; with -Dstart.usb too, it drives the car screen's
// Android Auto and touches its middle from the head unit.
package io.privovio.stubs

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.Button
import android.widget.TextView
import io.privovio.app.AppState
import io.privovio.app.MainActivity
import io.privovio.app.auto.AaContent
import io.privovio.app.auto.AaPreviewActivity
import io.privovio.app.connection.QdConnectionService
import io.privovio.app.connection.VideoResources
import io.privovio.app.connection.carbit.CarbitConnectionService
import io.privovio.app.licensing.PurchaseClient
import io.privovio.app.licensing.TrialAccess
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
// The manifest's QdApplication starts first, as on a phone.
@Config(qualifiers = "w411dp-h891dp-hdpi", shadows = [TextureSurface::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHarness {
    @Test(timeout = 120_000)
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The LICENSE tab talks to the licensing stand-in unless -Dio.privovio.licensing.url names a server;
        // the trial needs a shared storage volume and a device id, which Robolectric lacks.
        val licensing = LicensingServerStandIn(0).takeIf { System.getProperty(PurchaseClient.BASE_URL) == null }
        licensing?.let { System.setProperty(PurchaseClient.BASE_URL, it.start()) }
        ShadowEnvironment.addExternalDir("emulated")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60")
        val usb = System.getProperty("start.usb")?.takeIf { it.isNotBlank() }?.lowercase()
        val aa = System.getProperty("start.aa")
        // Both the drive and the phone test need access: a trial started in the LICENSE tab.
        if (usb != null || aa != null) startTrial()
        val link = usb?.let { plugIn(it) }
        val phone = aa?.let { androidAuto(it) }
        var preview: AaPreviewActivity? = null
        if (link != null) drive(checkNotNull(usb), link, phone) else Robolectric.buildActivity(MainActivity::class.java).setup()
        val tab = System.getProperty("start.tab")?.takeIf { it.isNotBlank() }?.let { "drive-tab-${it.lowercase()}" }
        val taps = System.getProperty("start.tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        (listOfNotNull(tab) + taps).forEach { step ->
            // The topmost window that has a match wins, so a dialog's choices come before the screen's.
            val view = windows().asReversed().firstNotNullOfOrNull { root ->
                views(root).firstOrNull { it.isShown && (it.tag == step || label(it) == step) }
            } ?: error("Nothing to tap called \"$step\"")
            println("> tap $step")
            val list = view.parent as? AbsListView
            if (list != null) list.performItemClick(view, list.getPositionForView(view), 0L) else view.performClick()
            settle()
            // Android would open the activity a tap starts; Robolectric only records it.
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == AaPreviewActivity::class.java.name }?.let {
                preview = Robolectric.buildActivity(AaPreviewActivity::class.java, it).setup().get()
            }
        }
        preview?.content?.let { watch(it) }
        windows().forEachIndexed { index, root ->
            println("--- window $index")
            views(root).filter { it.isShown }.forEach { view ->
                val text = (view as? TextView)?.text?.toString()?.replace('\n', '/')
                if (!text.isNullOrBlank() || view.tag is String) println(listOfNotNull(view.tag?.let { "[$it]" }, text).joinToString(" "))
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            // A TextureView draws only through the hardware renderer; drawn in software it blanks
            // the whole window, so the picture leaves it out.
            val textures = views(root).filter { it is TextureView && it.visibility == View.VISIBLE }
            textures.forEach { it.visibility = View.INVISIBLE }
            root.draw(Canvas(bitmap))
            textures.forEach { it.visibility = View.VISIBLE }
            val file = File("target", if (index == 0) "start.png" else "start-$index.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        // Robolectric deletes the app's storage at exit; what the app saved for the user is kept here.
        File("target/start-files").deleteRecursively()
        app.getExternalFilesDir(null)?.copyRecursively(File("target/start-files"))
        licensing?.stop()
        link?.close()
        phone?.stop()
    }

    /**
     * The phone as a user left it for a drive (Bluetooth allowed) and the cable plugged in: the
     * head unit's accessory, whose file leads to the stand-in.
     */
    private fun plugIn(usb: String): AccessoryLink {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(UsbManager::class.java)).apply {
            setAttachedUsbAccessory(accessory(usb))
            grantPermission(accessory(usb))
        }
        VideoResources.encoderStarter = AvcEncoderStandIn::start
        return AccessoryLink(AccessoryLink.robolectricAccessoryFile())
    }

    /** The trial as a user starts it in the LICENSE tab, with all-files access allowed. */
    private fun startTrial() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid,
            app.packageName,
            AppOpsManager.MODE_ALLOWED,
        )
        println("Trial: ${TrialAccess.startOrRestore(app).message}")
    }

    /**
     * The phone test's surroundings: the device's AVC decoder, and the phone's Android Auto app
     * streaming [path] (mid-grey frames from the encoder stand-in when it is empty).
     */
    private fun androidAuto(path: String): AndroidAutoStandIn {
        PreviewDeviceStandIn.installDecoder()
        val file = File(path).takeIf { path.isNotBlank() }
            ?: File("target/start-aa.h264").apply { writeBytes(AvcEncoderStandIn.annexB(1280, 720, frames = 90)) }
        return AndroidAutoStandIn(AndroidAutoStandIn.DEFAULT_PORT, file.toPath(), AndroidAutoStandIn.Mode.STREAM, 1_000L)
    }

    /** The renderer hands the preview its texture; the session then runs until video shows (20 s at most). */
    private fun watch(content: AaContent) {
        PreviewDeviceStandIn.attach(content.view)
        waitFor { content.hasVideo() }
        // The status stays in the waiting text, which video hides.
        println("AA status: ${waitingText(content.view).text}")
        println("AA: ${content.diagnosticState()}")
    }

    /**
     * The car screen's Android Auto (the window with a TextureView, the projection's Presentation)
     * gets its texture; once video hides its waiting text, the head unit touches its middle, down
     * then up, and the touches Android Auto received are printed.
     */
    private fun carScreen(phone: AndroidAutoStandIn, touch: (down: Boolean) -> Unit) {
        val screen = windows().first { root -> views(root).any { it is TextureView } }
        PreviewDeviceStandIn.attach(screen)
        val waiting = waitingText(screen)
        waitFor { !waiting.isShown }
        println("car screen: ${if (waiting.isShown) waiting.text else "shows Android Auto's video"}")
        touch(true)
        touch(false)
        waitFor { phone.records().count { it.startsWith("touch ") } >= 2 }
        phone.records().filter { it.startsWith("touch ") }.forEach { println("Android Auto: $it") }
    }

    private fun waitingText(root: View) = views(root).filterIsInstance<TextView>().first { it !is Button }

    /** Turns the main looper until [done] (20 s at most), advancing the clock for timed steps. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun accessory(usb: String) = if (usb == "carbit") {
        UsbAccessory("Carbit", "CarbitDriverOversea", "stand-in", "1", null, "C01")
    } else {
        UsbAccessory("QD", "HeadUnit", "stand-in", "1", null, "A01")
    }

    /** Android opens MainActivity with the accessory; the service it asks for is run here, then the head unit answers. */
    private fun drive(usb: String, link: AccessoryLink, phone: AndroidAutoStandIn?) {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
            .setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            .putExtra(UsbManager.EXTRA_ACCESSORY, accessory(usb))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val stage = StageLog(activity)
        val service = stage.until("service start") { shadowOf(app).nextStartedService }
        // The middle of the 800x480 car screen, in the protocol's own touch codes.
        val touch: (Boolean) -> Unit
        if (usb == "carbit") {
            Robolectric.buildService(CarbitConnectionService::class.java, service).create().startCommand(0, 1)
            val unit = CarbitHeadUnit(link.fromPhone, link.toPhone)
            stage.offMain {
                unit.connect("HU-7")
                unit.configure(800, 480, 0)
            }
            stage.until("head unit ready") { AppState.connection.protocolReady.takeIf { it } }
            stage.offMain {
                unit.start()
                unit.requestData()
            }
            touch = { down -> stage.offMain { unit.touch(if (down) 2 else 1, 400, 240) } }
        } else {
            Robolectric.buildService(QdConnectionService::class.java, service).create().startCommand(0, 1)
            stage.until("USB open") { AppState.connection.usbOpen.takeIf { it } }
            val car = HeadUnitStandIn(HeadUnitStandIn.Version.valueOf(usb.uppercase()), 800, 480)
            car.start(link.fromPhone, link.toPhone)
            stage.until("head unit ready") { AppState.connection.protocolReady.takeIf { it } }
            car.play()
            touch = { down -> car.touch(if (down) 1 else 2, 400, 240) }
        }
        stage.until("first frame") { AppState.connection.frames.takeIf { it > 0 } }
        phone?.let { carScreen(it, touch) }
    }

    /** Prints the CONNECTION tab's stage each time it changes while the link comes up. */
    private inner class StageLog(private val activity: MainActivity) {
        private var shown: String? = null

        fun <T : Any> until(what: String, value: () -> T?): T {
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val stage = activity.window.decorView.findViewWithTag<TextView>("connection-stage")?.text?.toString()
                if (stage != shown) println("stage: $stage").also { shown = stage }
                value()?.let { return it }
                check(System.currentTimeMillis() < deadline) { "timed out: $what; ${AppState.connection}" }
                Thread.sleep(20)
            }
        }

        /** The head unit's calls block, so they run on their own thread while the main looper turns. */
        fun offMain(call: () -> Unit) {
            val task = FutureTask(call, Unit)
            Thread(task, "head-unit").start()
            until("head unit") { task.takeIf { it.isDone } }.get()
        }
    }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { global ->
        global.viewRootNames.mapNotNull { global.getRootView(it) }
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    /** A row's title is its first line. */
    private fun label(view: View) = (view as? TextView)?.text?.toString()?.substringBefore('\n')

    /** Lets work posted from background threads (such as save log) reach the screen. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
