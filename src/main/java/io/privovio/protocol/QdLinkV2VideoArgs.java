/*
 * Holds one VIDEO_ARGS message's validated fields and turns them into an encoder configuration
 * when PLAY arrives, replacing zero rates with defaults.
 */
package io.privovio.protocol;

import java.util.Map;

/** Parsed VIDEO_ARGS parameters, applied when PLAY is requested. */
final class QdLinkV2VideoArgs {
    final int encoding;
    final int fps;
    final int bitrate;
    final int interval;
    final int width;
    final int height;
    QdLinkV2VideoArgs(Map<String, Object> p) throws QdProtocolException {
        // Width and Height are range-checked but only reported in diagnosticSummary; the encoder
        // always uses the display size from CAR_INFO.
        width = QdLinkV2Session.number(p, "Width", 0, 8192);
        height = QdLinkV2Session.number(p, "Height", 0, 8192);
        encoding = QdLinkV2Session.number(p, "EncodingType", 0, 255);
        fps = QdLinkV2Session.number(p, "FrameRate", 0, 120);
        bitrate = QdLinkV2Session.number(p, "BitRate", 0, 40_000_000);
        interval = QdLinkV2Session.number(p, "FrameInterval", 0, 60);
        // Only encodings 0 and 3 are accepted.
        if (encoding != 0 && encoding != 3) throw new QdProtocolException(
                "Unsupported VIDEO_ARGS EncodingType=" + encoding);
    }
    QdVideoConfig encoderConfig(int displayWidth, int displayHeight) {
        // Each zero field takes a default; for example, FrameRate 0, BitRate 5,000,000 and
        // FrameInterval 0 give 24 fps, 5,000,000 bit/s and interval 4.
        return new QdVideoConfig(displayWidth, displayHeight, fps == 0 ? 24 : fps,
                bitrate == 0 ? 2_764_800 : bitrate, interval == 0 ? 4 : interval);
    }
    String diagnosticSummary() {
        return "VIDEO_ARGS Width=" + width + "; Height=" + height + "; EncodingType=" + encoding
                + "; FrameRate=" + fps + "; BitRate=" + bitrate + "; FrameInterval=" + interval;
    }
}
