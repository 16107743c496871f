/*
 * Feeds byte arrays to a fresh QdLinkV2Parser in each test (JUnit makes a new instance per test)
 * and collects finished frames in a list through frames::add. The frames are built by
 * QdLinkV2Codec, so the tests also check that codec and parser agree. Some tests corrupt one byte
 * first, then expect QdProtocolException from receive, from endOfInput, or only when json()
 * decodes the body. badDimensionsAreRejected checks the codec's size limits on their own.
 */
package io.privovio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Framing rules and error paths of the V2 parser and codec. */
public class QdLinkV2ParserTest {
    private final QdLinkV2Parser parser = new QdLinkV2Parser();
    private final List<QdLinkV2Frame> frames = new ArrayList<>();

    @Test
    public void framesSplitAndJoinedAnyWayComeOutWhole() throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(QdLinkV2Codec.heartbeat());
        joined.write(QdLinkV2Codec.videoSupport(5));
        byte[] bytes = joined.toByteArray();
        // Five-byte chunks cut through the 12-byte headers and the JSON bodies, so the parser must
        // carry partial frames across calls; Math.min shortens the final chunk.
        for (int i = 0; i < bytes.length; i += 5) parser.receive(bytes, i, Math.min(5, bytes.length - i), frames::add);
        // endOfInput throws only if a frame is left half-read, and here both frames are complete.
        parser.endOfInput();
        assertEquals(2, frames.size());
        assertEquals("{\"CMD\":\"HEARTBEAT\",\"PARA\":{}}", frames.get(0).json());
        assertEquals("{\"CMD\":\"VIDEO_SUP_RSP\",\"PARA\":{\"VideoFormat\":5,\"Supported\":0}}", frames.get(1).json());
    }

    @Test
    public void badMagicFailsAndTheParserStaysFailed() throws Exception {
        byte[] frame = QdLinkV2Codec.heartbeat();
        // Byte 3 is the last byte of the 5A5A magic.
        frame[3] = 'B';
        assertThrows(QdProtocolException.class, () -> parser.receive(frame, 0, frame.length, frames::add));
        // After the failure even an intact heartbeat is refused, and neither call delivers a
        // frame.
        byte[] good = QdLinkV2Codec.heartbeat();
        assertThrows(QdProtocolException.class, () -> parser.receive(good, 0, good.length, frames::add));
        assertEquals(0, frames.size());
    }

    @Test
    public void oversizeBodyIsRejectedFromTheHeader() {
        // 65,524 body bytes fill the 65,536 bound with the header; one more is too many.
        byte[] header = {'5', 'A', '5', 'A', 1, 1, 0, 0, 0, 0, (byte) 0xff, (byte) 0xf5};
        // The header's final bytes give 0xfff5 = 65,525, and receive throws on the header alone,
        // before any body byte arrives.
        assertThrows(QdProtocolException.class, () -> parser.receive(header, 0, header.length, frames::add));
    }

    @Test
    public void partialFrameAtEndOfInputIsAnError() throws Exception {
        byte[] frame = QdLinkV2Codec.heartbeat();
        // All bytes but the last: receive only holds the partial frame, and endOfInput is what
        // reports it.
        parser.receive(frame, 0, frame.length - 1, frames::add);
        assertThrows(QdProtocolException.class, parser::endOfInput);
        assertEquals(0, frames.size());
    }

    @Test
    public void invalidUtf8JsonIsAProtocolError() throws Exception {
        byte[] frame = QdLinkV2Codec.heartbeat();
        // The byte 0xff never appears in valid UTF-8, so the parser still delivers the frame and
        // only json() fails.
        frame[frame.length - 3] = (byte) 0xff;
        parser.receive(frame, 0, frame.length, frames::add);
        assertThrows(QdProtocolException.class, () -> frames.get(0).json());
    }

    @Test
    public void badDimensionsAreRejected() {
        // Sides of 0 and 8193 are rejected, and videoFrame rejects a width of 8193 the same way.
        assertThrows(IllegalArgumentException.class, () -> QdLinkV2Codec.dimensions(0, 480));
        assertThrows(IllegalArgumentException.class, () -> QdLinkV2Codec.dimensions(800, 8193));
        assertThrows(IllegalArgumentException.class,
                () -> QdLinkV2Codec.videoFrame(new byte[] {0, 0, 0, 1, 0x65}, 8193, 480, 30));
    }
}
