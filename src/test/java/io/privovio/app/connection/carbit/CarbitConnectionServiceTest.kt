/*
 * Runs CarbitConnectionService against CarbitHeadUnit through AccessoryLink terminals and checks
 * AppState, CarbitDiagnostics and the UsbBackendOwnership lease. Head-unit calls block, so
 * headUnit runs them on a worker thread while awaitOnMain keeps the main looper turning. Every
 * link opened goes into links so teardown can close each one. One test projects, takes a touch and
 * stops through the retiring phase. The other forces an acknowledgement timeout, lets the service
 * recover once on a fresh link, then closes that link and expects recovery to fail with the lease
 * released.
 */
package io.privovio.app.connection.carbit

import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import io.privovio.app.AppState
import io.privovio.app.awaitOnMain
import io.privovio.app.R
import io.privovio.app.connection.UsbBackendLease
import io.privovio.app.connection.UsbBackendOwnership
import io.privovio.app.connection.VideoResources
import io.privovio.carbit.CarbitSession
import io.privovio.stubs.AccessoryLink
import io.privovio.stubs.AvcEncoderStandIn
import io.privovio.stubs.CarbitHeadUnit
import java.util.concurrent.FutureTask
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

/** The service against the Carbit head-unit stand-in over a pseudo-terminal. */
@RunWith(RobolectricTestRunner::class)
class CarbitConnectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val accessory = UsbAccessory("Carbit", "CarbitDriverOversea", "stand-in", "1", null, "C01")
    private val links = mutableListOf<AccessoryLink>()
    private lateinit var service: CarbitConnectionService

    @Before
    fun setUp() {
        VideoResources.encoderStarter = AvcEncoderStandIn::start
        shadowOf(app.getSystemService(UsbManager::class.java)).apply {
            setAttachedUsbAccessory(accessory)
            grantPermission(accessory)
        }
        service = Robolectric.buildService(CarbitConnectionService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.stopProjection()
        // Hanging up the terminals ends the reads that still hold the descriptors.
        links.forEach(AccessoryLink::close)
        awaitOnMain("lease released") { UsbBackendOwnership.lease.activeBackend() == null }
    }

    @Test(timeout = 60_000)
    fun projectsTakesATouchAndStops() {
        val unit = connect()
        headUnit {
            unit.start()
            // Kept by the phone until its encoder is ready, then answered with the first picture.
            unit.requestData()
        }
        // Allows up to 20 s here, because the first frame only follows once the encoder has
        // started.
        awaitOnMain("first frame", 20_000) { AppState.connection.frames > 0 }
        headUnit { unit.touch(2, 100, 200) }
        awaitOnMain("touch") { AppState.connection.touches == 1L }
        assertEquals("DOWN: 100, 200", AppState.connection.lastTouch)

        // stopProjection reports stopped at once but leaves the service retiring; only closing the
        // links ends the reads, which releases the lease and ends the retiring state.
        service.stopProjection()
        assertEquals(R.string.connection_stopped, AppState.connection.status.resource)
        assertTrue(service.isRetiring())
        links.forEach(AccessoryLink::close)
        awaitOnMain("lease released") { UsbBackendOwnership.lease.activeBackend() == null && !service.isRetiring() }
    }

    @Test(timeout = 60_000)
    fun anAcknowledgementTimeoutRecoversOnce() {
        connect()
        // Kept so the diagnostics report can be checked to name this timed-out session as the
        // origin of the recovery.
        val timedOut = AppState.connection.sessionId
        // The recovery opens the accessory file again, which now leads to a second terminal.
        val recovery = AccessoryLink(AccessoryLink.robolectricAccessoryFile()).also(links::add)
        // The stand-in acknowledges through this stream; holding it leaves the phone's next write
        // unacknowledged.
        synchronized(links.first().toPhone) {
            awaitOnMain("acknowledgement timeout", 20_000) {
                AppState.connection.status.resource == R.string.carbit_ack_timeout
            }
        }
        // The recovered session gets the same identity and CONFIG exchange as connect, this time
        // on the second terminal.
        val unit = CarbitHeadUnit(recovery.fromPhone, recovery.toPhone)
        headUnit { unit.connect(HEAD_UNIT) }
        assertEquals(0x11, headUnit { unit.configure(800, 480, 0) }.code)
        awaitOnMain("recovered") { AppState.connection.protocolReady }
        val recovered = AppState.connection.sessionId
        // The report links the recovery to its cause: the timed-out session id, the
        // ADB_ACK_TIMEOUT failure and the recovered session's connected result.
        assertTrue(CarbitDiagnostics.report().contains(
            "origin=$timedOut; initial=${CarbitSession.ADB_ACK_TIMEOUT}; subsequent=session=$recovered connected",
        ))

        // Losing the recovered link must end in recovery failed rather than a second recovery,
        // because the service recovers only once.
        recovery.close()
        awaitOnMain("recovery failed") { AppState.connection.status.resource == R.string.carbit_recovery_failed }
        awaitOnMain("lease released") { UsbBackendOwnership.lease.activeBackend() == null }
        // Idling the looper runs any queued work, so a late second attempt would show up as a
        // reclaimed lease or a new sessionId.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(UsbBackendOwnership.lease.activeBackend())
        assertEquals(recovered, AppState.connection.sessionId)
    }

    /** Identity and CONFIG: the head unit's size and "connected" in AppState. */
    private fun connect(): CarbitHeadUnit {
        // Recorded in links so tearDown can close it even if the test fails.
        val link = AccessoryLink(AccessoryLink.robolectricAccessoryFile()).also(links::add)
        val unit = CarbitHeadUnit(link.fromPhone, link.toPhone)
        service.onStartCommand(Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory), 0, 1)
        // The CARBIT lease is claimed as soon as onStartCommand returns, before the head unit has
        // said anything.
        assertEquals(UsbBackendLease.Backend.CARBIT, UsbBackendOwnership.lease.activeBackend())
        headUnit { unit.connect(HEAD_UNIT) }
        assertEquals(0x11, headUnit { unit.configure(800, 480, 0) }.code)
        awaitOnMain("connected") { AppState.connection.protocolReady }
        val state = AppState.connection
        assertEquals(R.string.ui_main_ready_title, state.status.resource)
        assertEquals(800 to 480, state.width to state.height)
        return unit
    }

    /** The stand-in's calls block, so they run off the main thread while it keeps looping. */
    private fun <T> headUnit(call: () -> T): T {
        // FutureTask keeps the call's result or exception for get, and polling isDone through
        // awaitOnMain keeps main-thread work running that the call may depend on.
        val task = FutureTask(call)
        Thread(task).start()
        awaitOnMain("head unit") { task.isDone }
        return task.get()
    }

    private companion object {
        const val HEAD_UNIT = "HU-7"
    }
}
