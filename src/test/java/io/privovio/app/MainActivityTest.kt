package io.privovio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.privovio.app.ui.DriveTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The activity reads the trial's state on resume, which needs the storage volume every phone has.
        ShadowEnvironment.addExternalDir("emulated")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(root: View = activity.window.decorView) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun tap(text: String, root: View = activity.window.decorView) {
        views(root).first { (it as? TextView)?.text?.toString()?.substringBefore('\n') == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsWithTheFourTabsAndConnectionSelected() {
        val tabs = DriveTab.entries.map { activity.window.decorView.findViewWithTag<Button>("drive-tab-${it.name.lowercase()}") }
        assertEquals(listOf("CONNECTION", "SETTINGS", "LICENCE", "HELP"), tabs.map { it.text.toString() })
        assertEquals(listOf(true, false, false, false), tabs.map { it.isSelected })
    }

    @Test
    fun turningOnTrackSwapTurnsOffBluetoothStatus() {
        tap("SETTINGS")
        tap("Report Bluetooth status")
        tap("Swap steering-wheel track buttons")
        val settings = DriveSettings(activity)
        assertTrue(settings.reverseSteeringTracks)
        assertFalse(settings.bluetoothStatus)
        assertEquals(
            "Bluetooth status and steering-wheel track swap can't be on at the same time.",
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun linkUpdatesLeaveTheSettingsTabAlone() {
        tap("SETTINGS")
        val language = activity.window.decorView.findViewWithTag<View>("language")
        AppState.update { it.copy(frames = it.frames + 1) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(language.isAttachedToWindow)
    }

    @Test
    fun choosingRussianRelabelsTheScreen() {
        tap("SETTINGS")
        tap("🌐 Language · English")
        tap("Русский", ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts().containsAll(listOf("НАСТРОЙКИ", "Настройки")))
    }

    @Test(timeout = 20_000)
    fun saveLogWritesEveryReport() {
        tap("HELP")
        tap("Save log")
        while (ShadowToast.getTextOfLatestToast() == null) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val log = File(ShadowToast.getTextOfLatestToast().removePrefix("Log saved: ")).readText()
        listOf(
            "App log", "FatalCrashDiagnostics", "CodecDiagnostics", "SteeringKeyDiagnostics", "ConnectionDiagnostics",
            "ServiceLifecycleDiagnostics", "BluetoothStatusDiagnostics", "PowerTelemetry", "CarbitDiagnostics",
            "AaDiagnostics",
        ).forEach { assertTrue(it, log.contains("=== $it ===")) }
    }
}
