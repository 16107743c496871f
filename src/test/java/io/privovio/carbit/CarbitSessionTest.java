package io.privovio.carbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.privovio.stubs.CarbitHeadUnit;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CarbitSessionTest {
    @Test(timeout = 20_000)
    public void projectsVideoToTheHeadUnitAndTakesItsTouches() throws Exception {
        // 1 << 20 gives each pipe a 1 MiB buffer; a piped writer blocks once its buffer is full,
        // so the 10,000-byte frame fits well inside it.
        PipedInputStream phoneIn = new PipedInputStream(1 << 20);
        PipedInputStream unitIn = new PipedInputStream(1 << 20);
        CarbitHeadUnit unit = new CarbitHeadUnit(unitIn, new PipedOutputStream(phoneIn));
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        CarbitSession session = new CarbitSession(phoneIn, new PipedOutputStream(unitIn),
                new CarbitSession.Listener() {
                    @Override public void onVideoStart(CarbitVideoConfig config) { events.add(config); }
                    @Override public void onTouch(CarbitTouchEvent event) { events.add(event); }
                });
        // session.run is driven from a separate thread so this thread is free to play the head
        // unit's side.
        Thread runner = new Thread(() -> {
            try {
                session.run();
            } catch (IOException ignored) {
                // The failure is checked through getFailure below.
            }
        });
        runner.start();

        // The handshake must produce a non-empty answer before configure is sent, because every
        // later step depends on this order.
        assertFalse(unit.connect("HU-7").isEmpty());
        // 0x11 only follows a CONFIG whose encryptedHUID the phone verified.
        assertEquals(0x11, unit.configure(800, 480, 0).code);
        unit.start();
        // The config from onVideoStart is the first queued event, and its generation goes into
        // each submit and markVideoReady call below; if nothing arrives within 5 s, poll returns
        // null and config.generation throws.
        CarbitVideoConfig config = (CarbitVideoConfig) events.poll(5, TimeUnit.SECONDS);
        // Two Annex-B NAL units, each after a 4-byte start code: 0x67 & 0x1F is type 7 (SPS) and
        // 0x68 & 0x1F is type 8 (PPS).
        byte[] csd = {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2};
        // Larger than the head unit's maxdata, so the record crosses several WRTEs.
        byte[] idr = new byte[10_000];
        // Bytes 0 to 3 become the start code 0 0 0 1 and byte 4 is 0x65, NAL type 5 (IDR slice);
        // the remaining bytes stay zero.
        idr[3] = 1;
        idr[4] = 0x65;
        // The codec config is submitted first and the key frame second, and the head unit must
        // give them back in that order below.
        assertTrue(session.submitAvcAccessUnit(csd, 0, false, true, config.generation));
        assertTrue(session.submitAvcAccessUnit(idr, 0, true, false, config.generation));
        assertTrue(session.markVideoReady(config.generation));
        // The unit waits for control code 0x71, which the phone sends after markVideoReady, before
        // it asks for data.
        unit.await(CarbitHeadUnit.CONTROL, 0x71);
        unit.requestData();
        // Both records must come back byte for byte, including the 10,000-byte one reassembled
        // from its several WRTEs.
        List<byte[]> video = unit.awaitVideo(2);
        assertArrayEquals(csd, video.get(0));
        assertArrayEquals(idr, video.get(1));

        // Action code 2 from the unit must reach the listener as DOWN with the same coordinates.
        unit.touch(2, 100, 200);
        CarbitTouchEvent touch = (CarbitTouchEvent) events.poll(5, TimeUnit.SECONDS);
        assertEquals(CarbitTouchEvent.Action.DOWN, touch.action);
        assertEquals(100, touch.x);
        assertEquals(200, touch.y);
        // No failure was recorded while the streams were open; close then ends run, and
        // awaitTermination must see the thread finish within 5 s.
        assertNull(session.getFailureReason());
        session.close();
        assertTrue(session.awaitTermination(5_000));
        unit.close();
    }
}
