/*
 * Turns raw V1 byte payloads from one channel into protocol replies and listener events. receive
 * feeds a parser that calls onFrame once per complete frame. onFrame requires a VERSION command
 * before anything else: VERSION fixes the display size, sends the version and upgrade replies, and
 * publishes a fallback screen request. Later screen-capture frames only stage a pending request,
 * which becomes active when PLAY value 1 arrives. Bluetooth and car-address queries are answered
 * through listener callbacks; the car-address state is guarded by a lock and closed when input
 * fails or ends.
 */
package io.privovio.protocol;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Protocol-level QDLink CV2 V1 state machine.
 *
 * <p>The caller supplies byte arrays already received on the selected channel.
 * This class performs no socket I/O.
 */
public final class QdLinkV1Session {
    /**
     * Compatibility mode selected by startup validation. Standard mode uses
     * the plain VERSION and readiness replies; the other modes use the
     * stock Android-control replies.
     */
    public enum Compatibility {
        STANDARD,
        /**
         * Both named vehicle modes and AUTOMATIC use the stock Android-control replies, but only
         * the first named mode and AUTOMATIC also use the stock ready sequence and address-query
         * handling in usesStockReadyAndQueries.
         */
        CHERY_TIGGO_7_PRO_2021,
        GEELY_ATLAS_2018,
        /**
         * Startup mode used before a specific announcement is known; it uses
         * the stock replies and queues HUINFO initialization once.
         */
        AUTOMATIC;

        /**
         * True for every constant except STANDARD; it selects the frame-bound version reply and
         * whether heartbeat value 1 gets an answer.
         */
        boolean usesStockAndroidControl() {
            return this == CHERY_TIGGO_7_PRO_2021 || this == GEELY_ATLAS_2018
                    || this == AUTOMATIC;
        }
    }

    private final QdLinkV2Session.Listener listener;
    private final Compatibility compatibility;
    private final int androidSdk;
    private final QdLinkV1Parser parser = new QdLinkV1Parser();

    /**
     * Request whose config is currently announced to the listener. It is replaced only by publish,
     * and videoFrame and getVideoConfig read it once into a local snapshot.
     */
    private volatile QdLinkV1ScreenRequest screenRequest;
    /**
     * Latest staged request. It becomes active only at PLAY=1, or at VERSION when nothing is
     * active yet, and a rate-update frame is applied on top of it.
     */
    private volatile QdLinkV1ScreenRequest pendingRequest;
    private volatile boolean negotiated;
    private volatile boolean playing;
    /**
     * Counts tolerated messages before VERSION; the 33rd such message is no longer ignored and
     * ends in a protocol error.
     */
    private int preVersionMessages;
    /**
     * One-shot flags so AUTOMATIC queues HUINFO initialization only once and stock-ready modes
     * queue the readiness pair only once per session.
     */
    private boolean huInitializationScheduled;
    private boolean readyMessagesScheduled;
    private long receivedFrames;
    /**
     * Display size fixed by the first VERSION, and 0 until then; later VERSION frames must repeat
     * it, and screen-capture parsing uses it.
     */
    private int width;
    private int height;
    private volatile String negotiationStage = "WAITING_VERSION";
    private String geometryOrigin = "unknown";
    /**
     * Guards pendingCarBluetooth and carBluetoothQueriesClosed, and the AUTOMATIC Bluetooth reply,
     * because answers come back through listener callbacks rather than from onFrame.
     */
    private final Object carBluetoothLock = new Object();
    private CarBluetoothRequest pendingCarBluetooth;
    private boolean carBluetoothQueriesClosed;

    /**
     * Uses STANDARD mode and the SDK string "24".
     */
    public QdLinkV1Session(QdLinkV2Session.Listener listener) {
        this(listener, Compatibility.STANDARD);
    }

    public QdLinkV1Session(QdLinkV2Session.Listener listener, Compatibility compatibility) {
        this(listener, compatibility, "24");
    }

    /**
     * @param androidSdkVersionName Android SDK version; a legacy default is
     *     used when it cannot be parsed
     */
    public QdLinkV1Session(
            QdLinkV2Session.Listener listener,
            Compatibility compatibility,
            String androidSdkVersionName) {
        this.listener = Objects.requireNonNull(listener);
        this.compatibility = Objects.requireNonNull(compatibility);
        // An unparseable SDK string does not fail construction; the helper substitutes its
        // default.
        androidSdk = QdAndroidSdk.parseOrLegacyDefault(androidSdkVersionName);
    }

    /**
     * Accepts fragmented or concatenated payloads. Any failure closes pending
     * car Bluetooth queries before it is rethrown.
     */
    public void receive(byte[] data, int offset, int length) throws IOException {
        try {
            // The parser may call onFrame zero, one or several times for one call, depending on
            // how the bytes split into frames.
            parser.receive(data, offset, length, this::onFrame);
        } catch (IOException | RuntimeException failure) {
            // Closing first makes any car Bluetooth answer that arrives later be dropped as stale,
            // then the original failure is rethrown unchanged.
            closeCarBluetoothQueries();
            throw failure;
        }
    }

    /**
     * Closes pending car Bluetooth queries even when the parser reports a truncated trailing
     * frame.
     */
    public void endOfInput() throws QdProtocolException {
        try {
            parser.endOfInput();
        } finally {
            closeCarBluetoothQueries();
        }
    }

    public boolean isNegotiated() { return negotiated; }

    public boolean isPlaying() { return playing; }

    /**
     * Returns null until VERSION has published a request.
     */
    public QdVideoConfig getVideoConfig() {
        QdLinkV1ScreenRequest snapshot = screenRequest;
        return snapshot == null ? null : snapshot.getConfig();
    }

    /** Packetizes an encoded access unit for the active V1 request. */
    public byte[] videoFrame(byte[] encodedFrame, QdVideoConfig expectedConfig)
            throws QdProtocolException {
        // The stale-config check and packetizing use the same snapshot, so a request published
        // meanwhile cannot mix two configs. A caller must pass exactly the config it encoded for,
        // and a change between encode and send throws QdStaleVideoConfigException.
        QdLinkV1ScreenRequest snapshot = screenRequest;
        if (snapshot == null || !snapshot.getConfig().equals(expectedConfig)) {
            throw new QdStaleVideoConfigException();
        }
        return QdLinkV1Codec.videoFrame(encodedFrame, snapshot);
    }

    /** Diagnostic state for timeout and startup reports. */
    public String diagnosticState() {
        // Reads both volatile requests once so each summary comes from a consistent object.
        QdLinkV1ScreenRequest active = screenRequest;
        QdLinkV1ScreenRequest pending = pendingRequest;
        return "VERSION=" + negotiated
                + "; playing=" + playing
                + "; compatibility=" + compatibility
                + "; stage=" + negotiationStage
                + "; geometryOrigin=" + geometryOrigin
                + "; video=" + (active == null ? "none" : active.diagnosticSummary())
                + "; pending=" + (pending == null ? "none" : pending.diagnosticSummary())
                + "; parser: " + parser.diagnosticState();
    }

    /**
     * Dispatch order matters: the VERSION gate runs first, then command requests (type CMD, action
     * 1), HU messages, screen capture, touch, and speech status. Any other type or action is
     * reported as unknown rather than thrown.
     */
    private void onFrame(QdLinkV1Frame frame) throws IOException {
        receivedFrames++;
        // Only the first 32 frames are logged in detail.
        if (receivedFrames <= 32) {
            listener.onProtocolDiagnostic(
                    "RX #" + receivedFrames + ": " + frame.diagnosticSummary());
        }
        // Only CMD frames with action 1 are treated as commands; a CMD frame with another action
        // falls through to the later type checks and ends as an unknown type.
        boolean commandRequest = frame.dataType() == QdLinkV1Codec.TYPE_CMD && frame.action() == 1;
        if (!negotiated && (!commandRequest || frame.command() != QdLinkV1Codec.CMD_VERSION)) {
            // A bounded number of heartbeat, HU and rate-update messages may
            // arrive before VERSION; they are ignored without changing session
            // state. Anything else before VERSION is a protocol error.
            if ((commandRequest && frame.command() == QdLinkV1Codec.CMD_HEARTBEAT)
                    || (frame.dataType() == QdLinkV1Codec.TYPE_HU_MSG && frame.action() == 1)
                    || (frame.dataType() == QdLinkV1Codec.TYPE_SCREEN_CAPTURE && frame.action() == 18)) {
                preVersionMessages++;
                // When the count passes 32, the stale message falls through to the exception below
                // instead of returning.
                if (preVersionMessages <= 32) {
                    listener.onProtocolDiagnostic("V1 waiting for VERSION; ignored stale message #"
                            + preVersionMessages);
                    return;
                }
            }
            // Only CMD frames include a command number in the message, because command() is
            // meaningful only for them.
            throw new QdProtocolException("QDLink V1: expected VERSION (type=0, action=1, cmd=3), received type="
                    + frame.dataType()
                    + ", action="
                    + frame.action()
                    + (frame.dataType() == QdLinkV1Codec.TYPE_CMD ? ", cmd=" + frame.command() : ""));
        }

        if (commandRequest) {
            switch (frame.command()) {
                case QdLinkV1Codec.CMD_VERSION -> {
                    // Width and height are read unsigned, so a huge value is rejected by dimension
                    // instead of wrapping to a negative int.
                    long carWidth = frame.unsignedIntAt(128);
                    long carHeight = frame.unsignedIntAt(132);
                    // Only both zero selects the fallback. For example 0x0 gives 800x480, while
                    // 0x600 still sends 0 to dimension and throws.
                    boolean zeroGeometry = carWidth == 0 && carHeight == 0;
                    int newWidth = zeroGeometry
                            ? 800
                            : dimension(carWidth, "width");
                    int newHeight = zeroGeometry
                            ? 480
                            : dimension(carHeight, "height");
                    // A repeated VERSION may only restate the first size, for example 800x480
                    // again. A different size throws, because requests and configs are already
                    // bound to it.
                    if (negotiated && (newWidth != width || newHeight != height)) {
                        throw new QdProtocolException("QDLink V1 display size changed; reconnect");
                    }
                    // A car size of 0x0 falls back to the stock 800x480 geometry.
                    if (zeroGeometry) {
                        listener.onProtocolDiagnostic(
                                "V1 VERSION car=0x0; stock default geometry=800x480");
                    }
                    // The size is stored before any reply is sent, so screen-capture frames parsed
                    // later use it.
                    width = newWidth;
                    height = newHeight;
                    geometryOrigin = zeroGeometry ? "VERSION_BOTH_ZERO_STOCK_800x480" : "VERSION";
                    listener.onCarInfo(newWidth, newHeight);
                    // Stock modes build the reply from the received frame plus the parsed SDK
                    // level; STANDARD builds it from the size alone.
                    listener.send(compatibility.usesStockAndroidControl()
                            ? QdLinkV1Codec.versionResponse(frame, newWidth, newHeight, androidSdk)
                            : QdLinkV1Codec.versionResponse(newWidth, newHeight));
                    listener.send(QdLinkV1Codec.upgradeResponse());
                    // Set only after both replies are sent, so a send failure leaves the session
                    // unnegotiated.
                    negotiated = true;
                    // A repeated VERSION after PLAY keeps the PLAY_REQUESTED stage.
                    if (!playing) {
                        negotiationStage = "WAITING_PLAY";
                    }
                    // Without a screen request yet, publish a fallback request
                    // bound to the VERSION geometry.
                    if (screenRequest == null) {
                        // The fallback is both staged and published, so getVideoConfig has a value
                        // right after VERSION and PLAY can republish it. publish skips a second
                        // onVideoConfig when the config is equal.
                        pendingRequest = QdLinkV1ScreenRequest.versionFallback(newWidth, newHeight);
                        publish(pendingRequest);
                    }
                    if (compatibility == Compatibility.AUTOMATIC) {
                        listener.onProtocolDiagnostic(
                                "AUTO V1 parameters: geometryOrigin=" + geometryOrigin
                                        + "; stage=" + negotiationStage
                                        + "; requires explicit PLAY=1");
                    }
                }
                case QdLinkV1Codec.CMD_HEARTBEAT -> {
                    // Heartbeat: only stock Android-control modes answer value 1.
                    if (compatibility.usesStockAndroidControl()
                            && frame.intAt(72) == 1) {
                        listener.send(QdLinkV1Codec.heartbeatResponse(frame));
                    }
                }
                // Only value 1 starts playback; any other value is logged as unsigned and changes
                // no state, so playback is never stopped here.
                case QdLinkV1Codec.CMD_PLAY_STATUS -> {
                    if (frame.intAt(72) != 1) {
                        listener.onProtocolDiagnostic(
                                "V1 PLAY_STATUS ignored value="
                                        + frame.unsignedIntAt(72));
                        break;
                    }
                    // Publish the staged request before marking playback so no
                    // encoded frame can precede it.
                    if (pendingRequest != null) {
                        publish(pendingRequest);
                    }
                    playing = true;
                    negotiationStage = "PLAY_REQUESTED";
                    // Playback is announced before the key-frame request, so the first frame
                    // encoded for this request can be a key frame.
                    listener.onVideoState(true);
                    listener.onKeyFrameRequest();
                }
                case QdLinkV1Codec.CMD_KEY_FRAME_REQ -> listener.onKeyFrameRequest();
                case QdLinkV1Codec.CMD_LAND_MODE -> {
                    if (usesStockReadyAndQueries()) {
                        // Stock-ready modes derive the reply from the whole frame.
                        listener.send(QdLinkV1Codec.landMode(frame));
                    } else {
                        // Other modes echo just the value at offset 72.
                        listener.send(QdLinkV1Codec.landMode(frame.intAt(72)));
                    }
                }
                case QdLinkV1Codec.CMD_MIRROR_SUPPORT -> {
                    // Stock-ready modes answer with frame-bound mirror support
                    // and queue the readiness pair once; other modes reply
                    // immediately.
                    if (usesStockReadyAndQueries()) {
                        listener.send(QdLinkV1Codec.mirrorSupport(frame));
                        // Later MIRROR_SUPPORT frames still get mirror support but no second
                        // readiness pair.
                        if (!readyMessagesScheduled) {
                            readyMessagesScheduled = true;
                            listener.sendDelayed(
                                    QdLinkV1Codec.huMessage("phoneready"),
                                    300L);
                            listener.sendDelayed(
                                    QdLinkV1Codec.huMessage("phonereadynew"),
                                    600L);
                            listener.onProtocolDiagnostic("V1 " + compatibility
                                    + " ready messages queued at 300/600 ms");
                        }
                    } else {
                        listener.send(QdLinkV1Codec.huMessage("phoneready"));
                        listener.send(QdLinkV1Codec.mirrorSupport());
                    }
                }
                // The unsigned rendering keeps command numbers above Integer.MAX_VALUE positive in
                // the label.
                default -> listener.onUnknownCommand("V1_CMD_" + Integer.toUnsignedString(frame.command()));
            }
            return;
        }

        if (frame.dataType() == QdLinkV1Codec.TYPE_HU_MSG && frame.action() == 1) {
            QdLinkV1Frame.HuMessage message;
            try {
                // A message that cannot be decoded is logged and dropped, unlike structural frame
                // errors, which propagate out of receive.
                message = frame.huMessage();
            } catch (QdProtocolException error) {
                // Report only the invalid message and keep the session.
                listener.onProtocolDiagnostic("V1 HU message ignored: " + error.getMessage());
                return;
            }
            switch (message.logicId()) {
                case "HUINFO" -> {
                    if (compatibility == Compatibility.AUTOMATIC) {
                        // Only AUTOMATIC checks the tuple's shape before acting.
                        if (!QdHuInfoDiagnostics.hasWellFormedTuple(message)) {
                            // A malformed tuple must not consume the single
                            // initialization opportunity.
                            listener.onProtocolDiagnostic(
                                    "AUTO V1 malformed HUINFO tuple ignored; initialization still pending");
                            break;
                        }
                        if (!huInitializationScheduled) {
                            // Applied on the first valid tuple only.
                            huInitializationScheduled = true;
                            // Both messages are queued with the same 500 ms delay, so they leave
                            // in this order only if the listener keeps that order for equal
                            // delays.
                            listener.sendDelayed(
                                    QdLinkV1Codec.huMessage("phoneinitok"),
                                    500L);
                            listener.sendDelayed(
                                    QdLinkV1Codec.huMessage(
                                            "NEEDUPGRADE",
                                            "{\"D\":0,\"T\":\"i\",\"V\":1}"),
                                    500L);
                            listener.onProtocolDiagnostic(
                                    "AUTO V1 HUINFO: initialization queued once at 500 ms; no local HU update");
                        }
                    } else {
                        // Non-AUTOMATIC modes answer every HUINFO at once, with no once-only guard
                        // and no tuple check.
                        listener.send(QdLinkV1Codec.huMessage("phoneinitok"));
                        listener.send(QdLinkV1Codec.huMessage(
                                "NEEDUPGRADE",
                                "{\"D\":0,\"T\":\"i\",\"V\":1}"));
                    }
                }
                case "BTADDRESS" -> {
                    if (usesStockReadyAndQueries()) {
                        // Answer with the stock-format unavailable address.
                        listener.send(QdLinkV1Codec.huMessage("BTADDRESS",
                                "{\"D\":0,\"T\":\"s\",\"V\":\"00:00:00:00:00:00\"}"));
                        listener.onProtocolDiagnostic("V1 " + compatibility
                                + " BTADDRESS reply uses stock unavailable-address fallback");
                    } else {
                        // Modes without the stock query handling report BTADDRESS as unknown and
                        // send nothing.
                        listener.onUnknownCommand("V1_HU_BTADDRESS");
                    }
                }
                // Handled the same way in every mode.
                case "BT_AUTO_CONNECTED" -> handleBluetoothQuery(message);
                case "CARBTADDRESS" -> {
                    // Only stock-ready modes handle the car address query.
                    if (usesStockReadyAndQueries()) {
                        handleCarBluetoothQuery(message);
                    } else {
                        listener.onUnknownCommand("V1_HU_CARBTADDRESS");
                    }
                }
                // Unrecognized logic ids are named in the unknown label.
                default -> listener.onUnknownCommand("V1_HU_" + message.logicId());
            }
            return;
        }

        if (frame.dataType() == QdLinkV1Codec.TYPE_SCREEN_CAPTURE) {
            if (frame.action() == 18) {
                QdLinkV1ScreenRequest current = pendingRequest;
                if (current == null) {
                    // A rate update needs a staged request to modify; the updated copy is staged,
                    // not published.
                    throw new QdProtocolException("V1 rate update before capture configuration");
                }
                stage(current.withRateUpdate(frame));
            } else {
                // A new capture configuration is parsed against the VERSION size and staged until
                // PLAY=1. The speech response goes out only after parsing succeeds.
                stage(QdLinkV1ScreenRequest.parse(frame, width, height));
                listener.send(QdLinkV1Codec.speechResponse());
            }
            return;
        }

        if (frame.dataType() == QdLinkV1Codec.TYPE_IN_APP_CONTROL) {
            // The action is read unsigned, so the three accepted codes are matched as positive
            // values.
            int action = frame.unsignedShortAt(66);
            // Maps the raw V1 touch action to the touch event action code.
            int qdAction = switch (action) {
                case 32768 -> QdTouchEvent.ACTION_DOWN;
                case 32769 -> QdTouchEvent.ACTION_MOVE;
                case 32770 -> QdTouchEvent.ACTION_UP;
                default -> {
                    listener.onUnknownCommand("V1_TOUCH_ACTION_" + action);
                    // 0 is a marker for an unsupported action, so no touch event is produced.
                    yield 0;
                }
            };
            if (qdAction != 0) {
                // Coordinates are read unsigned and then narrowed to short, so for example 65535
                // becomes -1. The pointer id stays unsigned.
                listener.onTouch(QdTouchEvent.singlePointer(
                        frame.unsignedShortAt(64),
                        qdAction,
                        (short) frame.unsignedShortAt(68),
                        (short) frame.unsignedShortAt(70)));
            }
            return;
        }

        if (frame.dataType() == QdLinkV1Codec.TYPE_SPEECH_STATUS) {
            // Type 12 is accepted silently and not counted as unknown.
            return;
        }

        // Both numbers are rendered unsigned, so the label never shows a negative value.
        listener.onUnknownCommand("V1_TYPE_"
                + Integer.toUnsignedString(frame.dataType())
                + "_ACTION_"
                + Integer.toUnsignedString(frame.action()));
    }

    /**
     * Malformed queries and non-status variants get an immediate reply of 0. A status check is
     * handed to the listener, and the reply is sent from its callback.
     */
    private void handleBluetoothQuery(QdLinkV1Frame.HuMessage message) throws IOException {
        QdBluetoothQuery query;
        try {
            query = QdBluetoothQuery.parse(message);
        } catch (QdProtocolException error) {
            listener.onProtocolDiagnostic(
                    "BT_AUTO_CONNECTED query malformed; legacy reply=0; " + error.getMessage());
            sendBluetoothReply(false);
            return;
        }
        listener.onProtocolDiagnostic("BT_AUTO_CONNECTED query: " + query.diagnosticSummary());
        if (!query.isStatusCheck()) {
            // Non-status variants get the legacy fallback reply.
            listener.onProtocolDiagnostic("BT_AUTO_CONNECTED unsupported_autoconnect; legacy reply=0");
            sendBluetoothReply(false);
            return;
        }
        // Created per query, so only the first callback of this query can send a reply; later ones
        // are dropped or logged.
        AtomicBoolean answered = new AtomicBoolean();
        listener.onBluetoothQuery(query, connected -> {
            if (compatibility == Compatibility.AUTOMATIC) {
                // Answer only the first callback, and only while the session
                // is still open; later callbacks stay silent.
                synchronized (carBluetoothLock) {
                    // In AUTOMATIC, a callback arriving after input failed or ended sends nothing.
                    // Other modes do not check the closed flag.
                    if (carBluetoothQueriesClosed) {
                        return;
                    }
                    if (answered.compareAndSet(false, true)) {
                        // isStatusCheck is already true on this path, so the reply just mirrors
                        // connected.
                        sendBluetoothReply(query.isStatusCheck() && connected);
                    }
                }
                return;
            }
            // Non-AUTOMATIC duplicates are logged rather than silently dropped.
            if (!answered.compareAndSet(false, true)) {
                listener.onProtocolDiagnostic("BT_AUTO_CONNECTED duplicate reply ignored");
                return;
            }
            sendBluetoothReply(query.isStatusCheck() && connected);
        });
    }

    /**
     * connected=true sends status 2 and false sends status 0, in the stock tuple format with an
     * empty string as the second field.
     */
    private void sendBluetoothReply(boolean connected) throws IOException {
        int status = connected ? 2 : 0;
        listener.send(QdLinkV1Codec.huMessage(
                "BT_AUTO_CONNECTED",
                "{\"D\":1,\"T\":\"(is)\","
                        + "\"V\":[{\"D\":0,\"T\":\"i\",\"V\":" + status + "},"
                        + "{\"D\":0,\"T\":\"s\",\"V\":\"\"}]}"));
        listener.onProtocolDiagnostic("BT_AUTO_CONNECTED reply=" + status);
    }

    /**
     * Malformed queries are dropped without a reply. Only one comparison per address is
     * outstanding, and its result is sent later by completeCarBluetooth.
     */
    private void handleCarBluetoothQuery(QdLinkV1Frame.HuMessage message) throws IOException {
        QdCarBluetoothQuery query;
        try {
            query = QdCarBluetoothQuery.parse(message);
        } catch (QdProtocolException error) {
            listener.onProtocolDiagnostic("CARBTADDRESS query ignored; " + error.getMessage());
            return;
        }
        CarBluetoothRequest request;
        // The decision is made under the lock and the listener is called after it is released. A
        // query for a different address replaces the pending request, so an answer for the older
        // one becomes stale.
        synchronized (carBluetoothLock) {
            if (carBluetoothQueriesClosed) {
                request = null;
            } else if (pendingCarBluetooth != null
                    && pendingCarBluetooth.query.address().equals(query.address())) {
                // A repeat for the same address belongs to the outstanding comparison.
                request = null;
            } else {
                request = new CarBluetoothRequest(query);
                pendingCarBluetooth = request;
            }
        }
        if (request == null) {
            listener.onProtocolDiagnostic("CARBTADDRESS duplicate pending or closed query ignored");
            return;
        }
        listener.onProtocolDiagnostic("CARBTADDRESS query: " + query.diagnosticSummary());
        // The callback carries its own request object, so completion can tell whether it is still
        // the current request.
        listener.onCarBluetoothQuery(query, comparison -> completeCarBluetooth(request, comparison));
    }

    /**
     * Sends a reply only when queries are open, this request is still pending and it has not been
     * answered. MATCHED replies COMPARE_OK, OTHER_DEVICE sends nothing, and any other value,
     * including null, replies COMPARE_ERROR. Each outcome clears the pending slot.
     */
    private void completeCarBluetooth(
            CarBluetoothRequest request,
            QdLinkV2Session.BluetoothComparison comparison) throws IOException {
        String reply = null;
        String diagnostic;
        synchronized (carBluetoothLock) {
            // The identity comparison rejects answers for a request that a newer address replaced,
            // as well as any answer after close.
            if (carBluetoothQueriesClosed
                    || pendingCarBluetooth != request
                    || request.answered) {
                diagnostic = "CARBTADDRESS duplicate or stale reply ignored";
            } else {
                request.answered = true;
                pendingCarBluetooth = null;
                if (comparison == QdLinkV2Session.BluetoothComparison.MATCHED) {
                    reply = "COMPARE_OK";
                } else if (comparison != QdLinkV2Session.BluetoothComparison.OTHER_DEVICE) {
                    // A null or any other result is reported as an error,
                    // not as "other device".
                    reply = "COMPARE_ERROR";
                }
                if (reply != null) {
                    // The send happens while the lock is held, so a concurrent close cannot land
                    // between the state change and the reply.
                    listener.send(QdLinkV1Codec.huMessage(reply));
                }
                diagnostic = "CARBTADDRESS comparison=" + (comparison == null
                        ? "UNAVAILABLE"
                        : comparison)
                        + "; reply=" + (reply == null ? "none" : reply);
            }
        }
        // Logged after the lock is released, whatever the outcome.
        listener.onProtocolDiagnostic(diagnostic);
    }

    /**
     * Once closed, nothing here reopens it: later car-address queries and their answers are
     * ignored for the rest of the session.
     */
    private void closeCarBluetoothQueries() {
        synchronized (carBluetoothLock) {
            carBluetoothQueriesClosed = true;
            pendingCarBluetooth = null;
        }
    }

    /**
     * Narrower than usesStockAndroidControl, because GEELY_ATLAS_2018 is not included.
     */
    private boolean usesStockReadyAndQueries() {
        return compatibility == Compatibility.CHERY_TIGGO_7_PRO_2021
                || compatibility == Compatibility.AUTOMATIC;
    }

    /**
     * Accepts 1 through 8192 inclusive; for example 8192 passes and 8193 or 0 throws. The check
     * also makes the int cast below lossless.
     */
    private static int dimension(long value, String label) throws QdProtocolException {
        if (value < 1 || value > 8192) {
            throw new QdProtocolException("Invalid QDLink V1 " + label + ": " + value);
        }
        return (int) value;
    }

    /**
     * The new request is always stored and logged. The listener hears onVideoConfig only when the
     * config differs from the previous active one, or when there was none.
     */
    private void publish(QdLinkV1ScreenRequest request) throws IOException {
        QdLinkV1ScreenRequest previous = screenRequest;
        screenRequest = request;
        listener.onProtocolDiagnostic("V1 active: " + request.diagnosticSummary());
        if (previous != null && previous.getConfig().equals(request.getConfig())) {
            return;
        }
        listener.onVideoConfig(request.getConfig());
    }

    /**
     * Only records the request. Nothing reaches the encoder until publish runs at PLAY=1.
     */
    private void stage(QdLinkV1ScreenRequest request) {
        pendingRequest = request;
        listener.onProtocolDiagnostic("V1 pending until PLAY=1: " + request.diagnosticSummary());
    }

    /**
     * Identity of one outstanding car-address comparison. answered is read and written only under
     * carBluetoothLock.
     */
    private static final class CarBluetoothRequest {
        final QdCarBluetoothQuery query;
        boolean answered;

        CarBluetoothRequest(QdCarBluetoothQuery query) {
            this.query = query;
        }
    }
}
