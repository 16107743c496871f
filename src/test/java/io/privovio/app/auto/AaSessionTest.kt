package io.privovio.app.auto

import io.privovio.app.R
import io.privovio.stubs.AndroidAutoStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class AaSessionTest {
    @get:Rule val folder = TemporaryFolder()

    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f)
    private val pps = byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
    // Slices whose second byte starts with a 1 bit begin at macroblock 0, so each is a frame.
    private val frames = listOf(
        byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x11),
        byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x22),
        byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x33),
    )
    private val statuses = CopyOnWriteArrayList<Int>()
    private val video = CopyOnWriteArrayList<Triple<ByteArray, Boolean, Long>>()
    private val ends = LinkedBlockingQueue<Boolean>()
    private val clock = AtomicLong()
    private var standIn: AndroidAutoStandIn? = null
    private var session: AaSession? = null

    @After
    fun tearDown() {
        standIn?.stop()
        session?.close()
    }

    private fun standIn(mode: AndroidAutoStandIn.Mode): AndroidAutoStandIn {
        val file = folder.newFile("video.h264").toPath()
        file.toFile().writeBytes(sps + pps + frames.reduce(ByteArray::plus))
        return AndroidAutoStandIn(0, file, mode, 50L).also { standIn = it }
    }

    private fun start(port: Int) = AaSession(
        context = RuntimeEnvironment.getApplication(),
        config = AaVideoConfig.forDisplay(1280, 720),
        onStatus = { statuses += it.resource },
        onVideo = { data, config, ptsUs -> video += Triple(data, config, ptsUs) },
        onEnd = { ends += it },
        basicSensors = false,
        fullyParkedPreview = true,
        connection = AaVersionConnection(
            address = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
            handshakeTimeoutMs = 300L,
            requestRetryMs = 100L,
            reconnectDelayMs = 0L,
        ),
        nowMs = clock::get,
    ).also {
        session = it
        it.start()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition() && System.nanoTime() < until) Thread.sleep(20)
        assertTrue(what, condition())
    }

    @Test
    fun streamsVideoAnswersPingsAndForwardsTouches() {
        val phone = standIn(AndroidAutoStandIn.Mode.STREAM)
        val session = start(phone.port())
        await("video") { video.size == 4 }
        assertEquals(
            listOf(
                R.string.aa_connecting_phone, R.string.aa_version_negotiation, R.string.aa_connected,
                R.string.aa_services_park, R.string.aa_video_received,
            ),
            statuses,
        )
        assertArrayEquals(sps + pps, video[0].first)
        assertTrue(video[0].second)
        frames.forEachIndexed { index, frame ->
            assertArrayEquals(frame, video[index + 1].first)
            assertFalse(video[index + 1].second)
            assertEquals(index * 1_000_000L / 30, video[index + 1].third)
        }
        await("input channel") { "open channel=3 status=0" in phone.records() }
        session.touch(1_000L, 0, 0, listOf(Triple(0, 100, 200)))
        session.touch(1_010L, 4, 0, listOf(Triple(0, 105, 205)))
        session.touch(1_020L, 3, 0, listOf(Triple(0, 110, 210)))
        await("touch up") { "touch action=1 index=0 pointers=0:110,210" in phone.records() }
        val touches = phone.records().filter { it.startsWith("touch ") }
        assertEquals(listOf("touch action=0 index=0 pointers=0:100,200", "touch action=1 index=0 pointers=0:110,210"), touches)
        await("ping answered") { phone.records().any { it.startsWith("ping-response ts=") } }
        assertTrue("sensor type=7 value=1" in phone.records())
    }

    @Test
    fun silentServerIsNotRecovered() {
        ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).use { server ->
            val session = start(server.localPort)
            assertEquals(false, ends.poll(10, TimeUnit.SECONDS))
            assertTrue(session.hasFailed)
            assertEquals(R.string.aa_silent_server, session.currentStatus.resource)
        }
    }

    @Test
    fun peerClosingBeforeVideoEndsBeforeVideoAndMediaOpen() {
        val session = start(standIn(AndroidAutoStandIn.Mode.CLOSE_BEFORE_VIDEO).port())
        assertEquals(true, ends.poll(10, TimeUnit.SECONDS))
        assertEquals(R.string.aa_eof_before, session.currentStatus.resource)
        assertTrue(session.endedBeforeVideo && session.endedBeforeMediaOpen)
    }

    @Test
    fun setupWindowExpiresWithoutVideo() {
        val session = start(standIn(AndroidAutoStandIn.Mode.STALL_BEFORE_VIDEO).port())
        await("services") { R.string.aa_services_park in statuses }
        clock.addAndGet(121_000L)
        assertEquals(true, ends.poll(10, TimeUnit.SECONDS))
        assertEquals(R.string.aa_setup_timeout, session.currentStatus.resource)
        assertFalse(session.endedBeforeVideo)
    }
}
