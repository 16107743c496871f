/*
 * Detects and drives one head-unit connection by buffering the first four response bytes after
 * start() has sent the app-status probe, then choosing the V1 or V2 sub-session from them and
 * forwarding all later input to it. start() must be called once before any receive(). Any
 * exception from start, receive or endOfInput latches the failed flag, after which receive always
 * throws and the session must be replaced. The status queries delegate to whichever sub-session
 * exists and report false or null once the session has failed or ended, and the frame builders
 * refuse to run until the handshake has completed.
 */
package io.privovio.protocol;

import java.io.IOException;
import java.util.Objects;

/** Detects, negotiates, and streams either a 5A5A QDLink V2 or legacy !BIN V1 session. */
public final class QdLinkSession {
    private static final int SIGNATURE_BYTES = 4;

    /**
     * Collects the signature, possibly across several receive calls; received counts how many of
     * its bytes have arrived so far.
     */
    private final byte[] prefix = new byte[SIGNATURE_BYTES];
    private final Listener listener;
    private final QdLinkV2Codec.PhoneIdentity identity;
    private final QdLinkV1Session.Compatibility v1Compatibility;
    private int received;
    private boolean started;
    /**
     * These flags and sub-session references are volatile so threads calling the query methods see
     * the receiving thread's latest writes.
     */
    private volatile boolean failed;
    private volatile boolean ended;
    /**
     * At most one of v1 and v2 is ever set, and it is chosen once from the signature.
     */
    private volatile QdLinkV1Session v1;
    private volatile QdLinkV2Session v2;

    public interface Listener extends QdLinkV2Session.Listener {
        /** Called after the !BIN or 5A5A signature has been detected. */
        default void onProtocolSelected(String protocol) throws IOException {}
    }

    public QdLinkSession(Listener listener) {
        // Uses a fixed default phone identity and STANDARD V1 compatibility.
        this(listener, new QdLinkV2Codec.PhoneIdentity(
                "Google", "Pixel 10", "37", "QD Drive"));
    }

    public QdLinkSession(Listener listener, QdLinkV2Codec.PhoneIdentity identity) {
        this(listener, identity, QdLinkV1Session.Compatibility.STANDARD);
    }

    public QdLinkSession(Listener listener, QdLinkV2Codec.PhoneIdentity identity,
            QdLinkV1Session.Compatibility v1Compatibility) {
        this.listener = Objects.requireNonNull(listener);
        this.identity = Objects.requireNonNull(identity);
        this.v1Compatibility = Objects.requireNonNull(v1Compatibility);
    }

    /** Sends the app-status probe that opens the session. */
    public void start() throws IOException {
        // started is set before sending, so a failed send cannot be retried on the same instance.
        if (started) throw new IllegalStateException("Session already started");
        started = true;
        try {
            // In stock Android control mode the probe carries the SDK level parsed from the
            // identity's platform version, or a legacy default if parsing fails; otherwise the
            // plain probe is sent.
            listener.send(v1Compatibility.usesStockAndroidControl()
                    ? QdLinkV2Codec.appStatusProbe(
                            QdAndroidSdk.parseOrLegacyDefault(identity.platformVersion))
                    : QdLinkV2Codec.appStatusProbe());
        } catch (IOException | RuntimeException error) {
            failed = true;
            throw error;
        }
    }

    public void receive(byte[] data, int offset, int length) throws IOException {
        Objects.requireNonNull(data);
        // Written as offset > data.length - length so the check cannot overflow, as offset +
        // length would for offset = Integer.MAX_VALUE and length = 1.
        if (offset < 0 || length < 0 || length > data.length
                || offset > data.length - length) {
            throw new IndexOutOfBoundsException("Invalid input range");
        }
        if (!started) throw new IllegalStateException("Call start() before receiving");
        if (ended) throw new QdProtocolException("Session input ended; reconnect with a new session");
        if (failed) throw new QdProtocolException("Session failed; reconnect with a new session");
        try {
            if (v1 == null && v2 == null) {
                // Takes only the bytes still missing from the signature; for example, a 3-byte
                // call followed by a 10-byte call copies 1 byte from the second call and forwards
                // the other 9.
                int copied = Math.min(prefix.length - received, length);
                System.arraycopy(data, offset, prefix, received, copied);
                received += copied;
                offset += copied;
                length -= copied;
                // The signature is still incomplete, so nothing can be routed yet.
                if (received != prefix.length) return;
                if (prefix[0] == '!' && prefix[1] == 'B'
                        && prefix[2] == 'I' && prefix[3] == 'N') {
                    v1 = new QdLinkV1Session(listener, v1Compatibility, identity.platformVersion);
                    listener.onProtocolSelected("V1");
                    // The signature bytes belong to the first frame, so they are replayed into the
                    // new sub-session before the rest of the data.
                    v1.receive(prefix, 0, prefix.length);
                } else if (prefix[0] == '5' && prefix[1] == 'A'
                        && prefix[2] == '5' && prefix[3] == 'A') {
                    v2 = new QdLinkV2Session(listener, identity,
                            v1Compatibility == QdLinkV1Session.Compatibility.AUTOMATIC);
                    // The V2 session is told that the probe has already been sent, and it receives
                    // a flag that is true only in AUTOMATIC compatibility mode.
                    v2.startAfterProbe();
                    listener.onProtocolSelected("V2");
                    v2.receive(prefix, 0, prefix.length);
                } else {
                    throw new QdProtocolException("Unknown QDLink response signature; expected !BIN or 5A5A");
                }
            }
            // The call may have held only signature bytes.
            if (length <= 0) return;
            if (v1 != null) v1.receive(data, offset, length);
            else v2.receive(data, offset, length);
        } catch (IOException | RuntimeException error) {
            failed = true;
            throw error;
        }
    }

    /** Marks the end of input; a partial signature fails the session. */
    public void endOfInput() throws QdProtocolException {
        if (failed) throw new QdProtocolException("Session has failed");
        try {
            if (v1 != null) v1.endOfInput();
            else if (v2 != null) v2.endOfInput();
            else if (received != 0) throw new QdProtocolException("Truncated QDLink protocol signature");
        } catch (QdProtocolException error) {
            failed = true;
            throw error;
        } finally {
            // Only AUTOMATIC mode marks the session as ended, and it does so even when endOfInput
            // throws; in other modes receive stays usable afterwards.
            if (v1Compatibility == QdLinkV1Session.Compatibility.AUTOMATIC) ended = true;
        }
    }

    public String getProtocolName() {
        if (v1 != null) return "V1";
        if (v2 != null) return "V2";
        // Placeholder name returned while the signature is still undetermined.
        return "определяется";
    }

    public boolean isNegotiated() {
        return !failed && !ended && (v1 != null ? v1.isNegotiated()
                : v2 != null && v2.isNegotiated());
    }

    public boolean isPlaying() {
        return !failed && !ended && (v1 != null ? v1.isPlaying()
                : v2 != null && v2.isPlaying());
    }

    /** Returns null for a failed or ended session rather than exposing stale geometry. */
    public QdVideoConfig getVideoConfig() {
        if (failed || ended) return null;
        if (v1 != null) return v1.getVideoConfig();
        return v2 == null ? null : v2.getVideoConfig();
    }

    public byte[] heartbeat() throws QdProtocolException {
        requireNegotiated();
        if (v1 != null) return QdLinkV1Codec.heartbeat();
        return QdLinkV2Codec.heartbeat();
    }

    public byte[] videoFrame(byte[] annexB, int width, int height, int fps)
            throws QdProtocolException {
        requireNegotiated();
        if (v1 != null) {
            QdVideoConfig config = v1.getVideoConfig();
            // The requested geometry and frame rate must match the current V1 configuration
            // exactly, or no frame is built.
            if (config == null || config.getWidth() != width
                    || config.getHeight() != height || config.getFps() != fps) {
                throw new QdProtocolException("QDLink V1 frame parameters differ from the current capture configuration");
            }
            return v1.videoFrame(annexB, config);
        } else {
            QdVideoConfig config = v2.getVideoConfig();
            if (config == null || config.getWidth() != width
                    || config.getHeight() != height || config.getFps() != fps) {
                // A V2 mismatch raises this distinct exception type instead of the generic
                // protocol exception used on the V1 path.
                throw new QdStaleVideoConfigException();
            }
            return v2.videoFrame(annexB, config);
        }
    }

    /**
     * The caller's config is used as given, without comparing it with the sub-session's current
     * configuration.
     */
    public byte[] videoFrame(byte[] annexB, QdVideoConfig config) throws QdProtocolException {
        requireNegotiated();
        Objects.requireNonNull(config);
        if (v1 != null) return v1.videoFrame(annexB, config);
        else return v2.videoFrame(annexB, config);
    }

    public String diagnosticState() {
        // Before the signature is detected, the report shows how many signature bytes have been
        // buffered.
        return "protocol=" + getProtocolName() + "; policy=" + v1Compatibility
                + "; failed=" + failed + "; ended=" + ended + "; "
                + (v1 != null ? v1.diagnosticState()
                : v2 != null ? v2.diagnosticState()
                : "signatureBytes=" + received);
    }

    private void requireNegotiated() throws QdProtocolException {
        if (!isNegotiated()) throw new QdProtocolException("QDLink handshake is not complete");
    }
}
