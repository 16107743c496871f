/*
 * Drives one QDLink v2 connection from the phone side. start sends a status probe, and receive
 * feeds raw bytes through the parser, which hands each complete frame to onFrame for checking and
 * dispatch. The Listener both sends every reply and hears every event. The head unit must send
 * CAR_INFO first; it fixes the display size, triggers the phone-info reply and installs a stock
 * encoder configuration. VIDEO_ARGS is only held until a PLAY turns it into the active
 * configuration used by videoFrame. Automatic mode also accepts a few control messages before
 * CAR_INFO, tolerates zero geometry and unknown play states, and ignores PLAY after a non-AVC
 * capability request.
 */
package io.privovio.protocol;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

/** QDLink v2 session state and incoming frame handling. */
public final class QdLinkV2Session {
    /**
     * send is the outbound path for every reply the session writes; each handler may throw
     * IOException, which then propagates out of receive or start.
     */
    public interface Listener {
        void send(byte[] bytes) throws IOException;
        /**
         * A transport that keeps this default makes every sendDelayed call fail with an
         * IOException.
         */
        default void sendDelayed(byte[] bytes, long delayMs) throws IOException {
            throw new IOException("Delayed QDLink writes are not supported by this transport");
        }
        default void onCarInfo(int width, int height) throws IOException {}
        default void onVideoState(boolean playing) throws IOException {}
        default void onKeyFrameRequest() throws IOException {}
        default void onTouch(QdTouchEvent touch) throws IOException {}
        /**
         * The default answers not connected without consulting any device state.
         */
        default void onBluetoothQuery(QdBluetoothQuery query, BluetoothReply reply) throws IOException { reply.reply(false); }
        /**
         * The default reports UNAVAILABLE, meaning no comparison was made.
         */
        default void onCarBluetoothQuery(QdCarBluetoothQuery query, CarBluetoothReply reply) throws IOException { reply.reply(BluetoothComparison.UNAVAILABLE); }
        default void onUnknownCommand(String command) throws IOException {}
        /** Negotiation progress note; not a failure. */
        default void onProtocolDiagnostic(String message) {}
        /** Delivered when a new active encoder configuration takes effect. */
        default void onVideoConfig(QdVideoConfig config) throws IOException {}
    }

    /**
     * Pairs the encoder configuration with the VIDEO_ARGS it came from, so one volatile write
     * swaps both and readers never see one without the other. args is null for the stock
     * configuration installed at CAR_INFO.
     */
    private static final class ActiveVideo {
        final QdVideoConfig config;
        final QdLinkV2VideoArgs args;

        ActiveVideo(QdVideoConfig config, QdLinkV2VideoArgs args) {
            this.config = config;
            this.args = args;
        }
    }

    public enum BluetoothComparison {
        MATCHED, EMPTY, OTHER_DEVICE, UNAVAILABLE
    }

    @FunctionalInterface public interface BluetoothReply { void reply(boolean connected) throws IOException; }
    @FunctionalInterface public interface CarBluetoothReply { void reply(BluetoothComparison comparison) throws IOException; }

    private final Listener listener;
    private final QdLinkV2Codec.PhoneIdentity identity;
    /**
     * Only the package-private constructor can set this; both public constructors use manual mode.
     */
    private final boolean automatic;
    private final QdLinkV2Parser parser = new QdLinkV2Parser();
    private boolean started;
    /**
     * These volatile fields are read by the getters, videoFrame and diagnosticState, which may run
     * on a thread other than the one calling receive.
     */
    private volatile boolean carInfoReceived;
    private volatile boolean playing;
    private int carWidth;
    private int carHeight;
    /**
     * Holds the latest VIDEO_ARGS until a PLAY applies it. It is not cleared afterwards, so every
     * later PLAY rebuilds a configuration from the same values.
     */
    private QdLinkV2VideoArgs pendingVideoArgs;
    private volatile ActiveVideo activeVideo;
    /** Human-readable negotiation stage for diagnostics. */
    private volatile String negotiationStage = "WAITING_CAR_INFO";
    /**
     * Records whether the display size came straight from CAR_INFO or from the both-zero fallback;
     * it is only reported in diagnosticState.
     */
    private String geometryOrigin = "unknown";
    /**
     * Counts control messages accepted before CAR_INFO in automatic mode; the 33rd such message
     * fails the session.
     */
    private int preCarInfoMessages;
    /**
     * An automatic-mode VIDEO_SUP_REQ for any format other than 3 sets this, and a later request
     * for 3 clears it; while it is set, PLAY is ignored.
     */
    private boolean videoSupportRejected;

    public QdLinkV2Session(Listener listener) {
        this(listener, new QdLinkV2Codec.PhoneIdentity("Google", "Pixel 10", "37", "QD Drive"));
    }

    public QdLinkV2Session(Listener listener, QdLinkV2Codec.PhoneIdentity identity) {
        this(listener, identity, false);
    }

    /** Package-private constructor that selects automatic negotiation mode. */
    QdLinkV2Session(Listener listener, QdLinkV2Codec.PhoneIdentity identity, boolean automatic) {
        this.listener = Objects.requireNonNull(listener);
        this.identity = Objects.requireNonNull(identity);
        this.automatic = automatic;
    }

    /** Sends the SDK-specific probe in automatic mode, otherwise the generic probe. */
    public void start() throws IOException {
        // started is set before the probe is written, so a send that throws still leaves the
        // session started, and a second call to start then fails.
        startAfterProbe();
        // Automatic mode derives the probe from the identity's platform version string.
        listener.send(automatic
                ? QdLinkV2Codec.appStatusProbe(QdAndroidSdk.parseOrLegacyDefault(identity.platformVersion))
                : QdLinkV2Codec.appStatusProbe());
    }

    /**
     * For implementations that write this exact probe themselves, synchronously
     * mark the session started before returning to the I/O loop.
     */
    void startAfterProbe() {
        if (started) throw new IllegalStateException("Session already started");
        started = true;
    }

    public void receive(byte[] chunk, int offset, int length) throws IOException {
        if (!started) throw new IllegalStateException("Call start() before receiving");
        // onFrame handles each frame the parser completes synchronously, so any exception it
        // throws leaves this call.
        parser.receive(chunk, offset, length, this::onFrame);
    }

    /** Signals end of input to the parser. */
    public void endOfInput() throws QdProtocolException { parser.endOfInput(); }

    public boolean isNegotiated() { return carInfoReceived; }
    public boolean isPlaying() { return playing; }

    /** Returns the current encoder configuration snapshot, or null before CAR_INFO. */
    public QdVideoConfig getVideoConfig() {
        // Reading the volatile once gives one consistent snapshot, even if a PLAY replaces it
        // concurrently.
        final ActiveVideo c = activeVideo;
        return c == null ? null : c.config;
    }

    /** Wraps encoded bytes for the given configuration; rejects a stale configuration. */
    public byte[] videoFrame(byte[] annexB, QdVideoConfig config) throws QdProtocolException {
        final ActiveVideo c = activeVideo;
        // The check compares by equals. An encoder built before a PLAY that changed the size, fps,
        // bitrate or interval is rejected, while an equal configuration rebuilt from new args
        // still passes.
        if (c == null || !c.config.equals(config)) throw new QdStaleVideoConfigException();
        final QdLinkV2VideoArgs a = c.args;
        // With the stock pair, the header carries the configuration's fps. With VIDEO_ARGS it
        // carries the raw wire values, so a zero fps, bitrate or interval is sent as zero even
        // though the encoder uses defaults.
        return a == null ? QdLinkV2Codec.videoFrame(annexB, config.getWidth(), config.getHeight(), config.getFps())
                : QdLinkV2Codec.videoFrame(annexB, config.getWidth(), config.getHeight(),
                a.encoding, a.fps, a.bitrate, a.interval);
    }

    public String diagnosticState() {
        final ActiveVideo c = activeVideo;
        // Names where the active rates came from: none before CAR_INFO, the stock 30 fps,
        // 6,000,000 bit/s and interval 1, or VIDEO_ARGS whose zero fields were replaced by
        // defaults.
        final String ratesOrigin = c == null ? "none"
                : c.args == null ? "COMPATIBILITY_NO_VIDEO_ARGS_30_6000000_1"
                : "VIDEO_ARGS_WITH_ZERO_STOCK_DEFAULTS";
        final QdLinkV2VideoArgs pending = pendingVideoArgs;
        return "CAR_INFO=" + carInfoReceived + "; playing=" + playing + "; stage=" + negotiationStage
                + "; geometryOrigin=" + geometryOrigin + "; activeRatesOrigin=" + ratesOrigin + "; pending="
                + (pending != null ? pending.diagnosticSummary() : "none") + "; videoSupportRejected="
                + videoSupportRejected + "; parser: " + parser.diagnosticState();
    }

    private void onFrame(QdLinkV2Frame frame) throws IOException {
        // Source 1 is the head unit; format 0 is binary, format 1 is JSON.
        if (frame.source() != 1) throw new QdProtocolException("Unexpected source; expected head unit");
        // Both modes reject binary frames before CAR_INFO; JSON frames go on to the command checks
        // below.
        if (!carInfoReceived && frame.format() != 1) throw new QdProtocolException("Expected CAR_INFO before binary commands");
        if (frame.format() == 0) {
            // Type 2, a touch, is the only binary type decoded; other types are reported as
            // unknown rather than failing the session.
            if (frame.messageType() == 2) {
                listener.onTouch(QdTouchEvent.decode(frame));
            } else listener.onUnknownCommand("BINARY_TYPE_" + frame.messageType());
            return;
        }
        if (frame.format() != 1) throw new QdProtocolException("Unsupported incoming payload format: " + frame.format());
        // In automatic mode only JSON message type 0 carries control commands. Other types are
        // passed on as unknown after CAR_INFO and fail before it.
        if (automatic && frame.messageType() != 0) {
            if (!carInfoReceived) throw new QdProtocolException("Expected control CAR_INFO before non-control JSON");
            listener.onUnknownCommand("JSON_TYPE_" + frame.messageType());
            return;
        }
        Map<String, Object> message = BoundedJson.parse(frame.json());
        Object cmd = message.get("CMD");
        // The pattern binding requires CMD to be a string. A missing key, a number, or a name
        // longer than 255 characters fails the session.
        if (!(cmd instanceof String command) || command.length() > 255) throw new QdProtocolException("Missing or invalid CMD");
        if (!carInfoReceived && !command.equals("CAR_INFO")) {
            // Manual mode accepts nothing but CAR_INFO first. Automatic mode also lets HEARTBEAT,
            // VIDEO_ARGS and VIDEO_SUP_REQ through, and each one counts toward the limit.
            if (!automatic || (!command.equals("HEARTBEAT") && !command.equals("VIDEO_ARGS")
                    && !command.equals("VIDEO_SUP_REQ"))) throw new QdProtocolException("Expected CAR_INFO, received " + command);
            if (++preCarInfoMessages > 32) throw new QdProtocolException("Too many QDLink control messages before CAR_INFO");
            listener.onProtocolDiagnostic("AUTO V2 pre-CAR_INFO control #" + preCarInfoMessages + ": " + command);
        }
        switch (command) {
            case "HEARTBEAT" -> {
                // Heartbeats need no reply.
            }
            case "CAR_INFO" -> {
                Map<String, Object> p = parameters(message);
                // Manual mode requires 1 to 8192 for each side; automatic mode also accepts 0, so
                // the both-zero case can reach the fallback.
                int w = number(p, "CarWidth", automatic ? 0 : 1, 8192);
                int h = number(p, "CarHeight", automatic ? 0 : 1, 8192);
                boolean both = w == 0 && h == 0;
                // For example, automatic 0x0 becomes 800x480, while 0x480 or 800x0 fails. In
                // manual mode a zero has already failed inside number.
                if (automatic && both) { w = 800; h = 480; }
                else if (w == 0 || h == 0) throw new QdProtocolException(
                        "Invalid CAR_INFO: only both-zero geometry has a stock fallback");
                // A repeat CAR_INFO with the same size is accepted and resends both replies. A
                // different size is fatal because the active encoder configuration was built for
                // the old one.
                if (carInfoReceived && (w != carWidth || h != carHeight)) throw new QdProtocolException("Display size changed; reconnect to reconfigure encoder");
                carWidth = w;
                carHeight = h;
                geometryOrigin = both ? "CAR_INFO_BOTH_ZERO_STOCK_800x480" : "CAR_INFO";
                listener.onCarInfo(carWidth, carHeight);
                listener.send(QdLinkV2Codec.phoneInfo(carWidth, carHeight, identity));
                listener.send(QdLinkV2Codec.updateNotification());
                // This is set only after both replies are sent, so if a send throws, the session
                // stays un-negotiated.
                carInfoReceived = true;
                // A stage already set by a PLAY or a stop is not overwritten by a repeated
                // CAR_INFO.
                if (!playing) negotiationStage = !videoSupportRejected ? "WAITING_PLAY"
                        : "VIDEO_UNSUPPORTED";
                // Only the first CAR_INFO installs the stock configuration; a later one keeps
                // whatever a PLAY activated.
                if (activeVideo == null) {
                    // Without VIDEO_ARGS, expose a stock encoder configuration
                    // but never start playing implicitly.
                    final QdVideoConfig stock = new QdVideoConfig(carWidth, carHeight, 30, 6_000_000, 1);
                    activeVideo = new ActiveVideo(stock, null);
                    listener.onVideoConfig(stock);
                }
                if (automatic) listener.onProtocolDiagnostic("AUTO V2 parameters: geometryOrigin="
                        + geometryOrigin + "; stage=" + negotiationStage
                        + "; requires explicit PLAY=1");
            }
            case "VIDEO_SUP_REQ" -> {
                int requested = number(parameters(message), "VideoFormat", 0, 255);
                // Both modes build the reply from the requested format; only automatic mode
                // records whether that format is supported.
                listener.send(QdLinkV2Codec.videoSupport(requested));
                if (automatic) {
                    // Only AVC (VideoFormat 3) counts as supported.
                    videoSupportRejected = requested != 3;
                    // Before CAR_INFO the stage is left alone, and CAR_INFO later derives it from
                    // videoSupportRejected.
                    if (carInfoReceived && !playing) negotiationStage = videoSupportRejected
                            ? "VIDEO_UNSUPPORTED" : "WAITING_PLAY";
                    listener.onProtocolDiagnostic("AUTO V2 video capability: requested=" + requested
                            + "; supported=" + !videoSupportRejected + "; PLAY remains explicit");
                }
            }
            case "VIDEO_ARGS" -> {
                // A newer VIDEO_ARGS replaces any pending one. Parse errors, such as an
                // unsupported EncodingType, fail the session.
                pendingVideoArgs = new QdLinkV2VideoArgs(parameters(message));
                listener.onProtocolDiagnostic(pendingVideoArgs.diagnosticSummary() + "; pending until PLAY");
            }
            case "VIDEO_CTRL" -> {
                int status = number(parameters(message), "PlayStatus", 0, 255);
                // Automatic mode ignores unknown play states.
                if (automatic && status > 1) {
                    listener.onProtocolDiagnostic("AUTO V2 VIDEO_CTRL ignored unknown PlayStatus=" + status);
                    break;
                }
                final boolean play = status != 0;
                // A PLAY after an unsupported format request is ignored in automatic mode.
                if (automatic && play && videoSupportRejected) {
                    listener.onProtocolDiagnostic("AUTO V2 PLAY ignored after unsupported VIDEO_SUP_REQ;"
                            + " awaiting AVC request and a new PLAY");
                    break;
                }
                // VIDEO_CTRL cannot arrive before CAR_INFO, so carWidth, carHeight and activeVideo
                // are already set here.
                if (play && pendingVideoArgs != null) {
                    QdVideoConfig next = pendingVideoArgs.encoderConfig(carWidth, carHeight);
                    final ActiveVideo oldVideo = activeVideo;
                    activeVideo = new ActiveVideo(next, pendingVideoArgs);
                    listener.onProtocolDiagnostic("V2 PLAY: " + pendingVideoArgs.diagnosticSummary()
                            + "; encoder=" + next.diagnosticSummary());
                    // The active pair is always replaced, but onVideoConfig fires only for a
                    // configuration that differs by equals, so repeating the same PLAY does not
                    // fire it again.
                    if (!next.equals(oldVideo.config)) listener.onVideoConfig(next);
                }
                // A stop, or a PLAY with no pending args, only flips the flag. onVideoState fires
                // on every accepted VIDEO_CTRL, even when the state is unchanged.
                playing = play;
                negotiationStage = playing ? "PLAY_REQUESTED" : "STOPPED";
                listener.onVideoState(playing);
            }
            case "KEY_FRAME_REQ" -> listener.onKeyFrameRequest();
            default -> listener.onUnknownCommand(command);
        }
    }

    private static Map<String, Object> parameters(Map<String, Object> m) throws QdProtocolException {
        // PARA must be a JSON object; its values are checked later by number, not here.
        Object p = m.get("PARA");
        if (!(p instanceof Map)) throw new QdProtocolException("Missing PARA object");
        @SuppressWarnings("unchecked") Map<String, Object> out = (Map<String, Object>) p;
        return out;
    }

    /** Reads an integer parameter that must lie within [min, max]. */
    static int number(Map<String, Object> p, String key, int min, int max) throws QdProtocolException {
        Object v = p.get(key);
        // JSON numbers arrive as BigDecimal, so a string such as "800" or a missing key gives the
        // Missing numeric error.
        if (!(v instanceof BigDecimal b)) throw new QdProtocolException("Missing numeric " + key);
        try {
            // intValueExact rejects fractions and values outside int, and the range check reuses
            // the same catch. So 1.5, 1e12 and 9000 against a max of 8192 all give the same
            // Invalid message.
            int i = b.intValueExact();
            if (i < min || i > max) throw new ArithmeticException();
            return i;
        } catch (ArithmeticException e) {
            throw new QdProtocolException("Invalid " + key);
        }
    }
}
