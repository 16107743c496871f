/*
 * Encodes and decodes ADB packets on byte streams. read and AoaReader.read take a 24-byte header
 * through readHeader, then readBody checks the magic and length, fills the payload with readFully
 * and may verify the byte-sum checksum. write emits the same layout and flushes after each packet.
 * AoaReader counts skipped all-zero headers per instance, so the count covers everything read
 * through that one reader.
 */
package io.privovio.carbit;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One ADB packet: a 24-byte little-endian header followed by its payload. */
final class AdbPacket {
    static final int CNXN = 0x4e584e43;
    static final int AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int VERSION = 0x01000000;
    /**
     * Upper bound on the header's length field; larger or negative lengths are rejected before any
     * payload buffer is allocated.
     */
    static final int MAX_PAYLOAD = 262_144;

    final int command;
    final int arg0;
    final int arg1;
    final byte[] payload;
    /**
     * Holds the checksum as stated in a received header, or as computed by the public constructor,
     * with 0 for a null payload.
     */
    final int declaredChecksum;

    AdbPacket(int command, int arg0, int arg1, byte[] payload) {
        this(command, arg0, arg1, payload, payload == null ? 0 : checksum(payload));
    }

    private AdbPacket(
            int command,
            int arg0,
            int arg1,
            byte[] payload,
            int declaredChecksum) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.payload = payload == null ? new byte[0] : payload;
        this.declaredChecksum = declaredChecksum;
    }

    /**
     * Returns null only when the stream ends cleanly before a header. With ignoreZeroChecksum, a
     * header checksum of 0, which write produces when omitChecksum is set, is accepted without
     * verifying the payload.
     */
    static AdbPacket read(InputStream in, boolean ignoreZeroChecksum)
            throws IOException {
        byte[] header = readHeader(in);
        if (header == null) {
            return null;
        }
        return readBody(in, header, false, ignoreZeroChecksum);
    }

    /**
     * Reads packets while skipping all-zero headers. More than four such headers over the
     * reader's lifetime is treated as a stream error.
     */
    static final class AoaReader {
        private final InputStream input;
        private int zeroRecords;

        AoaReader(InputStream input) {
            this.input = input;
        }

        int zeroRecords() {
            return zeroRecords;
        }

        AdbPacket read() throws IOException {
            for (;;) {
                byte[] header = readHeader(input);
                if (header == null) {
                    return null;
                }
                // An all-zero header would fail the magic check in readBody, since 0 is not the
                // complement of command 0, so it is skipped here. Good packets do not reset the
                // count, so the fifth zero header this reader sees throws.
                boolean zero = true;
                for (byte value : header) {
                    if (value != 0) {
                        zero = false;
                        break;
                    }
                }
                if (!zero) {
                    // Payload checksums are never verified on this path.
                    return readBody(input, header, true, false);
                }
                if (++zeroRecords > 4) {
                    throw new IOException("Carbit ADB zero-header limit exceeded");
                }
            }
        }
    }

    /** Returns null on clean EOF; a partial header remains a stream error. */
    private static byte[] readHeader(InputStream in) throws IOException {
        byte[] header = new byte[24];
        // Reading one byte first separates a clean end of stream (null) from a header cut short,
        // which readFully reports as EOFException.
        int first = in.read();
        if (first < 0) {
            return null;
        }
        header[0] = (byte) first;
        readFully(in, header, 1, header.length - 1);
        return header;
    }

    private static AdbPacket readBody(
            InputStream in,
            byte[] header,
            boolean ignoreDeclaredChecksum,
            boolean ignoreZeroChecksum) throws IOException {
        ByteBuffer wrapped = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = wrapped.getInt();
        int arg0 = wrapped.getInt();
        int arg1 = wrapped.getInt();
        int length = wrapped.getInt();
        int checksum = wrapped.getInt();
        int magic = wrapped.getInt();
        // The sixth word must be the bitwise complement of the command; e.g. command 0x00000001
        // needs magic 0xfffffffe.
        if (magic != (command ^ 0xffffffff)) {
            throw new IOException("Invalid ADB command magic");
        }
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("ADB payload exceeds limit");
        }
        byte[] payload = new byte[length];
        readFully(in, payload, 0, length);
        // The payload is read in full before this check, so a checksum mismatch throws with the
        // stream already positioned at the next header.
        if (!ignoreDeclaredChecksum
                && !(ignoreZeroChecksum && checksum == 0)
                && checksum(payload) != checksum) {
            throw new IOException("Invalid ADB payload checksum");
        }
        return new AdbPacket(command, arg0, arg1, payload, checksum);
    }

    void write(OutputStream out) throws IOException {
        write(out, false);
    }

    void write(OutputStream out, boolean omitChecksum) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1)
                .putInt(payload.length)
                .putInt(omitChecksum ? 0 : checksum(payload))
                .putInt(command ^ 0xffffffff);
        out.write(header.array());
        out.write(payload);
        out.flush();
    }

    /**
     * Sums the bytes as unsigned values, wrapping on int overflow; e.g. bytes 0x01 and 0xff give 1
     * + 255 = 256, and an empty array gives 0.
     */
    static int checksum(byte[] value) {
        int sum = 0;
        for (byte b : value) {
            sum += b & 0xff;
        }
        return sum;
    }

    static void readFully(InputStream in, byte[] buffer, int offset, int length)
            throws IOException {
        // A read returning 0 is retried up to 16 times in a row, and the 17th consecutive empty
        // read throws; any progress resets the count. A length of 0 returns at once.
        int stagnant = 0;
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException("Truncated ADB packet");
            }
            if (read == 0) {
                if (++stagnant > 16) {
                    throw new IOException("ADB input made no progress");
                }
                continue;
            }
            stagnant = 0;
            offset += read;
            length -= read;
        }
    }
}
