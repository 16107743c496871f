package io.privovio.protocol;

/** Incremental bounded parser for V2 messages, whose header declares the body length. */
public final class QdLinkV2Parser extends QdLinkParser<QdLinkV2Frame> {
    /** Covers header and body; the head unit sends only control and touch messages. */
    private static final int MAX_MESSAGE_BYTES = 65_536;
    private static final int HEADER = QdLinkV2Codec.HEADER_BYTES;

    public QdLinkV2Parser() { super(HEADER, "Truncated QDLink V2 message"); }

    @Override
    int messageLength(byte[] message) throws QdProtocolException {
        if (message[0] != '5' || message[1] != 'A' || message[2] != '5' || message[3] != 'A') throw new QdProtocolException("Invalid QDLink V2 magic");
        long body = uint(message, 8);
        if (body > MAX_MESSAGE_BYTES - HEADER) throw new QdProtocolException("QDLink V2 message length out of bounds: " + body);
        // body is at most 65,524 here, so the int cast is exact.
        return HEADER + (int) body;
    }

    @Override
    QdLinkV2Frame frame(byte[] message) { return new QdLinkV2Frame(message); }
}
