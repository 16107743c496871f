/*
 * Serves single-byte and array reads from one internal buffer, which refill replaces only after
 * every buffered byte is consumed. Close is tracked by an atomic flag that is checked before and
 * after each blocking read of the wrapped stream.
 */
package io.privovio.carbit;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 以 64 KiB 的大块读取缓冲附件输入流，关闭后所有读取都会抛出 {@link IOException}。
 */
final class AccessoryReadBuffer extends InputStream {
    private static final int BULK_READ_BYTES = 64 * 1024;

    private final InputStream input;
    private final byte[] buffer = new byte[BULK_READ_BYTES];
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * offset is the next unread index and count the valid length; offset == count, including the
     * initial 0,0, means the buffer is exhausted.
     */
    private int offset;
    private int count;

    AccessoryReadBuffer(InputStream input) {
        if (input == null) throw new NullPointerException("Accessory input");
        this.input = input;
    }

    @Override public int read() throws IOException {
        ensureOpen();
        if (offset == count && !refill()) return -1;
        // Rechecked because close may happen while refill blocks, so buffered bytes are not
        // returned after close.
        ensureOpen();
        return buffer[offset++] & 0xff;
    }

    @Override public int read(byte[] target, int off, int len) throws IOException {
        if (target == null) throw new NullPointerException("Read target");
        if (off < 0 || len < 0 || off > target.length - len) throw new IndexOutOfBoundsException();
        if (len == 0) return 0;
        ensureOpen();
        if (offset == count && !refill()) return -1;
        ensureOpen();
        // Copies only what is already buffered, without a second refill, so a short count does not
        // mean end of stream.
        int copied = Math.min(len, count - offset);
        System.arraycopy(buffer, offset, target, off, copied);
        offset += copied;
        return copied;
    }

    private boolean refill() throws IOException {
        int zeroReads = 0;
        while (true) {
            ensureOpen();
            int read = input.read(buffer, 0, buffer.length);
            ensureOpen();
            if (read < 0) {
                offset = 0;
                count = 0;
                return false;
            }
            if (read == 0) {
                zeroReads++;
                // The seventeenth consecutive zero-length read aborts.
                if (zeroReads > 16) {
                    throw new IOException("Accessory input made no progress");
                }
                continue;
            }
            if (read > buffer.length) {
                throw new IOException("Invalid accessory read size");
            }
            offset = 0;
            count = read;
            return true;
        }
    }

    private void ensureOpen() throws IOException {
        if (closed.get()) {
            throw new IOException("Accessory input is closed");
        }
    }

    @Override public void close() throws IOException {
        if (closed.compareAndSet(false, true)) {
            // Only the first close reaches the wrapped stream; later calls do nothing.
            input.close();
        }
    }
}
