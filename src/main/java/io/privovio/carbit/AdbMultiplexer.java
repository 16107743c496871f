/*
 * Runs the device end of an ADB-style packet connection over an accessory stream. run reads
 * packets on its calling thread and dispatches them. CNXN must come before any other command, OPEN
 * creates a Stream for one of three tcp ports, an incoming WRTE goes to the listener and is
 * answered with OKAY, and an OKAY releases that stream's next queued chunk. Other threads send
 * through Stream.send, poll checkTimeout and call close. lock guards the stream table, queues and
 * lifecycle flags, and writeLock keeps each packet whole on the output. The first I/O failure is
 * kept for terminalIoFailure.
 */
package io.privovio.carbit;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device side of one ADB connection: the head unit is the host, opens the Carbit services as
 * streams and acknowledges every WRTE. The host's identity {@code host:<nonce>:<banner>} carries
 * the approval nonce that the PXC identity must echo.
 */
final class AdbMultiplexer {
    /**
     * Every callback runs on run's thread outside lock; an IOException thrown from opened or data
     * ends run.
     */
    interface Listener {
        void connected();
        void peerIdentity(String nonce);
        void diagnostic(String message);
        void opened(Stream stream) throws IOException;
        void data(Stream stream, byte[] payload) throws IOException;
        void closed(Stream stream);
    }

    /** A WRTE waited longer than {@link #ACK_TIMEOUT_NANOS} for its OKAY. */
    static final class AckTimeout extends IOException {
        AckTimeout() {
            super(CarbitSession.ADB_ACK_TIMEOUT);
        }
    }

    /**
     * A WRTE waits at most 10 seconds for its OKAY before checkTimeout fails the connection.
     */
    private static final long ACK_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);

    /**
     * Guards the stream table and send queues only. No I/O or listener call runs under it, because
     * the session calls send and checkTimeout while holding its own lock.
     */
    private final Object lock = new Object();
    /**
     * The reader writes OKAY and CNXN while senders write WRTE, so writes are serialized here to
     * keep packets from interleaving.
     */
    private final Object writeLock = new Object();
    private final AccessoryReadBuffer input;
    private final OutputStream output;
    private final Listener listener;
    /**
     * Keyed by our localId, which the host puts in arg1 of WRTE, OKAY and CLSE.
     */
    private final Map<Integer, Stream> streams = new HashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Only the first failure is kept; compareAndSet leaves later ones out.
     */
    private final AtomicReference<IOException> failure = new AtomicReference<>();
    /**
     * Set by CNXN; any other command arriving before it ends run with an error.
     */
    private boolean connected;
    /**
     * The host's maxdata capped at MAX_PAYLOAD; send splits payloads to this size.
     */
    private int chunkSize = AdbPacket.MAX_PAYLOAD;
    /**
     * Ids start at 1; 0 is used only as the local id in a refusal CLSE.
     */
    private int nextLocalId = 1;
    private Thread reader;
    /**
     * True once run has finished, or once close runs while no reader is active; awaitTermination
     * waits on it.
     */
    private boolean terminated;

    AdbMultiplexer(InputStream in, OutputStream out, Listener listener) {
        this.input = new AccessoryReadBuffer(in);
        this.output = out;
        this.listener = listener;
    }

    /** One service opened by the host; sends are queued and go out one WRTE at a time. */
    final class Stream {
        final int localId;
        final int port;
        private final int remoteId;
        /**
         * At most one chunk is in flight; the rest wait here until its OKAY arrives.
         */
        private final ArrayDeque<Chunk> queue = new ArrayDeque<>();
        private Chunk inFlight;
        /**
         * When inFlight was written, compared with now in checkTimeout.
         */
        private long sentAt;
        private boolean open = true;

        private Stream(int localId, int remoteId, int port) {
            this.localId = localId;
            this.remoteId = remoteId;
            this.port = port;
        }

        void send(byte[] payload) throws IOException {
            send(payload, null);
        }

        /** Returns at once; onSent runs after the peer acknowledged the payload's last chunk. */
        void send(byte[] payload, Runnable onSent) throws IOException {
            // The do-while makes an empty payload one empty chunk, so onSent still runs. With
            // chunkSize 4096, 10000 bytes become 4096, 4096 and 1808, and only the last chunk
            // carries onSent.
            AdbPacket next;
            synchronized (lock) {
                // Sending fails after close or after the host's CLSE.
                if (closed.get() || !open) throw new IOException("Carbit ADB stream closed");
                int offset = 0;
                do {
                    int end = Math.min(payload.length, offset + chunkSize);
                    queue.add(new Chunk(Arrays.copyOfRange(payload, offset, end),
                            end == payload.length ? onSent : null));
                    offset = end;
                } while (offset < payload.length);
                // Null when a chunk is already in flight; acknowledged then sends the next one.
                next = nextLocked();
            }
            // Written outside lock, so a slow write does not block the stream table.
            if (next != null) write(next);
        }

        boolean isIdle() {
            synchronized (lock) { return inFlight == null && queue.isEmpty(); }
        }

        /** Caller holds lock; gives the next WRTE when none is waiting for its OKAY. */
        private AdbPacket nextLocked() {
            if (inFlight != null || queue.isEmpty()) return null;
            inFlight = queue.removeFirst();
            sentAt = System.nanoTime();
            return new AdbPacket(AdbPacket.WRTE, localId, remoteId, inFlight.bytes);
        }
    }

    private static final class Chunk {
        final byte[] bytes;
        final Runnable onSent;

        Chunk(byte[] bytes, Runnable onSent) {
            this.bytes = bytes;
            this.onSent = onSent;
        }
    }

    /** Reads until end of stream or close; transport and protocol errors are thrown. */
    void run() throws IOException {
        synchronized (lock) {
            // A close before run starts means nothing is read.
            if (closed.get()) return;
            // Recorded so that close can interrupt a blocked read.
            reader = Thread.currentThread();
        }
        try {
            AdbPacket.AoaReader packets = new AdbPacket.AoaReader(input);
            // A null packet means end of stream, which ends run normally.
            for (AdbPacket packet; (packet = packets.read()) != null; ) handle(packet);
        } catch (IOException error) {
            // A read error caused by close returns normally instead of being thrown.
            if (closed.get()) return;
            failure.compareAndSet(null, error);
            throw error;
        } finally {
            synchronized (lock) {
                reader = null;
                terminated = true;
                // Wakes awaitTermination.
                lock.notifyAll();
            }
            // close interrupts the reader to end a read that closing the stream did not end.
            if (closed.get()) Thread.interrupted();
        }
    }

    private void handle(AdbPacket packet) throws IOException {
        // CNXN is accepted at any point and resets chunkSize.
        if (packet.command == AdbPacket.CNXN) {
            connect(packet);
            return;
        }
        if (!connected) throw new IOException("Carbit ADB packet before CNXN");
        switch (packet.command) {
            case AdbPacket.OPEN -> open(packet);
            case AdbPacket.WRTE -> {
                Stream stream;
                synchronized (lock) { stream = streams.get(packet.arg1); }
                if (stream == null) throw new IOException("Carbit ADB WRTE for unknown stream");
                listener.data(stream, packet.payload);
                // The OKAY is sent only after the listener took the data, so the host's next WRTE
                // waits for it.
                write(new AdbPacket(AdbPacket.OKAY, stream.localId, stream.remoteId, null));
            }
            case AdbPacket.OKAY -> acknowledged(packet.arg1);
            case AdbPacket.CLSE -> {
                Stream stream;
                synchronized (lock) {
                    stream = streams.remove(packet.arg1);
                    // A CLSE for an unknown id, such as a stream already closed, is ignored.
                    if (stream == null) return;
                    stream.open = false;
                    // Queued and in-flight chunks are dropped, so their onSent callbacks never
                    // run.
                    stream.queue.clear();
                    stream.inFlight = null;
                }
                listener.closed(stream);
            }
            default -> throw new IOException("Unexpected Carbit ADB command");
        }
    }

    private void connect(AdbPacket packet) throws IOException {
        // arg1 is the host's maxdata; zero or negative would make chunkSize unusable.
        if (packet.arg1 <= 0) throw new IOException("Invalid Carbit ADB maxdata");
        // Splitting into at most three parts keeps a banner that contains ':' whole:
        // "host:abc:x:y" gives nonce "abc". Without a ':' the nonce is empty.
        String[] identity = new String(packet.payload, StandardCharsets.UTF_8)
                .replace("\0", "").split(":", 3);
        synchronized (lock) {
            chunkSize = Math.min(packet.arg1, AdbPacket.MAX_PAYLOAD);
            connected = true;
        }
        listener.peerIdentity(identity.length > 1 ? identity[1] : "");
        // The reply advertises the full MAX_PAYLOAD and the banner "device::".
        write(new AdbPacket(AdbPacket.CNXN, AdbPacket.VERSION, AdbPacket.MAX_PAYLOAD,
                "device::".getBytes(StandardCharsets.UTF_8)));
        listener.connected();
    }

    private void open(AdbPacket packet) throws IOException {
        String destination = new String(packet.payload, StandardCharsets.UTF_8).replace("\0", "");
        int port = switch (destination) {
            case "tcp:10920" -> 10920;
            case "tcp:10921" -> 10921;
            case "tcp:10922" -> 10922;
            default -> 0;
        };
        if (port == 0) {
            // Refusal is a CLSE carrying local id 0 and the host's id, and no stream is created.
            write(new AdbPacket(AdbPacket.CLSE, 0, packet.arg0, null));
            listener.diagnostic("Carbit ADB service refused: " + destination);
            return;
        }
        Stream stream;
        synchronized (lock) {
            stream = new Stream(nextLocalId++, packet.arg0, port);
            streams.put(stream.localId, stream);
        }
        // opened runs before the OKAY, so the listener is ready before the host treats the stream
        // as accepted.
        listener.opened(stream);
        write(new AdbPacket(AdbPacket.OKAY, stream.localId, stream.remoteId, null));
    }

    private void acknowledged(int localId) throws IOException {
        Runnable onSent;
        AdbPacket next;
        synchronized (lock) {
            Stream stream = streams.get(localId);
            // A late or stray OKAY, with nothing in flight, is ignored.
            if (stream == null || stream.inFlight == null) return;
            onSent = stream.inFlight.onSent;
            stream.inFlight = null;
            next = stream.nextLocked();
        }
        // The next chunk is written before onSent runs, so a slow callback does not stall the
        // stream.
        if (next != null) write(next);
        if (onSent != null) onSent.run();
    }

    private void write(AdbPacket packet) throws IOException {
        try {
            synchronized (writeLock) { packet.write(output); }
        } catch (IOException error) {
            // Write errors after close are thrown but not recorded.
            if (!closed.get()) failure.compareAndSet(null, error);
            throw error;
        }
    }

    /** Throws AckTimeout when a WRTE has waited too long for its OKAY. */
    void checkTimeout(long nowNanos) throws AckTimeout {
        synchronized (lock) {
            for (Stream stream : streams.values()) {
                // With sentAt at 0 and now at 10_000_000_001 ns, the wait exceeds 10 s and the
                // first such stream throws.
                if (stream.inFlight != null && nowNanos - stream.sentAt > ACK_TIMEOUT_NANOS) {
                    AckTimeout timeout = new AckTimeout();
                    failure.compareAndSet(null, timeout);
                    throw timeout;
                }
            }
        }
    }

    /** The first transport or protocol failure, or null. */
    IOException terminalIoFailure() {
        return failure.get();
    }

    /** Closes both streams and interrupts a blocked read, so run returns without waiting here. */
    void close() {
        // Only the first call acts, so repeated calls are harmless.
        if (!closed.compareAndSet(false, true)) return;
        synchronized (lock) {
            if (reader != null) reader.interrupt();
            else terminated = true;
            lock.notifyAll();
        }
        // Closing the input ends most blocked reads; the interrupt above covers the rest.
        closeQuietly(input);
        closeQuietly(output);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Already closing; the stream has nothing more to report.
        }
    }

    boolean isTerminated() {
        synchronized (lock) { return terminated; }
    }

    boolean awaitTermination(long millis) throws InterruptedException {
        // Negative millis count as 0, which returns the current state without waiting.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, millis));
        synchronized (lock) {
            // The loop re-checks the deadline, so early wakeups wait again for the time that is
            // left.
            for (long left; !terminated && (left = deadline - System.nanoTime()) > 0; ) {
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return terminated;
        }
    }
}
