/*
 * Exercises SteeringKeyService's media-key handling and its isEnabled check. Before each test
 * AppState shows an open, ready projection with video requested, and afterwards it is reset to a
 * fresh ConnectionState. press sends a MEDIA_NEXT down and up through onKeyEvent, and dispatched
 * reads back whatever the service sent through AudioManager's shadow.
 */
package io.privovio.app.input

import android.media.AudioManager
import android.provider.Settings
import android.view.KeyEvent
import io.privovio.app.AppState
import io.privovio.app.ConnectionState
import io.privovio.app.DriveSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SteeringKeyServiceTest {
    private val service = Robolectric.buildService(SteeringKeyService::class.java).create().get()
    /**
     * A getter, so each read lists the media key events dispatched so far as pairs of action and
     * key code.
     */
    private val dispatched get() = shadowOf(service.getSystemService(AudioManager::class.java))
        .dispatchedMediaKeyEvents.map { it.action to it.keyCode }

    @Before
    fun projectionRuns() {
        AppState.update { it.copy(usbOpen = true, protocolReady = true, videoRequested = true) }
    }

    @After
    fun projectionStops() {
        AppState.update { ConnectionState() }
    }

    private fun press(): List<Boolean> = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
        service.onKeyEvent(KeyEvent(100L, 100L, it, KeyEvent.KEYCODE_MEDIA_NEXT, 0))
    }

    @Test(timeout = 10_000)
    fun nextBecomesPreviousWhileTheOptionIsOn() {
        DriveSettings(service).reverseSteeringTracks = true
        // With the option on, both events are consumed and sent again as MEDIA_PREVIOUS with the
        // same action.
        assertEquals(listOf(true, true), press())
        assertEquals(
            listOf(
                KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.ACTION_UP to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            ),
            dispatched,
        )
    }

    @Test(timeout = 10_000)
    fun keysPassThroughWhileTheOptionIsOff() {
        DriveSettings(service).reverseSteeringTracks = false
        // With the option off, onKeyEvent consumes neither event and dispatches nothing.
        assertEquals(listOf(false, false), press())
        assertEquals(emptyList<Pair<Int, Int>>(), dispatched)
    }

    @Test(timeout = 10_000)
    fun isEnabledFollowsTheSystemSetting() {
        val context = RuntimeEnvironment.getApplication()
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // isEnabled reads the colon-separated ENABLED_ACCESSIBILITY_SERVICES list: false when the
        // list is unset, true once the service's component is among the entries, and false again
        // when only another entry remains.
        assertFalse(SteeringKeyService.isEnabled(context))
        Settings.Secure.putString(
            context.contentResolver,
            key,
            "com.example/.Other:io.privovio.app/io.privovio.app.input.SteeringKeyService",
        )
        assertTrue(SteeringKeyService.isEnabled(context))
        Settings.Secure.putString(context.contentResolver, key, "com.example/.Other")
        assertFalse(SteeringKeyService.isEnabled(context))
    }
}
