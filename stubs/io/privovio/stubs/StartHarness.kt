// The start harness: a stand-in for the phone that runs QD Drive in Robolectric from the command
// line; not part of the app. It opens MainActivity, taps what -Dstart.tab / -Dstart.tap name (by
// text or tag, in order), prints the text on screen, saves each window as target/start*.png and
// copies the app's external files (such as a saved log) to target/start-files.
package io.privovio.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.TextView
import io.privovio.app.MainActivity
import io.privovio.app.licensing.PurchaseClient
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

@RunWith(RobolectricTestRunner::class)
// The manifest's QdApplication starts first, as on a phone.
@Config(qualifiers = "w411dp-h891dp-hdpi")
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
        Robolectric.buildActivity(MainActivity::class.java).setup()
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
        // Robolectric deletes the app's storage at exit; what the app saved for the user is kept here.
        File("target/start-files").deleteRecursively()
        app.getExternalFilesDir(null)?.copyRecursively(File("target/start-files"))
        licensing?.stop()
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
