package io.privovio.protocol;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Builders for the 5A5A head-unit protocol frames, plus the !BIN app-status probe that opens
 * both versions. Multi-byte values are big-endian.
 *
 * <p>Frame layout: a 12-byte header, then the body.
 * <pre>
 *  0..3   ASCII "5A5A"
 *  4      source: 1 head unit, 2 phone
 *  5      format: 0 binary, 1 JSON (UTF-8)
 *  6..7   message type, unsigned: JSON 0 control; binary 1 video, 2 touch
 *  8..11  body length, unsigned, header excluded
 * </pre>
 * A control body is {"CMD": name, "PARA": {...}}. The phone sends PHONE_INFO {Width, Height,
 * Manufacturer, Model, PlatformVersion, AppName}, UPDATE_NOTIFY {NeedUpgrade: 1},
 * VIDEO_SUP_RSP {VideoFormat, Supported: 0|1} and HEARTBEAT {}.
 * A video body is width, height, encoding, fps, bitrate and interval as 4-byte words, then the
 * Annex B access unit. A touch body is laid out as QdTouchEvent.decode reads it.
 */
public final class QdLinkV2Codec {
    static final int HEADER_BYTES = 12;

    private static final int SOURCE_PHONE = 2;
    private static final int FORMAT_BINARY = 0;
    private static final int FORMAT_JSON = 1;
    private static final int TYPE_CONTROL = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int VIDEO_HEADER_BYTES = 24;

    private QdLinkV2Codec() {
        // Static helpers only.
    }

    /** Phone description sent in PHONE_INFO; platformVersion is the SDK level as text. */
    public static final class PhoneIdentity {
        private final String manufacturer, model, appName;
        public final String platformVersion;

        public PhoneIdentity(String manufacturer, String model, String platformVersion,
                String appName) {
            this.manufacturer = Objects.requireNonNull(manufacturer);
            this.model = Objects.requireNonNull(model);
            this.platformVersion = Objects.requireNonNull(platformVersion);
            this.appName = Objects.requireNonNull(appName);
        }
    }

    /**
     * A V1 CMD1 request, because the head unit has not yet said which version it speaks; the
     * plain probe announces the legacy SDK 24, as the plain V1 VERSION reply does.
     */
    public static byte[] appStatusProbe() {
        return appStatusProbe(24);
    }

    /** The CMD1 probe with the app status 1 at offset 72 and the SDK at 76. */
    public static byte[] appStatusProbe(int androidSdk) {
        androidSdk(androidSdk);
        ByteBuffer out = QdLinkV1Codec.command(QdLinkV1Codec.CMD_APP_STATUS, 1);
        out.putInt(72, 1).putInt(76, androidSdk);
        return out.array();
    }

    public static byte[] heartbeat() {
        return control("HEARTBEAT", new JsonObject());
    }

    /** The first half of the answer to CAR_INFO. */
    public static byte[] phoneInfo(int width, int height, PhoneIdentity identity) {
        dimensions(width, height);
        Objects.requireNonNull(identity);
        JsonObject para = new JsonObject();
        para.addProperty("Width", width);
        para.addProperty("Height", height);
        para.addProperty("Manufacturer", identity.manufacturer);
        para.addProperty("Model", identity.model);
        para.addProperty("PlatformVersion", identity.platformVersion);
        para.addProperty("AppName", identity.appName);
        return control("PHONE_INFO", para);
    }

    /** The second half of the answer to CAR_INFO, carrying the value V1's NEEDUPGRADE sends. */
    public static byte[] updateNotification() {
        JsonObject para = new JsonObject();
        para.addProperty("NeedUpgrade", 1);
        return control("UPDATE_NOTIFY", para);
    }

    /** Answers VIDEO_SUP_REQ; only AVC, format 3, is supported. */
    public static byte[] videoSupport(int videoFormat) {
        if (videoFormat < 0 || videoFormat > 255) {
            throw new IllegalArgumentException("Video format must be 0..255");
        }
        JsonObject para = new JsonObject();
        para.addProperty("VideoFormat", videoFormat);
        para.addProperty("Supported", videoFormat == 3 ? 1 : 0);
        return control("VIDEO_SUP_RSP", para);
    }

    /** Stock framing: AVC, the given fps, and zero bitrate and interval. */
    public static byte[] videoFrame(byte[] annexB, int width, int height, int fps) {
        if (fps < 1 || fps > 120) throw new IllegalArgumentException("FPS must be 1..120");
        return videoFrame(annexB, width, height, 3, fps, 0, 0);
    }

    /** Carries the VIDEO_ARGS values as received, so zeros stay zero. */
    public static byte[] videoFrame(byte[] annexB, int width, int height, int encoding,
            int fps, int bitrate, int interval) {
        Objects.requireNonNull(annexB);
        dimensions(width, height);
        // The same bounds VIDEO_ARGS is read with.
        if (encoding != 0 && encoding != 3) throw new IllegalArgumentException("Encoding must be 0 or 3");
        if (fps < 0 || fps > 120) throw new IllegalArgumentException("FPS must be 0..120");
        if (bitrate < 0 || bitrate > 40_000_000) throw new IllegalArgumentException("Bitrate must be 0..40000000");
        if (interval < 0 || interval > 60) throw new IllegalArgumentException("Interval must be 0..60");
        annexB(annexB);
        ByteBuffer out = frame(FORMAT_BINARY, TYPE_VIDEO, VIDEO_HEADER_BYTES + annexB.length);
        out.putInt(width).putInt(height).putInt(encoding);
        out.putInt(fps).putInt(bitrate).putInt(interval);
        out.put(annexB);
        return out.array();
    }

    /** The display size limits every video path shares: 1..8192 on each side. */
    public static void dimensions(int width, int height) {
        if (width < 1 || width > 8192 || height < 1 || height > 8192) {
            throw new IllegalArgumentException("Dimensions must be 1..8192: " + width + "x" + height);
        }
    }

    /** The SDK range both versions announce: 1..1000. */
    static void androidSdk(int androidSdk) {
        if (androidSdk < 1 || androidSdk > 1_000) {
            throw new IllegalArgumentException("Android SDK must be 1..1000");
        }
    }

    /** A video frame both versions send: 4 bytes up to the V1 limit, starting with a start code. */
    static void annexB(byte[] annexB) {
        // At least 4 bytes are needed so the start-code check can read index 3.
        if (annexB.length < 4 || annexB.length > QdLinkV1Codec.MAX_VIDEO_BYTES) {
            throw new IllegalArgumentException("Invalid video frame size");
        }
        // Accepts both the 3-byte 00 00 01 and the 4-byte 00 00 00 01 start code.
        if (!(annexB[0] == 0 && annexB[1] == 0
                && (annexB[2] == 1 || (annexB[2] == 0 && annexB[3] == 1)))) {
            throw new IllegalArgumentException("Video must begin with an Annex B start code");
        }
    }

    private static byte[] control(String command, JsonObject para) {
        JsonObject message = new JsonObject();
        message.addProperty("CMD", command);
        message.add("PARA", para);
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        return frame(FORMAT_JSON, TYPE_CONTROL, body.length).put(body).array();
    }

    /** Returns the whole frame with the header written and the position at the body. */
    private static ByteBuffer frame(int format, int type, int bodyLength) {
        ByteBuffer out = ByteBuffer.allocate(HEADER_BYTES + bodyLength);
        out.put(new byte[] {'5', 'A', '5', 'A'});
        out.put((byte) SOURCE_PHONE).put((byte) format).putShort((short) type).putInt(bodyLength);
        return out;
    }
}
