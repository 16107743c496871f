// The start harness: a stand-in for the phone that runs QD Drive in Robolectric from the command
// line; not part of the app. It opens MainActivity, taps what -Dstart.tab / -Dstart.tap name (by
// text or tag, in order), prints the text on screen, saves each window as target/start*.png and
// copies the app's external files (such as a saved log) to target/start-files. With
// -Dstart.headunit=carbit a Carbit head-unit stand-in on a pseudo-terminal accessory is routed to
// first, asks for video and sends a touch.
package io.privovio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.TextView
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import io.privovio.app.AppState
import io.privovio.app.DriveSettings
import io.privovio.app.MainActivity
import io.privovio.app.connection.HeadUnitRouting
import io.privovio.app.connection.UsbBackendRouter
import io.privovio.app.connection.carbit.CarbitConnectionService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.FutureTask

@RunWith(RobolectricTestRunner::class)
// The manifest's QdApplication starts first, as on a phone.
@Config(qualifiers = "w411dp-h891dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHarness {
    @Test(timeout = 120_000)
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val carbit = if (System.getProperty("start.headunit") == "carbit") projectToCarbit() else null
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
        }
        windows().forEachIndexed { index, root ->
            println("--- window $index")
            views(root).filter { it.isShown }.forEach { view ->
                val text = (view as? TextView)?.text?.toString()?.replace('\n', '/')
                if (!text.isNullOrBlank() || view.tag is String) println(listOfNotNull(view.tag?.let { "[$it]" }, text).joinToString(" "))
            }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target", if (index == 0) "start.png" else "start-$index.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${file.absolutePath}")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        carbit?.let {
            CarbitConnectionService.getInstance()?.stopProjection()
            it.close()
        }
        // Robolectric deletes the app's storage at exit; what the app saved for the user is kept here.
        File("target/start-files").deleteRecursively()
        app.getExternalFilesDir(null)?.copyRecursively(File("target/start-files"))
    }

    /** Routes the stand-in's accessory as the app does and runs its start, video and touch. */
    private fun projectToCarbit(): AccessoryLink {
        val app = RuntimeEnvironment.getApplication()
        val accessory = UsbAccessory("Carbit", "CarbitDriverOversea", "head-unit stand-in", "1", null, "C01")
        shadowOf(app.getSystemService(UsbManager::class.java)).apply {
            setAttachedUsbAccessory(accessory)
            grantPermission(accessory)
        }
        CarbitConnectionService.encoderStarter = AvcEncoderStandIn::start
        val link = AccessoryLink(AccessoryLink.robolectricAccessoryFile())
        val unit = CarbitHeadUnit(link.fromPhone, link.toPhone)
        val backend = HeadUnitRouting.select(DriveSettings(app).headUnitSystem, accessory.manufacturer, accessory.model)
        UsbBackendRouter(app, beforeStart = { true }, onFailure = { println("USB routing failed: $it") }).apply {
            // Robolectric only records started services; this runs the one the router starts.
            launchService = { intent ->
                Robolectric.buildService(CarbitConnectionService::class.java, intent).create().startCommand(0, 1)
                true
            }
        }.start(accessory, backend)
        headUnit {
            unit.connect("HU-stand-in")
            unit.configure(800, 480, 0)
            unit.start()
            unit.requestData()
        }
        // The encoder starts in a few seconds under Robolectric, longer than the stand-in waits.
        while (AppState.connection.frames == 0L) settle()
        headUnit { unit.touch(2, 100, 200) }
        headUnit { unit.touch(1, 100, 200) }
        println("Carbit head unit: ${unit.awaitVideo(2).size} video records received; ${AppState.connection}")
        return link
    }

    /** The stand-in's calls block, so they run off the main thread while it keeps looping. */
    private fun headUnit(call: () -> Unit) {
        val task = FutureTask(call, Unit)
        Thread(task).start()
        while (!task.isDone) settle()
        task.get()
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
