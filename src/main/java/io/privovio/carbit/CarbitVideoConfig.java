/*
 * Immutable video stream settings tied to one stream generation; withGeneration copies every field
 * into a new instance that differs only in generation.
 */
package io.privovio.carbit;

/** Video streaming parameters. */
public final class CarbitVideoConfig {
    public final int width;
    public final int height;
    /** Frame rate as requested; 0 means unspecified, in which case {@link #fps} falls back to 30. */
    public final int requestedFps;
    public final int fps;
    public final int bitRate;
    public final int displayId;
    public final int orientation;
    public final int touchMode;
    /** Fixed, non-adaptive bitrate. */
    public final boolean fixedBitRate;
    /** Encoded stream generation this configuration belongs to. */
    public final long generation;
    public final int supportCodec;

    CarbitVideoConfig(
            int width, int height, int fps, int bitRate,
            int displayId, int orientation, int touchMode,
            boolean fixedBitRate, long generation) {
        // Sets supportCodec to 0.
        this(width, height, fps, bitRate, displayId, orientation, touchMode, 0, fixedBitRate, generation);
    }

    CarbitVideoConfig(
            int width, int height, int fps, int bitRate,
            int displayId, int orientation, int touchMode, int supportCodec,
            boolean fixedBitRate, long generation) {
        this.width = width;
        this.height = height;
        requestedFps = fps;
        // A requested rate of 0 becomes 30 here, while requestedFps keeps the 0.
        this.fps = fps == 0 ? 30 : fps;
        this.bitRate = bitRate;
        this.displayId = displayId;
        this.orientation = orientation;
        this.touchMode = touchMode;
        this.fixedBitRate = fixedBitRate;
        this.generation = generation;
        this.supportCodec = supportCodec;
    }

    /**
     * Passes requestedFps rather than fps so an unspecified rate stays 0 in the copy; e.g. a
     * config built with fps 0 yields a copy again holding requestedFps 0 and fps 30.
     */
    CarbitVideoConfig withGeneration(long newGeneration) {
        return new CarbitVideoConfig(
                width, height, requestedFps, bitRate, displayId, orientation, touchMode, supportCodec, fixedBitRate, newGeneration);
    }
}
