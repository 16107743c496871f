/*
 * Holds an immutable, range-checked set of video encoding settings; the constructor throws
 * IllegalArgumentException for out-of-range values, and equality, hashing and text output all use
 * all five fields.
 */
package io.privovio.protocol;

import java.util.Objects;

public final class QdVideoConfig {
    private final int width;
    private final int height;
    private final int fps;
    private final int bitrate;
    private final int iframeIntervalSeconds;

    public QdVideoConfig(int width, int height, int fps, int bitrate, int iframeIntervalSeconds) {
        // Width and height go to QdLinkV2Codec.dimensions before any other check runs.
        QdLinkV2Codec.dimensions(width, height);
        // Checks run in order, so with both fps 0 and bitrate 0 the FPS message is the one thrown.
        if (fps < 1 || fps > 120) {
            throw new IllegalArgumentException("FPS must be 1..120");
        }
        if (bitrate < 1 || bitrate > 40_000_000) {
            throw new IllegalArgumentException("Bitrate must be 1..40000000");
        }
        if (iframeIntervalSeconds < 1 || iframeIntervalSeconds > 60) {
            throw new IllegalArgumentException("Keyframe interval must be 1..60 seconds");
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.iframeIntervalSeconds = iframeIntervalSeconds;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getIframeIntervalSeconds() {
        return iframeIntervalSeconds;
    }

    /**
     * For 1280, 720, 30, 2000000, 2 this gives "1280x720; fps=30; bitrate=2000000;
     * iframeIntervalSeconds=2".
     */
    public String diagnosticSummary() {
        return width + "x" + height
                + "; fps=" + fps
                + "; bitrate=" + bitrate
                + "; iframeIntervalSeconds=" + iframeIntervalSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if (!(o instanceof QdVideoConfig)) return false;
        QdVideoConfig config = (QdVideoConfig) o;
        return width == config.width
                && height == config.height
                && fps == config.fps
                && bitrate == config.bitrate
                && iframeIntervalSeconds == config.iframeIntervalSeconds;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal configs get equal hashes.
        return Objects.hash(width, height, fps, bitrate, iframeIntervalSeconds);
    }

    @Override
    public String toString() {
        return "QdVideoConfig{" + diagnosticSummary() + "}";
    }
}
