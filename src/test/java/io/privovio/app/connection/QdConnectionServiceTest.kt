/*
 * Drives QdConnectionService end to end against HeadUnitStandIn over an AccessoryLink, with
 * encoding through AvcEncoderStandIn, and checks the results in AppState and the
 * UsbBackendOwnership lease. The accessory is attached and granted before the service is created.
 * connect starts the head unit and sends the accessory intent, and project adds playback, a
 * key-frame request and a touch. Teardown stops projection, sends a heartbeat and waits for the
 * lease to be free before closing the link.
 */
package io.privovio.app.connection

import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import io.privovio.app.AppState
import io.privovio.app.awaitOnMain
import io.privovio.app.R
import io.privovio.stubs.AccessoryLink
import io.privovio.stubs.AvcEncoderStandIn
import io.privovio.stubs.HeadUnitStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service against the head-unit stand-in over a pseudo-terminal, encoding with the AVC encoder stand-in. */
@RunWith(RobolectricTestRunner::class)
class QdConnectionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))
    private val first = UsbAccessory("QD", "HeadUnit", "stand-in", "1", null, "A01")
    private lateinit var service: QdConnectionService
    private var link: AccessoryLink? = null
    private var car: HeadUnitStandIn? = null

    @Before
    fun setUp() {
        // Set before the service is created, so any encoder its video path starts comes from
        // AvcEncoderStandIn.start.
        VideoResources.encoderStarter = AvcEncoderStandIn::start
        attach(first)
        service = Robolectric.buildService(QdConnectionService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.stopProjection()
        // The ?. skips this when no test connected; otherwise the heartbeat's bytes end the
        // service's pending read so the lease can be released.
        car?.heartbeat()
        awaitOnMain("lease released") { UsbBackendOwnership.lease.activeBackend() == null }
        car?.stop()
        link?.close()
    }

    @Test(timeout = 30_000)
    fun v2ProjectsAndStopsThroughStopProjection() {
        project(HeadUnitStandIn.Version.V2)
        service.stopProjection()
        assertEquals(R.string.connection_stopped, AppState.connection.status.resource)
        assertFalse(AppState.connection.usbOpen)
        // The head unit's next bytes end the read that still holds the descriptor.
        car!!.heartbeat()
        awaitOnMain("lease released") { UsbBackendOwnership.lease.activeBackend() == null }
    }

    @Test(timeout = 30_000)
    fun v1AnswersBluetoothNotConnectedWithTheOptionOff() {
        project(HeadUnitStandIn.Version.V1)
        car!!.queryBluetooth("aa:bb:cc:dd:ee:ff")
        assertTrue(car!!.await("HU BT_AUTO_CONNECTED {\"D\":1,\"T\":\"(is)\",\"V\":[{\"D\":0,\"T\":\"i\",\"V\":0}", 5_000))
    }

    @Test(timeout = 30_000)
    fun aSecondAccessoryWaitsForTheRetiringOne() {
        connect(HeadUnitStandIn.Version.V2)
        val retired = AppState.connection.sessionId
        // stopProjection leaves the retiring session holding the QDLINK lease. The second
        // accessory's start therefore waits, and sessionId stays the retired one until a heartbeat
        // ends the old read.
        service.stopProjection()
        val second = UsbAccessory("QD", "HeadUnit", "stand-in", "1", null, "B02")
        attach(second)
        service.onStartCommand(Intent().putExtra(UsbManager.EXTRA_ACCESSORY, second), 0, 2)
        assertEquals(UsbBackendLease.Backend.QDLINK, UsbBackendOwnership.lease.activeBackend())
        assertEquals(retired, AppState.connection.sessionId)
        car!!.heartbeat()
        awaitOnMain("second accessory connected") {
            AppState.connection.sessionId != retired && AppState.connection.protocolReady
        }
    }

    @Test
    fun aStaleTicketIsIgnored() {
        val stale = Intent().putExtra(UsbManager.EXTRA_ACCESSORY, first)
        val fresh = Intent().putExtra(UsbManager.EXTRA_ACCESSORY, first)
        // Both intents name the same accessory, so only the reservation tells them apart: stale is
        // reserved and delivered, then fresh is reserved.
        UsbStartDispatch.reserve(UsbBackendLease.Backend.QDLINK, stale)
        UsbStartDispatch.delivered(UsbBackendLease.Backend.QDLINK, stale)
        UsbStartDispatch.reserve(UsbBackendLease.Backend.QDLINK, fresh)
        // Delivering the stale intent must claim no lease and must leave fresh's reservation
        // pending and still deliverable.
        service.onStartCommand(stale, 0, 1)
        assertNull(UsbBackendOwnership.lease.activeBackend())
        assertTrue(UsbStartDispatch.hasPending(UsbBackendLease.Backend.QDLINK))
        assertTrue(UsbStartDispatch.delivered(UsbBackendLease.Backend.QDLINK, fresh))
    }

    /**
     * Makes the service see this accessory as attached and permitted in the shadow UsbManager.
     */
    private fun attach(accessory: UsbAccessory) {
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
    }

    private fun connect(version: HeadUnitStandIn.Version) {
        // Created before the start intent, so the accessory file the service opens already leads
        // to HeadUnitStandIn's streams.
        link = AccessoryLink(AccessoryLink.robolectricAccessoryFile())
        car = HeadUnitStandIn(version, 800, 480).apply { start(link!!.fromPhone, link!!.toPhone) }
        service.onStartCommand(Intent().putExtra(UsbManager.EXTRA_ACCESSORY, first), 0, 1)
        awaitOnMain("connected") { AppState.connection.protocolReady }
        val state = AppState.connection
        assertEquals(R.string.qdlink_connected, state.status.resource)
        // The status argument is the negotiated version's name, and the size is the 800 by 480 the
        // head unit was built with.
        assertEquals(listOf(version.name), state.status.args)
        assertEquals(800 to 480, state.width to state.height)
    }

    /** Negotiation, PLAY with frames reaching the head unit, a key-frame request answered, and a touch. */
    private fun project(version: HeadUnitStandIn.Version) {
        connect(version)
        car!!.play()
        awaitOnMain("frames") { car!!.videoFrames() > 0 && AppState.connection.frames > 0 }
        assertTrue(AppState.connection.videoRequested)
        // Counted before the request, so only a key frame sent in answer to it satisfies the wait
        // below.
        val keyFrames = car!!.keyFrames()
        car!!.requestKeyFrame()
        awaitOnMain("key frame") { car!!.keyFrames() > keyFrames }
        car!!.touch(1, 100, 200)
        awaitOnMain("touch") { AppState.connection.touches == 1L }
        assertEquals("n=1; 1: 100, 200", AppState.connection.lastTouch)
    }
}
