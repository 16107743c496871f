/*
 * Drives AdbMultiplexer over in-memory pipes. send writes ADB packets into the phone side, receive
 * reads the replies from the host side, and run executes on its own thread inside a FutureTask so
 * its outcome can be checked. Setup completes a CNXN exchange with a maxdata of 4 and collects
 * each stream reported opened.
 */
package io.privovio.carbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdbMultiplexerTest {
    /**
     * 64 KiB pipe buffers let either side write whole packets before the other side reads them.
     */
    private final PipedInputStream phoneIn = new PipedInputStream(1 << 16);
    private final PipedInputStream hostIn = new PipedInputStream(1 << 16);
    private final BlockingQueue<AdbMultiplexer.Stream> opened = new LinkedBlockingQueue<>();
    private PipedOutputStream host;
    private AdbMultiplexer mux;
    private FutureTask<Void> run;

    @Before
    public void connect() throws IOException {
        host = new PipedOutputStream(phoneIn);
        mux = new AdbMultiplexer(phoneIn, new PipedOutputStream(hostIn), new AdbMultiplexer.Listener() {
            @Override public void connected() {}
            @Override public void peerIdentity(String nonce) {}
            @Override public void diagnostic(String message) {}
            @Override public void opened(AdbMultiplexer.Stream stream) { opened.add(stream); }
            @Override public void data(AdbMultiplexer.Stream stream, byte[] payload) {}
            @Override public void closed(AdbMultiplexer.Stream stream) {}
        });
        run = new FutureTask<>(() -> {
            mux.run();
            return null;
        });
        new Thread(run).start();
        // A maxdata of 4 makes every payload above four bytes go out in chunks.
        send(AdbPacket.CNXN, AdbPacket.VERSION, 4, "host:nonce:");
        assertEquals(AdbPacket.CNXN, receive().command);
    }

    @After
    public void close() {
        mux.close();
    }

    @Test(timeout = 10_000)
    public void sendsOneChunkAtATimeAndTimesOutWithoutOkay() throws Exception {
        // An OPEN for tcp:5555 is refused with CLSE, while one for tcp:10921 is accepted with OKAY
        // and reported through opened.
        send(AdbPacket.OPEN, 7, 0, "tcp:5555\0");
        assertEquals(AdbPacket.CLSE, receive().command);
        send(AdbPacket.OPEN, 8, 0, "tcp:10921\0");
        assertEquals(AdbPacket.OKAY, receive().command);
        AdbMultiplexer.Stream stream = opened.poll(5, TimeUnit.SECONDS);
        CountDownLatch sent = new CountDownLatch(1);

        // Six bytes at a maxdata of 4 go out as chunks of 4 and 2; only the first is written, and
        // nothing more is available until the host acknowledges it.
        stream.send(new byte[] {1, 2, 3, 4, 5, 6}, sent::countDown);
        assertEquals(4, receive().payload.length);
        assertEquals(0, hostIn.available());
        // Checking at the current time, before any acknowledgement is overdue, must not throw.
        mux.checkTimeout(System.nanoTime());
        // An OKAY from remote id 8 to the stream's local id releases the second chunk, but the
        // callback still waits because that chunk is unacknowledged.
        send(AdbPacket.OKAY, 8, stream.localId, null);
        assertEquals(2, receive().payload.length);
        assertEquals(1, sent.getCount());
        assertFalse(stream.isIdle());
        try {
            // Sixty seconds ahead is past the acknowledgement deadline, so checkTimeout throws
            // AckTimeout carrying ADB_ACK_TIMEOUT.
            mux.checkTimeout(System.nanoTime() + TimeUnit.SECONDS.toNanos(60));
            fail();
        } catch (AdbMultiplexer.AckTimeout timeout) {
            assertEquals(CarbitSession.ADB_ACK_TIMEOUT, timeout.getMessage());
        }
        send(AdbPacket.OKAY, 8, stream.localId, null);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertTrue(stream.isIdle());
    }

    @Test(timeout = 10_000)
    public void writeForUnknownStreamFailsRun() throws Exception {
        // A WRTE to local id 42, which no OPEN created, makes run fail with the same exception
        // that terminalIoFailure reports, and leaves the multiplexer terminated.
        send(AdbPacket.WRTE, 3, 42, "x");
        try {
            run.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException failure) {
            assertSame(mux.terminalIoFailure(), failure.getCause());
        }
        assertTrue(mux.isTerminated());
    }

    @Test(timeout = 10_000)
    public void closeEndsBlockedReadQuietly() throws Exception {
        // Closing while run is blocked on a read ends it normally, with termination observed and
        // no terminal failure recorded.
        mux.close();
        run.get(5, TimeUnit.SECONDS);
        assertTrue(mux.awaitTermination(1_000));
        assertNull(mux.terminalIoFailure());
    }

    private void send(int command, int arg0, int arg1, String payload) throws IOException {
        new AdbPacket(command, arg0, arg1,
                payload == null ? null : payload.getBytes(StandardCharsets.UTF_8)).write(host);
    }

    private AdbPacket receive() throws IOException {
        return AdbPacket.read(hostIn, false);
    }
}
