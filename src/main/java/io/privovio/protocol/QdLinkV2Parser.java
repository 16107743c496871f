package io.privovio.protocol;

import java.io.IOException;
import java.util.Objects;

/** Incremental bounded parser for V2 messages, whose header declares the body length. */
public final class QdLinkV2Parser {
    /** Covers header and body; the head unit sends only control and touch messages. */
    private static final int MAX_MESSAGE_BYTES = 65_536;
    private static final int HEADER = QdLinkV2Codec.HEADER_BYTES;
    /**
     * Holds the header until the declared length is known, then is replaced by an exact-size
     * array.
     */
    private byte[] message = new byte[HEADER];
    private int fullLength, received; private boolean failed;

    public interface Handler { void onFrame(QdLinkV2Frame frame) throws IOException; }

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
                int target = fullLength == 0 ? HEADER : fullLength;
                int take = Math.min(target - received, end - offset);
                System.arraycopy(input, offset, message, received, take); offset += take; received += take;
                // A header-only message is complete as soon as its header is read.
                if (fullLength == 0 && received == HEADER) readHeader();
                if (fullLength != 0 && received == fullLength) {
                    QdLinkV2Frame frame = new QdLinkV2Frame(message);
                    // State is reset before the handler runs. An exception from the handler still
                    // marks the parser failed.
                    message = new byte[HEADER]; fullLength = 0; received = 0; handler.onFrame(frame);
                }
            }
        } catch (IOException | RuntimeException e) { failed = true; throw e; }
    }

    /** Rejects a final truncated message. */
    public void endOfInput() throws QdProtocolException {
        if (failed) throw new QdProtocolException("Parser has failed");
        // Bytes of an unfinished message remain. This also marks the parser failed.
        if (received != 0) { failed = true; throw new QdProtocolException("Truncated QDLink V2 message"); }
    }

    /** Returns only numeric parser progress. */
    public String diagnosticState() { return "received=" + received + "; length=" + fullLength + "; failed=" + failed; }

    private void readHeader() throws QdProtocolException {
        if (message[0] != '5' || message[1] != 'A' || message[2] != '5' || message[3] != 'A') throw new QdProtocolException("Invalid QDLink V2 magic");
        long body = ((long) (message[8] & 255) << 24) | ((message[9] & 255) << 16) | ((message[10] & 255) << 8) | (message[11] & 255);
        if (body > MAX_MESSAGE_BYTES - HEADER) throw new QdProtocolException("QDLink V2 message length out of bounds: " + body);
        // body is at most 65,524 here, so the int cast is exact.
        fullLength = HEADER + (int) body; byte[] exact = new byte[fullLength]; System.arraycopy(message, 0, exact, 0, HEADER); message = exact;
    }
}
