package io.privovio.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.privovio.stubs.HeadUnitStandIn;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** Drives QdLinkSession against the stand-in head unit over piped streams. */
public class QdLinkSessionTest {
    /**
     * A four-byte start code, then NAL header 0x65 (type 5), then three payload bytes; the car
     * must hand back exactly these bytes as its last video.
     */
    private static final byte[] ANNEX_B = {0, 0, 0, 1, 0x65, 1, 2, 3};

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final PipedInputStream fromCar = new PipedInputStream(1 << 20);
    private PipedOutputStream toPhone;
    private PipedOutputStream toCar;
    private HeadUnitStandIn car;
    private QdLinkSession session;
    /**
     * Counts onKeyFrameRequest calls, and each event line carries the count, so every request
     * produces a distinct line such as "key frame 2".
     */
    private int keyFrames;

    @After
    public void tearDown() throws Exception {
        // car stays null when a test never calls exchange, as in unknownSignatureFailsTheSession.
        if (car != null) car.stop();
    }

    @Test(timeout = 10_000)
    public void v1Exchange() throws Exception {
        exchange(HeadUnitStandIn.Version.V1, 800, 480);
        assertTrue(car.await("HU phoneready", 5_000));
        assertTrue(car.await("HU NEEDUPGRADE", 5_000));
        // The address is sent in lower case, and the listener's query then carries it in upper
        // case.
        car.queryBluetooth("aa:bb:cc:dd:ee:ff");
        pumpUntil("bluetooth AA:BB:CC:DD:EE:FF");
        // The listener answered connected, which V1 reports as status 2.
        assertTrue(car.await("HU BT_AUTO_CONNECTED {\"D\":1,\"T\":\"(is)\",\"V\":[{\"D\":0,\"T\":\"i\",\"V\":2}", 5_000));
        // BTADDRESS has no handler, so it reaches onUnknownCommand under the name V1_HU_BTADDRESS.
        car.sendHuMessage("BTADDRESS");
        pumpUntil("unknown V1_HU_BTADDRESS");
        // The frame header's geometry words at 148/152 carry the configured size too.
        QdVideoConfig config = session.getVideoConfig();
        // ByteBuffer reads big-endian by default, so the ints at 148 and 152 must equal the width
        // and height, for example 800 and 480.
        ByteBuffer frame = ByteBuffer.wrap(session.videoFrame(ANNEX_B, config));
        assertEquals(config.getWidth() + "x" + config.getHeight(), frame.getInt(148) + "x" + frame.getInt(152));
    }

    @Test(timeout = 10_000)
    public void v2Exchange() throws Exception {
        exchange(HeadUnitStandIn.Version.V2, 1280, 720);
        assertTrue(car.await("PHONE_INFO {\"Width\":1280,\"Height\":720,\"Manufacturer\":\"Google\"", 5_000));
        assertTrue(car.await("VIDEO_SUP_RSP {\"VideoFormat\":3,\"Supported\":1}", 5_000));
        // PLAY applied the VIDEO_ARGS rates in place of the stock ones.
        assertEquals(new QdVideoConfig(1280, 720, 30, 4_000_000, 2), session.getVideoConfig());
        // An unhandled V2 control command reaches onUnknownCommand under its own name.
        car.sendControl("MIRROR_ROTATE", "{}");
        pumpUntil("unknown MIRROR_ROTATE");
    }

    @Test
    public void unknownSignatureFailsTheSession() throws Exception {
        // The listener drops every outgoing byte, since nothing is listening on the other end
        // here.
        QdLinkSession s = new QdLinkSession(bytes -> { });
        s.start();
        // These four bytes differ from the V2 header's 5A5A in their last byte, and receive must
        // throw QdProtocolException for them.
        assertThrows(QdProtocolException.class, () -> s.receive(new byte[] {'5', 'A', '5', 'B'}, 0, 4));
        assertEquals("определяется", s.getProtocolName());
    }

    /** The steps both versions share: negotiation, play, key frame, touch, video, heartbeat. */
    private void exchange(HeadUnitStandIn.Version version, int width, int height) throws Exception {
        // toPhone feeds fromCar, the pipe that pumpUntil reads, and carInput is the car's end of
        // toCar.
        toPhone = new PipedOutputStream(fromCar);
        PipedInputStream carInput = new PipedInputStream(1 << 20);
        toCar = new PipedOutputStream(carInput);
        car = new HeadUnitStandIn(version, width, height);
        car.start(carInput, toPhone);
        session = new QdLinkSession(new QdLinkSession.Listener() {
            // flush on a PipedOutputStream tells the car's reader that bytes are waiting in the
            // pipe.
            @Override public void send(byte[] bytes) throws IOException { toCar.write(bytes); toCar.flush(); }
            @Override public void onProtocolSelected(String protocol) { events.add("protocol " + protocol); }
            @Override public void onCarInfo(int w, int h) { events.add("car " + w + "x" + h); }
            @Override public void onVideoState(boolean playing) { events.add("playing " + playing); }
            // ++keyFrames increments before the concatenation, so the first request logs "key
            // frame 1".
            @Override public void onKeyFrameRequest() { events.add("key frame " + ++keyFrames); }
            @Override public void onTouch(QdTouchEvent touch) {
                QdTouchEvent.Finger f = touch.fingers().get(0);
                events.add("touch " + f.action() + " " + f.x() + "," + f.y());
            }
            @Override public void onBluetoothQuery(QdBluetoothQuery query,
                    QdLinkV2Session.BluetoothReply reply) throws IOException {
                events.add("bluetooth " + query.address());
                reply.reply(true);
            }
            @Override public void onUnknownCommand(String command) { events.add("unknown " + command); }
        });
        session.start();
        // The test waits until the car has logged CMD 1 before pumping any of the car's bytes to
        // the session.
        assertTrue(car.await("CMD 1", 5_000));
        // Pumping until onCarInfo reports the car's size also drives negotiation, which is why the
        // protocol name and isNegotiated are checked only after this call.
        pumpUntil("car " + width + "x" + height);
        assertEquals(version.name(), session.getProtocolName());
        assertTrue(events.contains("protocol " + version.name()));
        assertTrue(session.isNegotiated());
        // The car asks for video once the phone has answered; PLAY must come after that.
        assertTrue(car.await(version == HeadUnitStandIn.Version.V1 ? "CMD 3" : "PHONE_INFO", 5_000));

        car.play();
        pumpUntil("playing true");
        // V1 asks for a key frame along with PLAY; the explicit request must add one more.
        String next = "key frame " + (keyFrames + 1);
        car.requestKeyFrame();
        pumpUntil(next);
        car.touch(QdTouchEvent.ACTION_DOWN, 100, 200);
        // The coordinates are logged as floats, so 100 and 200 appear as 100.0,200.0, and
        // ACTION_DOWN's action appears as 1.
        pumpUntil("touch 1 100.0,200.0");

        QdVideoConfig config = session.getVideoConfig();
        // These bytes go to toCar directly, without the listener's send, so the flush below is
        // what wakes the car's reader.
        toCar.write(session.videoFrame(ANNEX_B, config.getWidth(), config.getHeight(), config.getFps()));
        toCar.write(session.heartbeat());
        toCar.flush();
        // The heartbeat follows the frame in the same pipe, so waiting for it also gives the car
        // time to read the frame; after 5 s the loop stops, and any shortfall shows up in the
        // asserts.
        long deadline = System.currentTimeMillis() + 5_000;
        while (car.heartbeats() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertEquals(1, car.videoFrames());
        assertArrayEquals(ANNEX_B, car.lastVideo());
        assertEquals(1, car.heartbeats());
    }

    /** Feeds the car's bytes to the session in 512-byte reads until the event is seen. */
    private void pumpUntil(String event) throws Exception {
        // readOnce is called only while bytes are available, so it never waits on an empty pipe;
        // the loop has no deadline of its own and relies on each test's timeout.
        QdUsbInputReader reader = new QdUsbInputReader();
        while (!events.contains(event)) {
            if (fromCar.available() > 0) reader.readOnce(fromCar, session::receive);
            else Thread.sleep(2);
        }
    }
}
