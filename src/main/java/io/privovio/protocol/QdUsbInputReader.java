package io.privovio.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/** Reads at most one 512-byte chunk per call from a USB input stream. */
public final class QdUsbInputReader {
    @FunctionalInterface public interface ChunkHandler { void onChunk(byte[] chunk, int offset, int length) throws IOException; }
    /**
     * Overwritten on every call, so a handler that keeps the array later sees other data.
     */
    private final byte[] buffer = new byte[512];
    /** Reuses one bounded buffer; the handler must consume the view immediately. */
    public int readOnce(InputStream input, ChunkHandler handler) throws IOException {
        Objects.requireNonNull(input); Objects.requireNonNull(handler);
        // The handler runs only for n > 0. A -1 at end of stream, or a 0, is returned without
        // calling it.
        int n = input.read(buffer, 0, buffer.length);
        if (n > 0) handler.onChunk(buffer, 0, n);
        return n;
    }
}
