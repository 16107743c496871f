// A stand-in for the phone's Android Auto app in its head-unit-server role (the phone side of the
// session that AaSession runs), written from the frame and message formats; not part of the app.
package io.privovio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 (port 5277 unless given; the system property qd.aa.port changes the
 * default of {@link #main}) and, for each connection: answers the version request, asks for the
 * services once authentication is reported, opens every service channel, asks for the sensors,
 * sets up and starts video and streams the access units of an Annex-B file (codec config as its own
 * unit, then frames, paced and within the head unit's unacknowledged-unit limit), asks for audio
 * focus and plays one system sound, asks for the microphone, and pings. What it receives is
 * recorded as lines ("touch action=0 index=0 pointers=0:100,200", "sensor type=10 value=0",
 * "ping-response ts=..", ...). stop() says bye-bye.
 */
public final class AndroidAutoStandIn {
    /** STREAM plays the whole session; the other two end or hold it before any video. */
    public enum Mode { STREAM, CLOSE_BEFORE_VIDEO, STALL_BEFORE_VIDEO }

    public static final int DEFAULT_PORT = 5277;
    private static final int VIDEO = 3, AUDIO_SINK = 2, SENSORS = 1, INPUT = 4, MIC = 5;
    private static final int FPS = 30, FRAGMENT = 16_384;

    private final ServerSocket server;
    private final byte[] annexB;
    private final Mode mode;
    private final long pingIntervalMs;
    private final List<String> records = new ArrayList<>();
    private final Map<Integer, Integer> kinds = new HashMap<>();
    private final List<Integer> declaredSensors = new ArrayList<>();
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    private final Object acks = new Object();
    private final Thread acceptor;
    private volatile Socket socket;
    private volatile boolean stopped;
    private DataOutputStream out;
    private int unacked, maxUnacked = 1;

    public AndroidAutoStandIn(int port, Path annexB, Mode mode, long pingIntervalMs) throws IOException {
        this.annexB = Files.readAllBytes(annexB);
        this.mode = mode;
        this.pingIntervalMs = pingIntervalMs;
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "aa-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Usage: AndroidAutoStandIn file.h264 [port] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("qd.aa.port", DEFAULT_PORT);
        AndroidAutoStandIn standIn = new AndroidAutoStandIn(port, Path.of(args[0]), Mode.STREAM, 1_000);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        while (true) {
            Thread.sleep(5_000);
            System.out.println(standIn.records());
        }
    }

    public int port() { return server.getLocalPort(); }

    public List<String> records() { synchronized (records) { return new ArrayList<>(records); } }

    /** Says bye-bye, waits up to a second for the answer, then closes everything. */
    public void stop() {
        if (stopped) return;
        try {
            if (socket != null && !socket.isClosed()) {
                send(0, 15, new Proto().num(1, 1).bytes());
                long until = System.currentTimeMillis() + 1_000;
                while (System.currentTimeMillis() < until && !records().contains("bye-bye-response")) Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            stopped = true;
            try { server.close(); } catch (IOException ignored) { }
            try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        }
    }

    private void record(String line) { synchronized (records) { records.add(line); } }

    private void acceptLoop() {
        while (!stopped) {
            try (Socket accepted = server.accept()) {
                socket = accepted;
                kinds.clear();
                pending.clear();
                synchronized (acks) { unacked = 0; }
                out = new DataOutputStream(accepted.getOutputStream());
                DataInputStream in = new DataInputStream(accepted.getInputStream());
                while (!stopped) readFrame(in);
            } catch (IOException e) {
                if (!stopped) record("closed " + e.getClass().getSimpleName());
            }
        }
    }

    private void readFrame(DataInputStream in) throws IOException {
        int channel = in.readUnsignedByte(), flags = in.readUnsignedByte(), size = in.readUnsignedShort();
        if ((flags & 3) == 1) in.readInt();
        byte[] payload = new byte[size];
        in.readFully(payload);
        if ((flags & 3) != 3) {
            // Fragments are joined per channel until the last one.
            ByteArrayOutputStream joined = pending.computeIfAbsent(channel, c -> new ByteArrayOutputStream());
            joined.write(payload);
            if ((flags & 3) != 2) return;
            payload = pending.remove(channel).toByteArray();
        }
        int type = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        byte[] body = java.util.Arrays.copyOfRange(payload, 2, payload.length);
        if (channel == 0) control(type, body); else service(channel, type, body);
    }

    private void control(int type, byte[] body) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(body);
        switch (type) {
            case 1 -> {
                int major = data.getShort() & 0xFFFF, minor = data.getShort() & 0xFFFF;
                record("version " + major + "." + minor);
                send(0, 2, ByteBuffer.allocate(6).putShort((short) major).putShort((short) minor)
                    .putShort((short) (major == 1 ? 0 : -1)).array());
            }
            case 4 -> {
                record("auth status=" + Proto.parse(body).num(1));
                send(0, 5, new Proto().text(4, "Stand-in").text(5, "Android Auto stand-in").bytes());
                startPings();
            }
            case 6 -> services(Proto.parse(body));
            case 12 -> record("ping-response ts=" + Proto.parse(body).num(1));
            case 16 -> record("bye-bye-response");
            case 19 -> record("audio-focus state=" + Proto.parse(body).num(1));
            default -> record("control type=" + type);
        }
    }

    private void services(Proto response) throws IOException {
        for (Proto service : response.all(1)) {
            int id = (int) service.num(1);
            Proto sink = service.one(3), sensors = service.one(2), input = service.one(4);
            // A media sink with video configurations is the screen; without them it plays audio.
            int kind = sink != null ? (sink.all(4).isEmpty() ? AUDIO_SINK : VIDEO)
                : sensors != null ? SENSORS : input != null ? INPUT : service.one(5) != null ? MIC : 0;
            kinds.put(id, kind);
            if (kind == VIDEO) {
                Proto video = sink.one(4);
                record("video channel=" + id + " resolution=" + video.num(1) + " density=" + video.num(5)
                    + " pixelAspectRatioE4=" + video.num(8));
            } else if (kind == INPUT) {
                Proto screen = input.one(2);
                record("touchscreen " + screen.num(1) + "x" + screen.num(2));
            } else if (kind == SENSORS) {
                declaredSensors.clear();
                for (Proto sensor : sensors.all(1)) declaredSensors.add((int) sensor.num(1));
                record("sensors " + declaredSensors);
            }
        }
        if (mode == Mode.CLOSE_BEFORE_VIDEO) {
            record("closing before video");
            socket.close();
            return;
        }
        for (int id : kinds.keySet()) send(id, 7, new Proto().num(1, 0).num(2, id).bytes());
    }

    private void service(int channel, int type, byte[] body) throws IOException {
        Integer kind = kinds.get(channel);
        if (kind == null) throw new IOException("Undeclared channel " + channel);
        if (type == 8) {
            record("open channel=" + channel + " status=" + Proto.parse(body).num(1));
            switch (kind) {
                case SENSORS -> {
                    for (int sensor : declaredSensors) send(channel, 0x8001, new Proto().num(1, sensor).num(2, 0).bytes());
                }
                case VIDEO -> send(channel, 0x8000, new Proto().num(1, 3).bytes());
                case AUDIO_SINK -> send(channel, 0x8000, new Proto().num(1, 1).bytes());
                case MIC -> send(channel, 0x8005, new Proto().num(1, 1).num(4, 4).bytes());
                default -> { }
            }
            return;
        }
        if (kind == MIC && type == 0) {
            // Microphone audio: each unit is acknowledged as it arrives.
            send(channel, 0x8004, new Proto().num(1, 0).num(2, 1).bytes());
            return;
        }
        Proto message = Proto.parse(body);
        switch (type) {
            case 0x8002 -> record((kind == SENSORS ? "sensor-response status=" : "type=0x8002 ") + message.num(1));
            case 0x8003 -> {
                if (kind == SENSORS) {
                    for (int sensor = 1; sensor <= 22; sensor++) {
                        for (Proto value : message.all(sensor)) record("sensor type=" + sensor + " value=" + value.num(1));
                    }
                } else mediaConfig(channel, kind, message);
            }
            case 0x8001 -> touch(message.one(3));
            case 0x8004 -> {
                record("ack channel=" + channel + " count=" + message.num(2));
                synchronized (acks) { unacked -= (int) message.num(2); acks.notifyAll(); }
            }
            case 0x8006 -> record("mic-response status=" + message.num(1) + " session=" + message.num(2));
            case 0x8008 -> record("video-focus focus=" + message.num(1));
            default -> record("channel=" + channel + " type=0x" + Integer.toHexString(type));
        }
    }

    private void mediaConfig(int channel, int kind, Proto config) throws IOException {
        record("config channel=" + channel + " status=" + config.num(1) + " maxUnacked=" + config.num(2));
        if (kind == VIDEO && mode == Mode.STALL_BEFORE_VIDEO) return;
        send(channel, 0x8001, new Proto().num(1, channel).num(2, 0).bytes());
        if (kind == VIDEO) {
            synchronized (acks) { maxUnacked = (int) Math.max(1, config.num(2)); }
            Thread streamer = new Thread(() -> stream(channel), "aa-stand-in-video");
            streamer.setDaemon(true);
            streamer.start();
        } else {
            send(0, 18, new Proto().num(1, 2).bytes());
            // 100 ms of a 440 Hz tone, 16 kHz mono 16-bit little-endian, after an 8-byte timestamp.
            ByteBuffer sound = ByteBuffer.allocate(8 + 3_200).putLong(System.nanoTime() / 1_000);
            sound.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 1_600; i++) sound.putShort((short) (8_000 * Math.sin(2 * Math.PI * 440 * i / 16_000.0)));
            send(channel, 0, sound.array());
        }
    }

    private void touch(Proto event) {
        StringBuilder pointers = new StringBuilder();
        for (Proto pointer : event.all(1)) {
            if (pointers.length() > 0) pointers.append(';');
            pointers.append(pointer.num(3)).append(':').append(pointer.num(1)).append(',').append(pointer.num(2));
        }
        record("touch action=" + event.num(3) + " index=" + event.num(2) + " pointers=" + pointers);
    }

    private void startPings() {
        Socket mine = socket;
        Thread pinger = new Thread(() -> {
            try {
                while (!stopped && !mine.isClosed()) {
                    send(0, 11, new Proto().num(1, System.nanoTime() / 1_000).bytes());
                    Thread.sleep(pingIntervalMs);
                }
            } catch (IOException | InterruptedException ignored) { }
        }, "aa-stand-in-ping");
        pinger.setDaemon(true);
        pinger.start();
    }

    /** Codec config (SPS, PPS) as one unit without a timestamp, then one unit per access unit. */
    private void stream(int channel) {
        try {
            List<byte[]> units = accessUnits();
            Socket mine = socket;
            long startedAt = System.nanoTime();
            for (int i = 0; i < units.size() && !stopped; i++) {
                synchronized (acks) {
                    long until = System.currentTimeMillis() + 5_000;
                    while (unacked >= maxUnacked && System.currentTimeMillis() < until) acks.wait(50);
                    // The next connection resets the count; this stream must not go on into it.
                    if (mine.isClosed()) return;
                    if (unacked >= maxUnacked) throw new IOException("no acknowledgement");
                    unacked++;
                }
                if (i == 0) send(channel, 1, units.get(0));
                else {
                    long ptsUs = (i - 1) * 1_000_000L / FPS;
                    long sleepMs = (startedAt / 1_000 + ptsUs) / 1_000 - System.nanoTime() / 1_000_000;
                    if (sleepMs > 0) Thread.sleep(sleepMs);
                    if (mine.isClosed()) return;
                    byte[] unit = units.get(i);
                    send(channel, 0, ByteBuffer.allocate(8 + unit.length).putLong(ptsUs).put(unit).array());
                }
            }
            record("video sent units=" + units.size());
        } catch (IOException | InterruptedException e) {
            if (!stopped) record("video stopped " + e.getMessage());
        }
    }

    /**
     * Splits the file at its start codes. The leading SPS and PPS form the config unit; a frame
     * ends where a NAL that is not a slice, or a slice starting at macroblock 0, follows a slice.
     */
    private List<byte[]> accessUnits() {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 <= annexB.length; i++) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                if (start >= 0) nals.add(java.util.Arrays.copyOfRange(annexB, start, i > 0 && annexB[i - 1] == 0 ? i - 1 : i));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < annexB.length) nals.add(java.util.Arrays.copyOfRange(annexB, start, annexB.length));
        List<byte[]> units = new ArrayList<>();
        ByteArrayOutputStream config = new ByteArrayOutputStream(), frame = new ByteArrayOutputStream();
        boolean frameHasSlice = false, inConfig = true;
        for (byte[] nal : nals) {
            int nalType = nal[0] & 0x1F;
            boolean slice = nalType >= 1 && nalType <= 5;
            if (inConfig && (nalType == 7 || nalType == 8)) { config.writeBytes(new byte[] {0, 0, 0, 1}); config.writeBytes(nal); continue; }
            inConfig = false;
            if (frameHasSlice && (!slice || (nal.length > 1 && (nal[1] & 0x80) != 0))) {
                units.add(frame.toByteArray());
                frame.reset();
                frameHasSlice = false;
            }
            frame.writeBytes(new byte[] {0, 0, 0, 1});
            frame.writeBytes(nal);
            frameHasSlice |= slice;
        }
        if (frame.size() > 0) units.add(frame.toByteArray());
        units.add(0, config.toByteArray());
        return units;
    }

    /**
     * One message as frames: unfragmented up to 16 KiB, else first (with the total), middle and
     * last fragments. Channel-open requests on service channels carry the control bit.
     */
    private void send(int channel, int type, byte[] body) throws IOException {
        byte[] message = ByteBuffer.allocate(2 + body.length).putShort((short) type).put(body).array();
        int control = channel != 0 && type == 7 ? 4 : 0;
        synchronized (this) {
            for (int offset = 0; offset < message.length; offset += FRAGMENT) {
                int length = Math.min(FRAGMENT, message.length - offset);
                boolean first = offset == 0, last = offset + length == message.length;
                int flags = control | (first ? 1 : 0) | (last ? 2 : 0);
                out.writeByte(channel);
                out.writeByte(flags);
                out.writeShort(length);
                if ((flags & 3) == 1) out.writeInt(message.length);
                out.write(message, offset, length);
            }
            out.flush();
        }
    }

    /** A protobuf message: writes varint and length-delimited fields, reads fields by number. */
    private static final class Proto {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final Map<Integer, List<Object>> fields = new HashMap<>();

        Proto num(int field, long value) { varint((long) field << 3); varint(value); return this; }

        Proto text(int field, String value) {
            byte[] data = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            varint(((long) field << 3) | 2);
            varint(data.length);
            out.writeBytes(data);
            return this;
        }

        byte[] bytes() { return out.toByteArray(); }

        private void varint(long value) {
            while ((value & ~0x7FL) != 0) { out.write((int) ((value & 0x7F) | 0x80)); value >>>= 7; }
            out.write((int) value);
        }

        static Proto parse(byte[] data) throws IOException {
            Proto proto = new Proto();
            ByteBuffer in = ByteBuffer.wrap(data);
            while (in.hasRemaining()) {
                long key = readVarint(in);
                // Only wire types 0 (varint) and 2 (length-delimited) are read; protobuf's fixed
                // 64-bit and 32-bit fields (wire types 1 and 5) make this parser throw instead.
                Object value = switch ((int) (key & 7)) {
                    case 0 -> readVarint(in);
                    case 2 -> { byte[] nested = new byte[(int) readVarint(in)]; in.get(nested); yield nested; }
                    default -> throw new IOException("wire type " + (key & 7));
                };
                proto.fields.computeIfAbsent((int) (key >>> 3), k -> new ArrayList<>()).add(value);
            }
            return proto;
        }

        private static long readVarint(ByteBuffer in) {
            long result = 0;
            for (int shift = 0; ; shift += 7) {
                byte b = in.get();
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
        }

        long num(int field) {
            List<Object> values = fields.get(field);
            // An absent field reads as -1 here, whereas an integer field that protobuf finds unset
            // reads as 0.
            return values == null ? -1 : (Long) values.get(values.size() - 1);
        }

        List<Proto> all(int field) {
            List<Proto> nested = new ArrayList<>();
            for (Object value : fields.getOrDefault(field, List.of())) {
                try { nested.add(parse((byte[]) value)); } catch (IOException | RuntimeException e) { throw new IllegalStateException(e); }
            }
            return nested;
        }

        Proto one(int field) { List<Proto> nested = all(field); return nested.isEmpty() ? null : nested.get(0); }
    }
}
