package org.torrebex.stream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bytes are consumed through read, readTo and readByte. The peek and number-reading methods below
 * leave the position as it is.
 */
public interface ByteSource extends Closeable {
    /**
     * Read up to <code>length</code> bytes from this stream into the array.
     * If data in active buffer is less then requested then stream attempts to copy data across all incoming buffers.
     *
     * @param data   byte array.
     * @param offset byte offset.
     * @param length count of bytes.
     * @return actual count of copied bytes.
     * @throws IOException if reading data fails.
     */
    public int read(byte[] data, int offset, int length) throws IOException;

    /**
     * Read exactly <code>length</code> bytes from this stream into <code>consumer</code> on condition that
     * active buffer contains required number of bytes.
     *
     * @param consumer consumer.
     * @param length   byte count.
     * @return <code>true</code> if read was successful, <code>false</code> otherwise.
     * @throws java.io.IOException if reading data fails.
     */
    public boolean readTo(BufferConsumer consumer, int length) throws IOException;

    /**
     * Read <code>byte</code>.
     *
     * @return <code>byte</code> read from stream.
     * @throws java.io.IOException if reading data fails.
     */
    public byte readByte() throws IOException;

    /** Discard buffered data. */
    public void discardBuffered();

    /* NO ADVANCE */

    public byte peekByte() throws IOException;

    /**
     * These read by peeking. Nothing is consumed until discardBuffered() skips the bytes of the
     * last peek, as ChunkedByteSource does through pendingSkip.
     */
    public short readShort() throws IOException;

    public int readInt() throws IOException;

    public long readLong() throws IOException;

    public float readFloat() throws IOException;

    public double readDouble() throws IOException;
}
