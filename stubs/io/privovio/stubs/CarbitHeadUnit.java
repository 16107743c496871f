// A stand-in for a Carbit car head unit (the ADB host of a Carbit connection), not part of the app.
package io.privovio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The head unit's side of Carbit over ADB packets: CNXN with a nonce, OPEN of control (10921),
 * data (10920) and two PXC (10922) streams, PXC roles and identity, CONFIG with the returned
 * encryptedHUID, START, 0x72 data requests and touches. It acknowledges
 * every phone WRTE, answers the phone's heartbeats and records the video records (u32 length +
 * Annex B) arriving on 10920.
 */
public final class CarbitHeadUnit implements Closeable {
    public static final int CONTROL = 0;
    public static final int DATA = 1;
    public static final int PXC_ROLE = 2;
    public static final int PXC_NOTIFY = 3;
    private static final int[] PORTS = {10921, 10920, 10922, 10922};
    private static final int CNXN = 0x4e584e43;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int WRTE = 0x45545257;
    private static final int MAX_DATA = 4096;
    private static final long TIMEOUT_MS = 5000;

    /** One Carbit message from the phone on one of the four streams. */
    public static final class Message {
        public final int stream;
        public final int code;
        public final byte[] body;

        Message(int stream, int code, byte[] body) {
            this.stream = stream;
            this.code = code;
            this.body = body;
        }
    }

    private final DataInputStream in;
    private final OutputStream out;
    private final String nonce = UUID.randomUUID().toString();
    private final int[] remote = new int[4];
    private final byte[][] pending = {new byte[0], new byte[0], new byte[0], new byte[0]};
    private final List<Message> messages = new ArrayList<>();
    private final List<byte[]> video = new ArrayList<>();
    private boolean phoneConnected;
    private boolean ended;
    private String encryptedHuid = "";

    public CarbitHeadUnit(InputStream fromPhone, OutputStream toPhone) {
        in = new DataInputStream(fromPhone);
        out = toPhone;
    }

    /** Connects, opens the four streams and exchanges the PXC identity; returns encryptedHUID. */
    public String connect(String headUnitId) throws IOException {
        Thread reader = new Thread(this::read, "carbit-head-unit");
        reader.setDaemon(true);
        reader.start();
        packet(CNXN, 0x01000000, MAX_DATA, utf8("host:" + nonce + ":"));
        await(() -> phoneConnected ? true : null);
        for (int stream = 0; stream < PORTS.length; stream++) {
            int index = stream;
            packet(OPEN, stream + 1, 0, utf8("tcp:" + PORTS[stream] + "\0"));
            await(() -> remote[index] != 0 ? true : null);
        }
        pxc(PXC_ROLE, 0x10000, null);
        await(PXC_ROLE, 0x10001);
        pxc(PXC_NOTIFY, 0x20000, null);
        await(PXC_NOTIFY, 0x20001);
        JsonObject identity = new JsonObject();
        identity.addProperty("HUID", headUnitId);
        identity.addProperty("uuid", nonce);
        pxc(PXC_ROLE, 0x10010, utf8(identity.toString()));
        JsonObject reply = JsonParser.parseString(new String(
                await(PXC_ROLE, 0x10011).body, StandardCharsets.UTF_8)).getAsJsonObject();
        encryptedHuid = reply.get("encryptedHUID").getAsString();
        return encryptedHuid;
    }

    /** Sends CONFIG (H.264, bit rate left to the phone) and returns the answer. */
    public Message configure(int width, int height, int fps) throws IOException {
        byte[] huid = utf8(encryptedHuid);
        mirror(CONTROL, 0x10, ByteBuffer.allocate(32 + huid.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) width).putShort((short) height).putInt(fps).putInt(2)
                .putInt(0).putInt(0).putInt(0).putLong(0).put(huid).array());
        return await(CONTROL, 0x11, 0x7F03, 0x7F04);
    }

    /** START; the phone answers 0x71 once its encoder is ready. */
    public void start() throws IOException {
        mirror(CONTROL, 0x70, null);
    }

    public void requestData() throws IOException {
        mirror(DATA, 0x72, null);
    }

    /** Type 1 up, 2 down, 3 move. */
    public void touch(int type, int x, int y) throws IOException {
        mirror(CONTROL, 0x20, ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) type).putShort((short) x).putShort((short) y).array());
    }

    /** Waits for and takes the first message on the stream with one of the codes. */
    public Message await(int stream, int... codes) throws IOException {
        return await(() -> {
            for (Message message : messages) {
                if (message.stream == stream && Arrays.stream(codes).anyMatch(c -> c == message.code)) {
                    messages.remove(message);
                    return message;
                }
            }
            return null;
        });
    }

    /** The Annex B access units received so far, once there are at least count. */
    public List<byte[]> awaitVideo(int count) throws IOException {
        return await(() -> video.size() >= count ? new ArrayList<>(video) : null);
    }

    private synchronized <T> T await(Supplier<T> found) throws IOException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        T value;
        while ((value = found.get()) == null) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || ended) throw new IOException("Carbit head unit waited in vain");
            try {
                wait(left);
            } catch (InterruptedException interrupted) {
                throw new IOException(interrupted);
            }
        }
        return value;
    }

    /**
     * Unlike an ADB host, this reader checks neither a header's magic (the command's complement)
     * nor its payload byte sum, ignores the version and maximum payload that the phone's CNXN
     * announces, and acts only on CNXN, OKAY and WRTE, so an AUTH or CLSE from the phone goes
     * unanswered.
     */
    private void read() {
        try {
            byte[] header = new byte[24];
            for (;;) {
                in.readFully(header);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt();
                int arg0 = fields.getInt();
                int arg1 = fields.getInt();
                byte[] payload = new byte[fields.getInt()];
                in.readFully(payload);
                synchronized (this) {
                    if (command == CNXN) phoneConnected = true;
                    // The first OKAY on a stream accepts its OPEN; later ones acknowledge WRTEs.
                    if (command == OKAY && remote[arg1 - 1] == 0) remote[arg1 - 1] = arg0;
                    notifyAll();
                }
                if (command == WRTE) {
                    packet(OKAY, arg1, arg0, null);
                    received(arg1 - 1, payload);
                }
            }
        } catch (IOException | RuntimeException end) {
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }
    }

    /** Splits a stream's bytes into video records, mirror messages or PXC messages. */
    private void received(int stream, byte[] payload) throws IOException {
        byte[] all = Arrays.copyOf(pending[stream], pending[stream].length + payload.length);
        System.arraycopy(payload, 0, all, pending[stream].length, payload.length);
        ByteBuffer buffer = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = stream == DATA ? 4 : stream == CONTROL ? 8 : 16;
        while (buffer.remaining() >= headerSize) {
            int start = buffer.position();
            int code = 0;
            int length;
            if (stream == DATA) {
                length = buffer.getInt();
            } else if (stream == CONTROL) {
                code = buffer.getShort() & 0xFFFF;
                length = buffer.getShort();
                buffer.getInt();
            } else {
                code = buffer.getInt();
                length = buffer.getInt() - 16;
                buffer.getLong();
            }
            if (buffer.remaining() < length) {
                buffer.position(start);
                break;
            }
            byte[] body = new byte[length];
            buffer.get(body);
            if (code == 0x70000000) pxc(stream, 0x70000001, null);
            synchronized (this) {
                if (stream == DATA) video.add(body);
                else messages.add(new Message(stream, code, body));
                notifyAll();
            }
        }
        pending[stream] = Arrays.copyOfRange(all, buffer.position(), all.length);
    }

    private void mirror(int stream, int code, byte[] body) throws IOException {
        byte[] source = body == null ? new byte[0] : body;
        // This WRTE, like the one in pxc, goes out whole and without waiting for the phone's OKAY
        // to the stream's previous WRTE, whereas an ADB host splits writes to the peer's announced
        // maximum payload and keeps at most one unacknowledged WRTE per stream.
        packet(WRTE, stream + 1, remote[stream], ByteBuffer.allocate(8 + source.length)
                .order(ByteOrder.LITTLE_ENDIAN).putShort((short) code)
                .putShort((short) source.length).putInt(0).put(source).array());
    }

    private void pxc(int stream, int code, byte[] body) throws IOException {
        byte[] source = body == null ? new byte[0] : body;
        int total = 16 + source.length;
        packet(WRTE, stream + 1, remote[stream], ByteBuffer.allocate(total)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(code).putInt(total).putInt(code ^ total)
                .putInt(0).put(source).array());
    }

    private void packet(int command, int arg0, int arg1, byte[] payload) throws IOException {
        byte[] body = payload == null ? new byte[0] : payload;
        int sum = 0;
        for (byte value : body) sum += value & 0xFF;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(body.length).putInt(sum)
                .putInt(~command);
        synchronized (out) {
            out.write(header.array());
            out.write(body);
            out.flush();
        }
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        out.close();
        in.close();
    }
}
