package io.privovio.protocol;

/** Encoder snapshot no longer matches the active video configuration. */
public final class QdStaleVideoConfigException extends QdProtocolException {
    /**
     * Its own type lets callers drop the frame and re-read getVideoConfig().
     */
    public QdStaleVideoConfigException() {
        super("Stale QDLink video configuration; discard the old encoder frame");
    }
}
