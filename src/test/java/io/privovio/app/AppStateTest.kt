package io.privovio.app

import io.privovio.app.connection.UsbRecoveryStatus
import io.privovio.app.i18n.UiMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStateTest {
    @Test
    fun updatesAreAppliedWholeAndObserved() {
        var notified = 0
        val observer = { notified++; Unit }
        AppState.observe(observer)
        try {
            AppState.update { it.copy(sessionId = 41, usbOpen = true, protocolReady = true) }
            AppState.setAutoStatus(UiMessage(literal = "AA"))
        } finally {
            AppState.removeObserver(observer)
        }
        assertEquals(2, notified)
        assertTrue(AppState.connection.usbOpen && AppState.connection.protocolReady)
    }

    @Test
    fun detachClearsOnlyTheSessionThatEnded() {
        val shown = ConnectionState(sessionId = 7, usbOpen = true, protocolReady = true, videoRequested = true)
        assertEquals(shown, UsbRecoveryStatus.afterDetach(shown, endedSessionId = 6, hasOwner = false, retainedStart = false))
        assertEquals(shown, UsbRecoveryStatus.afterDetach(shown, endedSessionId = 7, hasOwner = true, retainedStart = false))
        val cleared = UsbRecoveryStatus.afterDetach(shown, endedSessionId = 7, hasOwner = false, retainedStart = false)
        assertFalse(cleared.usbOpen || cleared.protocolReady || cleared.videoRequested)
        assertEquals(7L, cleared.sessionId)
    }

    @Test
    fun theLogKeepsTheNewestLines() {
        repeat(2100) { AppState.log("line $it") }
        val lines = AppState.logText().lines()
        assertEquals(2000, lines.size)
        assertTrue(lines.last().endsWith("line 2099"))
    }
}
