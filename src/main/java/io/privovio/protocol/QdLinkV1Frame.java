/*
 * Holds a private copy of one complete V1 message and reads its fields as big-endian 32-bit
 * integers at fixed offsets. The header accessors read without checks, while intAt, unsignedIntAt
 * and unsignedShortAt bounds-check through requireRange. huMessage decodes the ASCII-hex envelope
 * after the header with an HuReader that walks the same array in a fixed order: magic, flow id,
 * length, app id, logic id, item count, items, CRC.
 */
package io.privovio.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable view of one already-reassembled QDLink V1 message. */
public final class QdLinkV1Frame {
    private final byte[] b;

    /**
     * Cloning keeps later writes to the caller's array from changing this frame; bytes() clones
     * again on the way out.
     */
    QdLinkV1Frame(byte[] message) { b = message.clone(); }

    public int dataType() { return readInt(4); }
    public int action() { return readInt(28); }
    public int fullLength() { return b.length; }
    public int headerSize() { return readInt(12); }

    /** Returns a defensive copy. */
    public byte[] bytes() { return b.clone(); }
    public String diagnosticSummary() { return QdLinkV1Diagnostics.describePacket(b); }

    public int command() throws QdProtocolException {
        if (dataType() != QdLinkV1Codec.TYPE_CMD) throw new QdProtocolException("Not a V1 command");
        return intAt(68);
    }

    public int intAt(int offset) throws QdProtocolException { requireRange(offset, 4); return readInt(offset); }

    /**
     * Masks into a long, so bytes FF FF FF FF read as 4294967295 instead of -1.
     */
    public long unsignedIntAt(int offset) throws QdProtocolException { return intAt(offset) & 0xFFFF_FFFFL; }

    public int unsignedShortAt(int offset) throws QdProtocolException {
        requireRange(offset, 2);
        return ((b[offset] & 255) << 8) | (b[offset + 1] & 255);
    }

    /** Returns the HU message's logical command identifier. */
    public String huLogicId() throws QdProtocolException { return huMessage().logicId(); }

    /** Decodes the HU message body that follows the header. */
    public HuMessage huMessage() throws QdProtocolException {
        if (dataType() != QdLinkV1Codec.TYPE_HU_MSG) throw new QdProtocolException("Not a V1 HU message");
        long len64 = unsignedIntAt(64); int hs = headerSize();
        // 24 is the smallest envelope: 4 magic bytes, 2 flow id, 8 length, 2 and 2 string lengths,
        // 2 item count and 4 CRC, with empty strings and no items.
        if (len64 < 24 || len64 > b.length - hs) throw new QdProtocolException("QDLink V1 HU payload length out of bounds");
        int len = (int) len64;
        if (b[hs] != 'A' || b[hs + 1] != '6' || b[hs + 2] != 'A' || b[hs + 3] != '6')
            throw new QdProtocolException("Invalid QDLink V1 HU magic");
        // end is taken from the declared length, so every read stops there rather than at the end
        // of the message.
        int end = hs + len; HuReader reader = new HuReader(hs + 4, end);
        int flowId = (int) reader.hex(2);
        // The 8-digit envelope length must repeat the value at offset 64.
        if (reader.hex(8) != len) throw new QdProtocolException("QDLink V1 HU envelope length mismatch");
        String appId = reader.string(reader.hex(2));
        String logicId = reader.string(reader.hex(2));
        // Two hex digits cap the item count at 255; each item has an 8-digit length prefix.
        int dataCount = (int) reader.hex(2); List<String> data = new ArrayList<>(dataCount);
        for (int i = 0; i < dataCount; i++) data.add(reader.string(reader.hex(8)));
        // Exactly 4 bytes must remain for the CRC; extra bytes after the items are rejected.
        if (reader.position != end - 4) throw new QdProtocolException("Unexpected trailing QDLink V1 HU data");
        int expectedCrc = (int) reader.hex(4);
        // The CRC covers len - 4 bytes from the header end, from the magic through the last item.
        if (QdLinkV1Codec.crc16(b, hs, len - 4) != expectedCrc) throw new QdProtocolException("Invalid QDLink V1 HU CRC");
        return new HuMessage(flowId, appId, logicId, data);
    }

    private int readInt(int offset) {
        return ((b[offset] & 255) << 24)
                | ((b[offset + 1] & 255) << 16)
                | ((b[offset + 2] & 255) << 8)
                |  (b[offset + 3] & 255);
    }

    /**
     * Written as offset > length - width so the check cannot overflow as offset + width could.
     */
    private void requireRange(int offset, int width) throws QdProtocolException {
        if (offset < 0 || offset > b.length - width) throw new QdProtocolException("Truncated QDLink V1 field at " + offset);
    }

    /** Immutable decoded HU message. */
    public static final class HuMessage {
        private final int flowId; private final String appId, logicId; private final List<String> dataItems;
        private HuMessage(int flowId, String appId, String logicId, List<String> dataItems) {
            this.flowId = flowId; this.appId = appId; this.logicId = logicId; this.dataItems = Collections.unmodifiableList(dataItems);
        }
        public int flowId() { return flowId; }
        public String appId() { return appId; }
        public String logicId() { return logicId; }
        public List<String> dataItems() { return dataItems; }
    }

    /**
     * Non-static, so it reads the frame's array directly; position only moves forward.
     */
    private final class HuReader {
        private int position; private final int end;
        HuReader(int position, int end) { this.position = position; this.end = end; }
        /**
         * Reads width hex digits in either case, e.g. "001C" gives 28.
         */
        long hex(int width) throws QdProtocolException {
            if (end - position < width) throw new QdProtocolException("Truncated QDLink V1 HU field");
            long v = 0;
            for (int i = 0; i < width; i++) {
                int x = b[position++] & 255, n;
                if (x >= '0' && x <= '9') n = x - '0';
                else if (x >= 'A' && x <= 'F') n = x - 'A' + 10;
                else if (x >= 'a' && x <= 'f') n = x - 'a' + 10;
                else n = -1;
                if (n < 0) throw new QdProtocolException("Invalid QDLink V1 HU hex field");
                v = (v << 4) | n;
            }
            return v;
        }
        String string(long length) throws QdProtocolException {
            // Holds back 4 bytes for the CRC so a string cannot run into it.
            if (length > end - position - 4) throw new QdProtocolException("QDLink V1 HU string length out of bounds");
            try {
                // REPORT makes malformed UTF-8 throw instead of being replaced; position advances
                // only after a successful decode.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                String s = decoder.decode(ByteBuffer.wrap(b, position, (int) length)).toString();
                position += (int) length; return s;
            } catch (CharacterCodingException e) {
                throw new QdProtocolException("Invalid UTF-8 in QDLink V1 HU string", e);
            }
        }
    }
}
