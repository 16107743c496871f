/*
 * Turns a V1 SCREEN_CAPTURE request into a QdVideoConfig plus a rewritten copy of its fixed
 * header. parse validates a full request, replaces zero fields with defaults and writes the
 * effective size and rates back into the header copy. withRateUpdate applies an action-18 frame to
 * the rates only, and versionFallback builds a header when no request has arrived. Each result is
 * immutable and carries a note with the raw and effective values.
 */
package io.privovio.protocol;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Decoded V1 full capture request; compact rate updates keep its header. */
public final class QdLinkV1ScreenRequest {
    private final byte[] header;
    private final QdVideoConfig config;
    private final String diagnostic;

    private QdLinkV1ScreenRequest(byte[] header, QdVideoConfig config, String diagnostic) {
        // The header is cloned here and again in header(), so no caller shares the stored array.
        this.header = header.clone(); this.config = config; this.diagnostic = diagnostic;
    }

    /** Parses a full V1 SCREEN_CAPTURE request; compact rate updates (action 18) are rejected.
     * The encoder geometry comes from the given width and height, not from the request. */
    public static QdLinkV1ScreenRequest parse(QdLinkV1Frame frame, int width, int height) throws QdProtocolException {
        if (frame.dataType() != QdLinkV1Codec.TYPE_SCREEN_CAPTURE || frame.action() == 18) throw new QdProtocolException("Expected a full V1 SCREEN_CAPTURE request");
        long rawReqWidth = frame.unsignedIntAt(64), rawReqHeight = frame.unsignedIntAt(68);
        // A zero requested width or height becomes 800 or 480; these only go into the header,
        // since the capture size comes from the width and height arguments.
        int reqW = headerDimension(rawReqWidth == 0 ? 800 : rawReqWidth, "requested width"),
            reqH = headerDimension(rawReqHeight == 0 ? 480 : rawReqHeight, "requested height"),
            w = captureDimension(width, true), h = captureDimension(height, false);
        // Capture geometry is capped at 8,847,360 pixels.
        if ((long) w * h > 8_847_360L) throw new QdProtocolException("V1 capture pixel count exceeds 8847360");
        long encoding = frame.unsignedIntAt(80);
        if (encoding != 0 && encoding != 3) throw new QdProtocolException("Unsupported V1 capture encoding: " + encoding + "; supported AVC values are 0 and 3");

        long outW = frame.unsignedIntAt(116), outH = frame.unsignedIntAt(120);
        // Output dimensions are only validated; the encoder uses the capture geometry.
        if (outW != 0) headerDimension(outW, "output width");
        if (outH != 0) headerDimension(outH, "output height");
        long rawFps = frame.unsignedIntAt(180), rawRate = frame.unsignedIntAt(184), rawInterval = frame.unsignedIntAt(188);
        int fps = bounded(rawFps == 0 ? 24 : rawFps, 60, "frame rate");
        // Without a raw bitrate one is derived as output width × height × 3: 800x480 gives
        // 1,152,000, while 4096x4096 gives 50,331,648 and fails the 40,000,000 bound. Zero outputs
        // derive 0.
        long derivedRate = rawRate == 0 ? outW * outH * 3L : rawRate;
        int rate = bounded(derivedRate == 0 ? 2_764_800 : derivedRate, 40_000_000, "bitrate");
        int interval = bounded(rawInterval == 0 ? 4 : rawInterval, 60, "keyframe interval");
        QdVideoConfig config = new QdVideoConfig(w, h, fps, rate, interval);
        // copyOf keeps exactly the fixed header, dropping bytes past it and padding with zeros if
        // the frame is shorter.
        byte[] header = Arrays.copyOf(frame.bytes(), QdLinkV1Codec.HEADER_BYTES);
        // The header gets derivedRate, not rate, so a zero derived bitrate stays 0 there while the
        // config uses 2,764,800; the bound above keeps the int cast from truncating.
        ByteBuffer out = ByteBuffer.wrap(header); out.putInt(64, reqW).putInt(68, reqH); fullScreenRates(out, fps, (int) derivedRate, interval);
        String note = "SCREEN_CAPTURE raw=" + rawReqWidth + "x" + rawReqHeight + "; encoding=" + encoding
                + "; requestedOrientation=" + frame.unsignedIntAt(84) + "; requestedDirect=" + frame.unsignedIntAt(88)
                + "; rawOutput=" + outW + "x" + outH + "; outputEncoding=" + frame.unsignedIntAt(132)
                + "; outputOrientation=" + frame.unsignedIntAt(136) + "; outputDirect=" + frame.unsignedIntAt(140)
                + "; rawRates=" + rawFps + "/" + rawRate + "/" + rawInterval
                + "; effective in-app VERSION geometry=" + config.diagnosticSummary()
                + (rawReqWidth == 0 || rawReqHeight == 0 ? "; zero capture dimension uses stock 800/480 default" : "")
                + (derivedRate == 0 ? "; zero derived bitrate uses stock encoder default 2764800" : "");
        return new QdLinkV1ScreenRequest(header, config, note);
    }

    /** Applies a compact rate update, keeping the geometry and header. */
    public QdLinkV1ScreenRequest withRateUpdate(QdLinkV1Frame frame) throws QdProtocolException {
        if (frame.dataType() != QdLinkV1Codec.TYPE_SCREEN_CAPTURE || frame.action() != 18) throw new QdProtocolException("Expected a V1 compact rate update");
        // Zero rates get the same defaults as parse (24, 2,764,800, 4) and the same bounds.
        long rawRate = frame.unsignedIntAt(64), rawBitrate = frame.unsignedIntAt(68), rawInterval = frame.unsignedIntAt(72);
        QdVideoConfig updated = new QdVideoConfig(config.getWidth(), config.getHeight(),
                bounded(rawRate == 0 ? 24 : rawRate, 60, "update frame rate"),
                bounded(rawBitrate == 0 ? 2_764_800 : rawBitrate, 40_000_000, "update bitrate"),
                bounded(rawInterval == 0 ? 4 : rawInterval, 60, "update keyframe interval"));
        // The stored header is reused unchanged, so its rate fields still hold what parse wrote.
        return new QdLinkV1ScreenRequest(header, updated, "SCREEN_CAPTURE action=18; rawRates="
                + rawRate + "/" + rawBitrate + "/" + rawInterval + "; effective=" + updated.diagnosticSummary());
    }

    /** Default request used when no SCREEN_CAPTURE request has been received. */
    static QdLinkV1ScreenRequest versionFallback(int acceptedWidth, int acceptedHeight) {
        // The header carries the 800x480 default; the session geometry comes from the accepted dimensions.
        QdVideoConfig config = new QdVideoConfig(acceptedWidth, acceptedHeight, 24, 2_764_800, 4);
        // Writes magic, type, total length and header size (both the fixed header size), subheader
        // offset 64 with sizes 28 and 88, and action 0, then the 800x480 request; the rate fields
        // stay zero.
        ByteBuffer b = ByteBuffer.allocate(QdLinkV1Codec.HEADER_BYTES); b.put(new byte[]{'!','B','I','N'}).putInt(QdLinkV1Codec.TYPE_SCREEN_CAPTURE)
                .putInt(QdLinkV1Codec.HEADER_BYTES).putInt(QdLinkV1Codec.HEADER_BYTES)
                .putInt(64).putInt(28).putInt(88).putInt(0); b.putInt(64, 800).putInt(68, 480);
        return new QdLinkV1ScreenRequest(b.array(), config, "STOCK_DEFAULTS_NO_SCREEN_CAPTURE; effective in-app VERSION geometry=" + config.diagnosticSummary());
    }

    public QdVideoConfig getConfig() { return config; }
    public String diagnosticSummary() { return diagnostic; }
    byte[] header() { return header.clone(); }

    private static void fullScreenRates(ByteBuffer out, int fps, int rate, int interval) {
        out.putInt(180, fps).putInt(184, rate).putInt(188, interval); // requested rates
        out.putInt(192, fps).putInt(196, rate).putInt(200, interval); // output rates
    }

    /**
     * Capture sizes must be even and within 40..4096 wide or 40..2160 high; e.g. a width of 1281
     * fails the odd-bit test.
     */
    private static int captureDimension(long value, boolean width) throws QdProtocolException {
        int max = width ? 4096 : 2160;
        if (value < 40 || value > max || (value & 1) != 0)
            throw new QdProtocolException("Unsupported V1 capture " + (width ? "width" : "height") + ": " + value + "; expected even 40.." + max);
        return (int) value;
    }

    private static int headerDimension(long value, String item) throws QdProtocolException {
        if (value < 1 || value > 8192) throw new QdProtocolException("Unsupported V1 " + item + ": " + value + "; expected 1..8192");
        return (int) value;
    }

    /**
     * Taking a long lets unsigned 32-bit fields above Integer.MAX_VALUE be rejected instead of
     * wrapping when narrowed to int.
     */
    private static int bounded(long value, int max, String item) throws QdProtocolException {
        if (value < 1 || value > max) throw new QdProtocolException("Unsupported V1 " + item + ": " + value);
        return (int) value;
    }
}
