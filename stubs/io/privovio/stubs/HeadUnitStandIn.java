// A stand-in for a car head unit speaking QDLink V1 (!BIN) or V2 (5A5A) over a two-way byte
// stream, written from the byte formats; not part of the app.
package io.privovio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Head-unit side of QDLink: answers the phone's !BIN CMD1 probe with VERSION (V1) or CAR_INFO
 * (V2), asks for mirroring once the phone has answered, sends what a test asks for, and records
 * what arrives, each after the answers it triggers are written: "CMD n" for V1 commands, "HU logicId items..." for V1 HU messages, "TYPE n" for
 * other V1 types, "CMD {para}" for V2 control messages; video frames and heartbeats are counted.
 */
public final class HeadUnitStandIn {
    public enum Version { V1, V2 }

    private final Version version;
    private final int width, height;
    private final List<String> records = new ArrayList<>();
    private volatile int videoFrames, keyFrames, heartbeats;
    private volatile byte[] lastVideo;
    private volatile boolean stopped;
    private DataInputStream in;
    private OutputStream out;
    private Thread reader;

    public HeadUnitStandIn(Version version, int width, int height) {
        this.version = version; this.width = width; this.height = height;
    }

    /** Reads the phone's bytes on its own thread until stop() or end of stream. */
    public void start(InputStream fromPhone, OutputStream toPhone) {
        in = new DataInputStream(fromPhone); out = toPhone;
        reader = new Thread(this::readLoop, "head-unit-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    public void stop() throws IOException, InterruptedException {
        stopped = true;
        reader.interrupt();
        try { in.close(); } finally { out.close(); }
        reader.join(2_000);
    }

    public void play() throws IOException {
        if (version == Version.V1) sendCommand(12, 1); else sendControl("VIDEO_CTRL", "{\"PlayStatus\":1}");
    }

    public void requestKeyFrame() throws IOException {
        if (version == Version.V1) sendCommand(17, 0); else sendControl("KEY_FRAME_REQ", "{}");
    }

    public void heartbeat() throws IOException {
        if (version == Version.V1) sendCommand(10, 1); else sendControl("HEARTBEAT", "{}");
    }

    /** action: 1 down, 2 up, 3 move. */
    public void touch(int action, int x, int y) throws IOException {
        if (version == Version.V1) {
            ByteBuffer f = v1Header(10, 0, 512);
            // V1 touch codes are 32768 down, 32769 move, 32770 up.
            f.putShort(64, (short) 1).putShort(66, (short) (action == 1 ? 32768 : action == 2 ? 32770 : 32769));
            f.putShort(68, (short) x).putShort(70, (short) y);
            write(f.array());
        } else {
            ByteBuffer body = ByteBuffer.allocate(15).putInt(1).put((byte) 1);
            body.put((byte) 0).put((byte) action).putFloat(x).putFloat(y);
            write(v2Frame(0, 2, body.array()));
        }
    }

    /** V1 BT_AUTO_CONNECTED status check for the given head-unit address. */
    public void queryBluetooth(String address) throws IOException {
        sendHuMessage("BT_AUTO_CONNECTED", "{\"D\":1,\"T\":\"(iiss)\",\"V\":[{\"D\":0,\"T\":\"i\",\"V\":0},"
                + "{\"D\":0,\"T\":\"i\",\"V\":0},{\"D\":0,\"T\":\"s\",\"V\":\"" + address + "\"},"
                + "{\"D\":0,\"T\":\"s\",\"V\":\"\"}]}");
    }

    /** V1 type 0 action 1 command with its value at 72. */
    public void sendCommand(int command, int value) throws IOException {
        ByteBuffer f = v1Header(0, 1, 512);
        f.putInt(68, command).putInt(72, value);
        if (command == 3) f.putInt(128, width).putInt(132, height);
        write(f.array());
    }

    /** V1 HU message: A6A6 envelope with hex lengths and a CRC-16/XMODEM, padded to 512. */
    public void sendHuMessage(String logicId, String... items) throws IOException {
        StringBuilder s = new StringBuilder("A6A600").append("00000000");
        s.append(hex("HEADUNIT".length(), 2)).append("HEADUNIT");
        s.append(hex(utf8(logicId).length, 2)).append(logicId).append(hex(items.length, 2));
        for (String item : items) s.append(hex(utf8(item).length, 8)).append(item);
        byte[] body = utf8(s.toString());
        int length = body.length + 4;
        System.arraycopy(utf8(hex(length, 8)), 0, body, 6, 8);
        ByteBuffer f = v1Header(3, 1, 512 + (length + 511) / 512 * 512);
        f.putInt(64, length).position(512);
        f.put(body).put(utf8(hex(crc16(body, body.length), 4)));
        write(f.array());
    }

    /** V2 JSON control message {"CMD": command, "PARA": para}. */
    public void sendControl(String command, String paraJson) throws IOException {
        write(v2Frame(1, 0, utf8("{\"CMD\":\"" + command + "\",\"PARA\":" + paraJson + "}")));
    }

    public int videoFrames() { return videoFrames; }
    /** Video frames that begin with an SPS: key frames, or V1's separate SPS/PPS ahead of one. */
    public int keyFrames() { return keyFrames; }
    public int heartbeats() { return heartbeats; }
    public byte[] lastVideo() { return lastVideo; }

    /** Waits until a record starting with prefix has arrived. */
    public boolean await(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (records) {
            while (records.stream().noneMatch(r -> r.startsWith(prefix))) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                records.wait(left);
            }
            return true;
        }
    }

    private void readLoop() {
        try {
            while (!stopped) {
                byte[] head = new byte[12];
                in.readFully(head, 0, 4);
                String magic = new String(head, 0, 4, StandardCharsets.US_ASCII);
                if (magic.equals("!BIN")) {
                    byte[] f = new byte[512];
                    System.arraycopy(head, 0, f, 0, 4);
                    in.readFully(f, 4, 508);
                    int length = ByteBuffer.wrap(f).getInt(8);
                    if (length > 512) {
                        byte[] full = new byte[length];
                        System.arraycopy(f, 0, full, 0, 512);
                        in.readFully(full, 512, length - 512);
                        f = full;
                    }
                    onV1(ByteBuffer.wrap(f));
                } else if (magic.equals("5A5A")) {
                    in.readFully(head, 4, 8);
                    byte[] body = new byte[ByteBuffer.wrap(head).getInt(8)];
                    in.readFully(body);
                    onV2(head[5], ByteBuffer.wrap(head).getShort(6), body);
                } else {
                    throw new IOException("unknown magic " + magic);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!stopped) record("ERROR " + e);
        }
    }

    private void onV1(ByteBuffer f) throws IOException {
        int type = f.getInt(4);
        if (type == 1) {
            video(slice(f.array(), 512, f.getInt(92)));
        } else if (type == 0) {
            int command = f.getInt(68);
            if (command == 10) heartbeats++;
            if (command == 1) {
                if (version == Version.V1) sendCommand(3, 0);
                else sendControl("CAR_INFO", "{\"CarWidth\":" + width + ",\"CarHeight\":" + height + "}");
            } else if (command == 3) {
                // VERSION is answered: ask for mirroring, landscape, capture and introduce the car.
                sendCommand(16, 1);
                sendCommand(5, 1);
                ByteBuffer request = v1Header(1, 0, 512);
                request.putInt(64, width).putInt(68, height).putInt(80, 3).putInt(180, 30);
                write(request.array());
                String s = "{\"D\":0,\"T\":\"s\",\"V\":\"%s\"}";
                sendHuMessage("HUINFO", "{\"D\":1,\"T\":\"(sssss)\",\"V\":[" + String.format(s, "stand-in") + ","
                        + String.format(s, "A01") + "," + String.format(s, "B02") + "," + String.format(s, "C03")
                        + "," + String.format(s, "{\\\"legal_app_watch\\\":0}") + "]}");
            }
            record("CMD " + command);
        } else if (type == 3 && f.getInt(12) == 512 && f.getInt(8) > 512) {
            record("HU " + huMessage(f.array(), f.getInt(64)));
        } else {
            record("TYPE " + type);
        }
    }

    private void onV2(int format, int type, byte[] body) throws IOException {
        if (format == 0 && type == 1) {
            video(slice(body, 24, body.length - 24));
            return;
        }
        if (format != 1) { record("BINARY " + type); return; }
        JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String command = message.get("CMD").getAsString();
        if (command.equals("HEARTBEAT")) heartbeats++;
        if (command.equals("PHONE_INFO")) {
            sendControl("VIDEO_SUP_REQ", "{\"VideoFormat\":3}");
            sendControl("VIDEO_ARGS", "{\"Width\":" + width + ",\"Height\":" + height
                    + ",\"EncodingType\":3,\"FrameRate\":30,\"BitRate\":4000000,\"FrameInterval\":2}");
        }
        record(command + " " + message.get("PARA"));
    }

    private void video(byte[] annexB) {
        lastVideo = annexB;
        if (annexB.length > 4 && annexB[3] == 1 && (annexB[4] & 0x1F) == 7) keyFrames++;
        videoFrames++;
    }

    /** Reads the A6A6 envelope at 512: logic id and items, checking the trailing CRC. */
    private static String huMessage(byte[] f, int length) {
        // One char per byte, so string indices are the envelope's byte offsets.
        String s = new String(f, 512, length, StandardCharsets.ISO_8859_1);
        if (Integer.parseInt(s.substring(length - 4), 16) != crc16(slice(f, 512, length - 4), length - 4)) return "BAD_CRC";
        int p = 14 + 2 + Integer.parseInt(s.substring(14, 16), 16);
        int n = Integer.parseInt(s.substring(p, p + 2), 16);
        StringBuilder out = new StringBuilder(s.substring(p + 2, p + 2 + n));
        p += 2 + n;
        int items = Integer.parseInt(s.substring(p, p + 2), 16);
        p += 2;
        for (int i = 0; i < items; i++) {
            n = Integer.parseInt(s.substring(p, p + 8), 16);
            out.append(' ').append(s, p + 8, p + 8 + n);
            p += 8 + n;
        }
        return out.toString();
    }

    /** !BIN header: 512 bytes, subheader offset 64 with empty subheaders. */
    private static ByteBuffer v1Header(int type, int action, int length) {
        ByteBuffer f = ByteBuffer.allocate(length);
        f.put(utf8("!BIN")).putInt(type).putInt(length).putInt(512).putInt(64).putInt(0).putInt(0).putInt(action);
        return f;
    }

    /** 5A5A header from the head unit (source 1): format, type, body length. */
    private static byte[] v2Frame(int format, int type, byte[] body) {
        return ByteBuffer.allocate(12 + body.length).put(utf8("5A5A")).put((byte) 1).put((byte) format)
                .putShort((short) type).putInt(body.length).put(body).array();
    }

    private void write(byte[] frame) throws IOException {
        synchronized (this) { out.write(frame); out.flush(); }
    }

    private void record(String entry) {
        synchronized (records) { records.add(entry); records.notifyAll(); }
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
        }
        return crc;
    }

    private static String hex(int value, int digits) {
        return String.format("%0" + digits + "x", value);
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] slice(byte[] b, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(b, offset, out, 0, length);
        return out;
    }
}
