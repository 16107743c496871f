package io.privovio.protocol;

import java.io.IOException;
import java.util.Objects;

/**
 * The incremental bounded receive loop of both QDLink versions: a fixed-size header, read first,
 * declares the message's full length.
 */
abstract class QdLinkParser<F> {
    private final int headerBytes;
    private final String truncated;
    /**
     * Holds the header until the declared length is known, then is replaced by an exact-size
     * array.
     */
    private byte[] message;
    private int fullLength, received; private boolean failed;

    QdLinkParser(int headerBytes, String truncated) {
        this.headerBytes = headerBytes;
        this.truncated = truncated;
        message = new byte[headerBytes];
    }

    public interface Handler<F> { void onFrame(F frame) throws IOException; }

    /** Checks a complete header and returns the message's full length, header included. */
    abstract int messageLength(byte[] header) throws QdProtocolException;

    abstract F frame(byte[] message);

    public void receive(byte[] input, int offset, int length, Handler<F> handler) throws IOException {
        Objects.requireNonNull(input); Objects.requireNonNull(handler);
        // Written as offset > input.length - length so that a large offset + length cannot
        // overflow.
        if (offset < 0 || length < 0 || length > input.length || offset > input.length - length) throw new IndexOutOfBoundsException("Invalid input range");
        // Failure is permanent; a parser never resynchronizes mid-stream.
        if (failed) throw new QdProtocolException("Parser failed; reconnect with a new parser");
        int end = offset + length;
        try {
            while (offset < end) {
                // Copies only up to the current target, so bytes of the next message stay in input
                // for the next pass of the loop.
                int target = fullLength == 0 ? headerBytes : fullLength;
                int take = Math.min(target - received, end - offset);
                System.arraycopy(input, offset, message, received, take); offset += take; received += take;
                // A header-only message is complete as soon as its header is read.
                if (fullLength == 0 && received == headerBytes) {
                    fullLength = messageLength(message); byte[] exact = new byte[fullLength]; System.arraycopy(message, 0, exact, 0, headerBytes); message = exact;
                }
                if (fullLength != 0 && received == fullLength) {
                    F frame = frame(message);
                    // State is reset before the handler runs. An exception from the handler still
                    // marks the parser failed.
                    message = new byte[headerBytes]; fullLength = 0; received = 0; handler.onFrame(frame);
                }
            }
        } catch (IOException | RuntimeException e) { failed = true; throw e; }
    }

    /** Rejects a final truncated message. */
    public void endOfInput() throws QdProtocolException {
        if (failed) throw new QdProtocolException("Parser has failed");
        // Bytes of an unfinished message remain. This also marks the parser failed.
        if (received != 0) { failed = true; throw new QdProtocolException(truncated); }
    }

    /** Returns only numeric parser progress. */
    public String diagnosticState() { return "received=" + received + "; length=" + fullLength + "; failed=" + failed; }

    /** The big-endian unsigned 32-bit field at offset. */
    static long uint(byte[] message, int offset) { return ((long) (message[offset] & 255) << 24) | ((long) (message[offset + 1] & 255) << 16) | ((message[offset + 2] & 255) << 8) | (message[offset + 3] & 255); }
}
