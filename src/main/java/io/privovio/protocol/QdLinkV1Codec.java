/*
 * Builds legacy !BIN frames as big-endian byte arrays with a 512-byte header. Every frame starts
 * from header(), which writes the magic, type, total length, header size, a fixed 64, control
 * flags, parcel info, action, and the bytes 32..63 at offsets 32..63; each builder then sets
 * further fields with absolute putInt calls. Command replies come in two kinds: those built from
 * scratch through command(), and those that copy the first 72 bytes of a validated request through
 * stockCommandResponse. HU-message and video frames append a payload after the header, padded to
 * the next multiple of 512.
 */
package io.privovio.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Builders for the legacy !BIN head-unit protocol frames.
 * Multi-byte values are big-endian.
 */
public final class QdLinkV1Codec {
    /**
     * Must remain a power of two, because paddedLength rounds by masking with it.
     */
    public static final int HEADER_BYTES = 512;
    public static final int MAX_VIDEO_BYTES = 4 * 1024 * 1024;

    /**
     * Type codes are written at header offset 4.
     */
    public static final int TYPE_CMD = 0;
    public static final int TYPE_SCREEN_CAPTURE = 1;
    public static final int TYPE_HU_MSG = 3;
    public static final int TYPE_IN_APP_CONTROL = 10;
    public static final int TYPE_SPEECH_STATUS = 12;

    /** V1 command identifiers, written at header offset 68. */
    public static final int CMD_APP_STATUS = 1;
    public static final int CMD_VERSION = 3;
    public static final int CMD_LAND_MODE = 5;
    public static final int CMD_HEARTBEAT = 10;
    public static final int CMD_PLAY_STATUS = 12;
    public static final int CMD_UPGRADE = 13;
    public static final int CMD_MIRROR_SUPPORT = 16;
    public static final int CMD_KEY_FRAME_REQ = 17;

    /**
     * Embedded in each HU message after its length, which is written as two hex digits.
     */
    private static final byte[] APP_ID =
            "QDRIVE_ASSISTANT".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HEX = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private QdLinkV1Codec() {
        // Static helpers only.
    }

    /** CMD3 reports the geometry through header fields 196..211. */
    public static byte[] versionResponse(int width, int height) {
        QdLinkV2Codec.dimensions(width, height);
        ByteBuffer out = command(CMD_VERSION, 1);
        // Writes a fixed 24 at offset 192, where the frame-based overload writes the validated SDK
        // level.
        out.putInt(192, 24);
        out.putInt(196, width).putInt(200, height);
        out.putInt(204, width).putInt(208, height);
        return out.array();
    }

    public static byte[] upgradeResponse() {
        ByteBuffer out = command(CMD_UPGRADE, 2);
        out.putInt(72, 5);
        return out.array();
    }

    public static byte[] mirrorSupport() {
        ByteBuffer out = command(CMD_MIRROR_SUPPORT, 1);
        out.putInt(72, 0).putInt(192, 1);
        return out.array();
    }

    /** Builds a CMD10 heartbeat request. */
    public static byte[] heartbeat() {
        ByteBuffer out = command(CMD_HEARTBEAT, 1);
        out.putInt(72, 1).putInt(192, 1);
        return out.array();
    }

    /** Validates an observed V1 controller heartbeat before echoing its first 76 bytes. */
    public static byte[] heartbeatResponse(QdLinkV1Frame frame) throws QdProtocolException {
        Objects.requireNonNull(frame);
        byte[] h = frame.bytes();
        // The request must be exactly one header long with a consistent size layout, must be a
        // CMD10 command with action 1, and must carry value 1 at offset 72.
        if (h.length != HEADER_BYTES || h[0] != '!'
                || h[1] != 'B' || h[2] != 'I' || h[3] != 'N'
                || frame.unsignedIntAt(8) != HEADER_BYTES
                || frame.headerSize() != HEADER_BYTES
                || frame.unsignedIntAt(16) != 64L
                || frame.unsignedIntAt(20) + frame.unsignedIntAt(24) > 448L
                || frame.dataType() != TYPE_CMD || frame.action() != 1
                || frame.command() != CMD_HEARTBEAT || frame.intAt(72) != 1) {
            throw new QdProtocolException(
                    "Expected a fixed-header V1 CMD10/action1/value1 request");
        }
        byte[] response = new byte[HEADER_BYTES];
        // Copying 76 bytes keeps the request's header fields, command id and value; the rest of
        // the reply is zero except offset 192.
        System.arraycopy(h, 0, response, 0, 76);
        ByteBuffer.wrap(response).putInt(192, 1);
        return response;
    }

    /** Builds the CMD3 response from the request's first 72 header bytes, the SDK and geometry. */
    public static byte[] versionResponse(QdLinkV1Frame frame, int width, int height,
            int androidSdk) throws QdProtocolException {
        QdLinkV2Codec.dimensions(width, height);
        QdLinkV2Codec.androidSdk(androidSdk);
        ByteBuffer out = stockCommandResponse(frame, CMD_VERSION);
        out.putInt(192, androidSdk);
        out.putInt(196, width).putInt(200, height);
        out.putInt(204, width).putInt(208, height);
        return out.array();
    }

    /** Echoes a CMD16 request, reporting mirror support. */
    public static byte[] mirrorSupport(QdLinkV1Frame frame) throws QdProtocolException {
        ByteBuffer out = stockCommandResponse(frame, CMD_MIRROR_SUPPORT);
        out.putInt(192, 1);
        return out.array();
    }

    /** Echoes a CMD5 request with its accepted value at offsets 72 and 192. */
    public static byte[] landMode(QdLinkV1Frame frame) throws QdProtocolException {
        ByteBuffer out = stockCommandResponse(frame, CMD_LAND_MODE);
        int accepted = frame.intAt(72);
        out.putInt(72, accepted).putInt(192, accepted).putInt(196, 2);
        return out.array();
    }

    private static ByteBuffer stockCommandResponse(QdLinkV1Frame frame, int command)
            throws QdProtocolException {
        Objects.requireNonNull(frame);
        byte[] h = frame.bytes();
        // Same header checks as heartbeatResponse, except that the value at offset 72 is not
        // checked, so each caller decides what to echo there.
        if (h.length != HEADER_BYTES || h[0] != '!'
                || h[1] != 'B' || h[2] != 'I' || h[3] != 'N'
                || frame.unsignedIntAt(8) != HEADER_BYTES
                || frame.headerSize() != HEADER_BYTES
                || frame.unsignedIntAt(16) != 64L
                || frame.unsignedIntAt(20) + frame.unsignedIntAt(24) > 448L
                || frame.dataType() != TYPE_CMD || frame.action() != 1
                || frame.command() != command) {
            throw new QdProtocolException("Expected a fixed-header V1 CMD"
                    + command + "/action1 request");
        }
        ByteBuffer out = ByteBuffer.allocate(HEADER_BYTES)
                .order(ByteOrder.BIG_ENDIAN);
        // Only the first 72 bytes are copied, through the command id; callers fill in value fields
        // starting at offset 72.
        out.put(h, 0, 72);
        return out;
    }

    /** Builds a CMD0 land-mode frame carrying the given value. */
    public static byte[] landMode(int value) {
        // Uses command id 0 and action 0 rather than CMD_LAND_MODE, with a fixed 1 at offset 72.
        ByteBuffer out = command(0, 0);
        out.putInt(72, 1).putInt(192, value).putInt(196, 2);
        return out.array();
    }

    /** Declares 16 kHz mono PCM. */
    public static byte[] speechResponse() {
        ByteBuffer out = header(HEADER_BYTES, TYPE_SPEECH_STATUS, 16, 16, 0);
        out.putInt(64, 1).putInt(68, 16_000).putInt(72, 1).putInt(76, 16);
        return out.array();
    }

    public static byte[] huMessage(String logicId, String... data) {
        byte[] logic = utf8Field(logicId, 255, "Logic ID");
        Objects.requireNonNull(data);
        if (data.length > 255) throw new IllegalArgumentException("Too many HU data items");
        byte[][] items = new byte[data.length][];
        // The fixed 24 bytes are the A6A6 magic (4), the two-digit zero field (2), the eight-digit
        // length (8), three two-digit counts (6) and the four-digit CRC (4); for example, logic
        // "ab" with one item "xyz" gives 16 + 24 + 2 + 8 + 3 = 53.
        int content = APP_ID.length + 24 + logic.length;
        for (int i = 0; i < items.length; i++) {
            items[i] = utf8Field(data[i], 65024, "HU data item");
            content += 8 + items[i].length;
            // The size limit is checked after each item, so an oversized message fails before the
            // rest are encoded.
            if (content > 65024) throw new IllegalArgumentException("HU message too large");
        }

        ByteBuffer protocol = ByteBuffer.allocate(content);
        protocol.put(new byte[] {'A', '6', 'A', '6'});
        putHex(protocol, 0, 2);
        putHex(protocol, content, 8);
        putHex(protocol, APP_ID.length, 2);
        protocol.put(APP_ID);
        putHex(protocol, logic.length, 2);
        protocol.put(logic);
        putHex(protocol, items.length, 2);
        for (byte[] item : items) {
            putHex(protocol, item.length, 8);
            protocol.put(item);
        }
        // The CRC covers everything before its own four hex digits, which fill the last four bytes
        // of the buffer.
        putHex(protocol, crc16(protocol.array(), 0, content - 4), 4);

        // The 53-byte example becomes a 1024-byte frame: 512 bytes of padded payload after the
        // 512-byte header, with the unpadded length stored at offset 64.
        ByteBuffer out = header(paddedLength(content) + HEADER_BYTES,
                TYPE_HU_MSG, 64, 0, 2);
        out.putInt(64, content);
        out.position(HEADER_BYTES);
        out.put(protocol.array());
        return out.array();
    }

    public static byte[] videoFrame(byte[] annexB, int width, int height, int fps) {
        Objects.requireNonNull(annexB);
        QdLinkV2Codec.dimensions(width, height);
        if (fps < 1 || fps > 120) throw new IllegalArgumentException("FPS must be 1..120");
        QdLinkV2Codec.annexB(annexB);
        // Dimension and Annex B checks are delegated to QdLinkV2Codec; the payload starts at
        // offset 512 and is zero-padded to a 512-byte boundary.
        ByteBuffer out = header(paddedLength(annexB.length) + HEADER_BYTES,
                TYPE_SCREEN_CAPTURE, 128, 128, 1);
        out.putInt(64, width).putInt(68, height);
        out.putInt(72, 4).putInt(76, 2).putInt(80, 3);
        out.putInt(88, 1).putInt(92, annexB.length);
        out.putInt(100, width).putInt(104, height);
        out.putInt(116, width).putInt(120, height);
        out.putInt(132, 3);
        out.putInt(136, 90);
        out.putInt(140, 1);
        out.putInt(148, width).putInt(152, height);
        // The frame rate is written at both offsets 180 and 192.
        out.putInt(180, fps).putInt(188, 1).putInt(192, fps).putInt(200, 1);
        out.putInt(204, 1);
        out.position(HEADER_BYTES);
        out.put(annexB);
        return out.array();
    }

    /**
     * Builds a frame on top of the screen request's header, clearing bytes 208..511
     * and refreshing the size, geometry and flag fields.
     */
    public static byte[] videoFrame(byte[] annexB, QdLinkV1ScreenRequest request) {
        Objects.requireNonNull(request);
        QdVideoConfig config = request.getConfig();
        // Builds a complete frame first, so the payload and padding are already in place when the
        // request's header overwrites bytes 0..511.
        byte[] frame = videoFrame(annexB, config.getWidth(), config.getHeight(), config.getFps());
        System.arraycopy(request.header(), 0, frame, 0, HEADER_BYTES);
        Arrays.fill(frame, 208, HEADER_BYTES, (byte) 0);
        ByteBuffer out = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        out.putInt(8, frame.length); // Full frame length, header included.
        out.putInt(92, annexB.length); // Encoded payload size.
        out.putInt(100, config.getWidth()).putInt(104, config.getHeight());
        out.putInt(116, config.getWidth()).putInt(120, config.getHeight());
        out.putInt(132, 3);
        out.putInt(136, 90);
        out.putInt(140, 1);
        out.putInt(148, config.getWidth()).putInt(152, config.getHeight());
        out.putInt(204, 1);
        return frame;
    }

    static ByteBuffer command(int command, int action) {
        ByteBuffer out = header(HEADER_BYTES, TYPE_CMD, 128, 128, action);
        out.putInt(68, command);
        return out;
    }

    private static ByteBuffer header(int length, int type, int controlFlags,
            int parcelInfo, int action) {
        ByteBuffer out = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        out.put(new byte[] {'!', 'B', 'I', 'N'});
        out.putInt(type).putInt(length).putInt(HEADER_BYTES);
        out.putInt(64).putInt(controlFlags).putInt(parcelInfo).putInt(action);
        for (int i = 0; i < 32; i++) out.put((byte) (i + 32));
        return out;
    }

    /**
     * Returns the UTF-8 bytes of value after checking them against maxBytes, and throws
     * IllegalArgumentException if they exceed it.
     */
    private static byte[] utf8Field(String value, int maxBytes, String name) {
        Objects.requireNonNull(value);
        // Cheap pre-check: UTF-8 never produces fewer bytes than there are UTF-16 code units, so
        // this rejects nothing that the byte check would accept.
        if (value.length() > maxBytes) throw new IllegalArgumentException(name + " too long");
        byte[] field = value.getBytes(StandardCharsets.UTF_8);
        if (field.length > maxBytes) throw new IllegalArgumentException(name + " too long");
        return field;
    }

    private static void putHex(ByteBuffer out, int value, int digits) {
        // Writes the low digits nibbles, most significant first, in lowercase ASCII; for example,
        // 53 with 8 digits becomes "00000035", and higher bits are dropped.
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            out.put(HEX[(value >>> shift) & 0x0f]);
        }
    }

    /** CRC-16/XMODEM. */
    static int crc16(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                boolean high = (crc & 0x8000) != 0;
                // The mask keeps the shifted register at 16 bits before the polynomial is applied.
                crc = (crc << 1) & 0xffff;
                if (high) crc ^= 0x1021;
            }
        }
        return crc;
    }

    private static int paddedLength(int payloadLength) {
        // Rounds up to a multiple of 512; for example, 1000 becomes 1024, 512 stays 512, and 0
        // stays 0.
        return (payloadLength + HEADER_BYTES - 1) & ~(HEADER_BYTES - 1);
    }
}
