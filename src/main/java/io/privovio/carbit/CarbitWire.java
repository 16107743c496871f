/*
 * Builds and parses Carbit message frames. mirror and pxc each return one little-endian framed
 * message, and video prefixes an access unit with its length. Parser reassembles a byte stream of
 * either framing into messages for a Consumer, keeping partial bytes between feed calls. Call
 * ended when the stream closes to detect a message left incomplete.
 */
package io.privovio.carbit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Carbit message framing for the mirror and PXC formats. */
final class CarbitWire {
    static final int MAX_BODY = 0x7fff;

    @FunctionalInterface
    interface Consumer {
        void message(int code, int arg0, byte[] body) throws IOException;
    }

    static ByteBuffer little(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Mirror: code(2), short body length(2), arg0(4), body. */
    static byte[] mirror(int code, byte[] body) {
        // Capping the body at 0x7fff keeps the length positive when Parser reads it back as a
        // signed short; e.g. a 10-byte body gives an 18-byte frame with arg0 written as 0.
        byte[] source = body == null ? new byte[0] : body;
        if (source.length > MAX_BODY) {
            throw new IllegalArgumentException("Mirror payload exceeds limit");
        }
        return ByteBuffer.allocate(8 + source.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) code)
                .putShort((short) source.length)
                .putInt(0)
                .put(source)
                .array();
    }

    /** PXC: code, total length, code xor total length, arg0, body. */
    static byte[] pxc(int code, byte[] body) {
        return pxc(code, body, 0);
    }

    static byte[] pxc(int code, byte[] body, int arg0) {
        byte[] source = body == null ? new byte[0] : body;
        // total includes the 16-byte header; e.g. code 5 with a 4-byte body gives total 20 and
        // check word 5 ^ 20 = 17.
        int total = 16 + source.length;
        return ByteBuffer.allocate(total)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(code)
                .putInt(total)
                .putInt(code ^ total)
                .putInt(arg0)
                .put(source)
                .array();
    }

    /** Length-prefixed Carbit video access unit. */
    static byte[] video(byte[] access) {
        return ByteBuffer.allocate(4 + access.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(access.length)
                .put(access)
                .array();
    }

    static final class Parser {
        private final boolean pxc;
        private final Consumer consumer;
        private final byte[] pending;
        private int count;

        Parser(boolean pxc, Consumer consumer) {
            this.pxc = pxc;
            this.consumer = consumer;
            int capacity = pxc ? 0x10000 : MAX_BODY;
            // Leaves room for the largest accepted message plus a header: PXC totals are at most
            // 0x10000 bytes and mirror bodies at most MAX_BODY.
            pending = new byte[capacity + 16];
        }

        void feed(byte[] input) throws IOException {
            int offset = 0;
            while (offset < input.length) {
                // Copies only as much as fits, then drains, so input longer than the buffer is
                // handled in pieces; copy is 0 only when the buffer is full and drain could not
                // consume a message.
                int copy = Math.min(input.length - offset, pending.length - count);
                if (copy == 0) {
                    throw new IOException("Carbit message exceeds limit");
                }
                System.arraycopy(input, offset, pending, count, copy);
                count += copy;
                offset += copy;
                drain();
            }
        }

        private void drain() throws IOException {
            int headerSize = pxc ? 16 : 8;
            while (count >= headerSize) {
                ByteBuffer header = little(pending);
                int code;
                int total;
                int arg0;
                if (pxc) {
                    code = header.getInt();
                    total = header.getInt();
                    int check = header.getInt();
                    // The PXC header is checked as soon as 16 bytes are buffered, before the body
                    // arrives.
                    if (total < 16 || total > 0x10000 || check != (code ^ total)) {
                        throw new IOException("Invalid PXC header");
                    }
                    arg0 = header.getInt();
                } else {
                    code = header.getShort() & 0xffff;
                    // Read as signed, so a length field of 0x8000 or more comes out negative and
                    // is rejected.
                    int bodyLength = header.getShort();
                    arg0 = header.getInt();
                    if (bodyLength < 0) {
                        throw new IOException("Invalid mirror body length");
                    }
                    total = headerSize + bodyLength;
                }
                if (count < total) {
                    return;
                }
                byte[] body = Arrays.copyOfRange(pending, headerSize, total);
                // The leftover bytes move to the front and count shrinks before the consumer runs,
                // so the buffer stays consistent even if the consumer throws.
                System.arraycopy(pending, total, pending, 0, count - total);
                count -= total;
                consumer.message(code, arg0, body);
            }
        }

        void ended() throws IOException {
            if (count != 0) {
                throw new IOException("Carbit stream ended during a message");
            }
        }
    }
}
