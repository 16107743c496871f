/*
 * Frames V1 messages from a byte stream: messageLength checks the fixed prefix and returns the
 * declared total length, a multiple of 512 between the fixed header size and the configured cap,
 * and frame wraps each complete message.
 */
package io.privovio.protocol;

/** Incremental bounded parser for V1 messages, whose header declares the complete length. */
public final class QdLinkV1Parser extends QdLinkParser<QdLinkV1Frame> {
    public static final int DEFAULT_MAX_MESSAGE_BYTES = 65_536;
    private final int maxMessageBytes;

    public QdLinkV1Parser() { this(DEFAULT_MAX_MESSAGE_BYTES); }
    public QdLinkV1Parser(int maxMessageBytes) {
        // 64 goes to QdLinkParser as the prefix size; messageLength reads only offsets 0 to 27 of
        // it.
        super(64, "Truncated QDLink V1 message or padding");
        if (maxMessageBytes < QdLinkV1Codec.HEADER_BYTES || maxMessageBytes > 16 * 1024 * 1024) throw new IllegalArgumentException("Message bound must be 512..16777216");
        this.maxMessageBytes = maxMessageBytes;
    }

    @Override
    QdLinkV1Frame frame(byte[] message) { return new QdLinkV1Frame(message); }

    /** Reads the 64-byte prefix, which holds the complete length. */
    @Override
    int messageLength(byte[] message) throws QdProtocolException {
        if (message[0] != '!' || message[1] != 'B' || message[2] != 'I' || message[3] != 'N') throw new QdProtocolException("Invalid QDLink V1 magic");
        long size = uint(message, 8);
        // The & 511 test needs a multiple of 512: 1024 passes, 1000 (remainder 488) fails.
        if (size < QdLinkV1Codec.HEADER_BYTES || size > maxMessageBytes || (size & 511) != 0) throw new QdProtocolException("QDLink V1 message length out of bounds or unaligned: " + size);
        long headerSize = uint(message, 12);
        if (headerSize != QdLinkV1Codec.HEADER_BYTES) throw new QdProtocolException("Unsupported QDLink V1 header size: " + headerSize);
        long sub1Offset = uint(message, 16), sub1 = uint(message, 20), sub2 = uint(message, 24);
        // The first subheader must start at 64 and both must fit in the rest of the fixed header;
        // as longs the sum cannot overflow.
        if (sub1Offset != 64 || sub1 + sub2 > headerSize - sub1Offset) throw new QdProtocolException("QDLink V1 subheaders exceed the fixed header");
        return (int) size;
    }
}
