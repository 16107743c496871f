package io.privovio.protocol;

import java.io.IOException;
import java.util.Objects;

/** Incremental bounded parser for V1 messages, whose header declares the complete length. */
public final class QdLinkV1Parser {
    public static final int DEFAULT_MAX_MESSAGE_BYTES = 65_536;
    private final int maxMessageBytes;
    /**
     * Holds the 64-byte prefix until the declared length is known, then is replaced by an
     * exact-size array.
     */
    private byte[] message = new byte[64];
    private int fullLength, received; private boolean failed;

    public QdLinkV1Parser() { this(DEFAULT_MAX_MESSAGE_BYTES); }
    public QdLinkV1Parser(int maxMessageBytes) {
        // 512 is the fixed header size and so the smallest legal message.
        if (maxMessageBytes < 512 || maxMessageBytes > 16 * 1024 * 1024) throw new IllegalArgumentException("Message bound must be 512..16777216");
        this.maxMessageBytes = maxMessageBytes;
    }

    public interface Handler { void onFrame(QdLinkV1Frame frame) throws IOException; }

    public void receive(byte[] input, int offset, int length, Handler handler) throws IOException {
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
                int target = fullLength == 0 ? 64 : fullLength;
                int take = Math.min(target - received, end - offset);
                System.arraycopy(input, offset, message, received, take); offset += take; received += take;
                if (fullLength == 0 && received == 64) readHeader();
                if (fullLength != 0 && received == fullLength) {
                    QdLinkV1Frame frame = new QdLinkV1Frame(message);
                    // State is reset before the handler runs. An exception from the handler still
                    // marks the parser failed.
                    message = new byte[64]; fullLength = 0; received = 0; handler.onFrame(frame);
                }
            }
        } catch (IOException | RuntimeException e) { failed = true; throw e; }
    }

    /** Rejects a final truncated message. */
    public void endOfInput() throws QdProtocolException {
        if (failed) throw new QdProtocolException("Parser has failed");
        // Bytes of an unfinished message remain. This also marks the parser failed.
        if (received != 0) { failed = true; throw new QdProtocolException("Truncated QDLink V1 message or padding"); }
    }

    /** Returns only numeric parser progress. */
    public String diagnosticState() { return "received=" + received + "; length=" + fullLength + "; failed=" + failed; }

    private void readHeader() throws QdProtocolException {
        if (message[0] != '!' || message[1] != 'B' || message[2] != 'I' || message[3] != 'N') throw new QdProtocolException("Invalid QDLink V1 magic");
        long size = uint(8);
        // Length must be a multiple of 512: 1024 is accepted, 600 is not.
        if (size < 512 || size > maxMessageBytes || (size & 511) != 0) throw new QdProtocolException("QDLink V1 message length out of bounds or unaligned: " + size);
        long headerSize = uint(12);
        if (headerSize != 512) throw new QdProtocolException("Unsupported QDLink V1 header size: " + headerSize);
        long sub1Offset = uint(16), sub1 = uint(20), sub2 = uint(24);
        // Subheaders start at 64 and share the remaining 448 header bytes. The long sum cannot
        // overflow.
        if (sub1Offset != 64 || sub1 + sub2 > headerSize - sub1Offset) throw new QdProtocolException("QDLink V1 subheaders exceed the fixed header");
        // size is at most 16,777,216 here, so the int cast is exact.
        fullLength = (int) size; byte[] exact = new byte[fullLength]; System.arraycopy(message, 0, exact, 0, 64); message = exact;
    }

    private long uint(int offset) { return ((long) (message[offset] & 255) << 24) | ((long) (message[offset + 1] & 255) << 16) | ((message[offset + 2] & 255) << 8) | (message[offset + 3] & 255); }
}
