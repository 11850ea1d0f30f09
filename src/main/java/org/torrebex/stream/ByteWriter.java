package org.torrebex.stream;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Multi-byte values follow a one-byte prefix, so writeByteAndShort, Int, Long, Float and Double
 * write 3, 5, 9, 5 and 9 bytes. Byte order is left to implementations, and BufferedOutput writes
 * big-endian. writeBuffer consumes its argument, and an array passed to writeBytes may be kept by
 * reference rather than copied.
 */
public interface ByteWriter extends Closeable, Flushable {
    /* Writing methods. */

    /**
     * Writes <code>count</code> bytes of <code>bytes</code> starting with offset <code>offset</code>.
     *
     * @param bytes  bytes.
     * @param offset offset.
     * @param count  count.
     * @throws IOException if write operation fails.
     */
    public void writeBytes(byte[] bytes, int offset, int count) throws IOException;

    /**
     * Writes data of buffer into output stream, between {@link java.nio.ByteBuffer#position()}
     * and {@link java.nio.ByteBuffer#limit()}.
     * After method returns its position will be set to value of limit.
     *
     * @param buffer buffer.
     * @throws IOException if write operation fails.
     */
    public void writeBuffer(ByteBuffer buffer) throws IOException;

    /* Fast writing methods. */

    /**
     * Writes byte into stream.
     *
     * @param b a byte.
     * @throws IOException if write operation fails.
     */
    public void writeByte(byte b) throws IOException;

    /**
     * Writes two bytes into stream: <code>x0</code> first, then <code>x1</code>.
     *
     * @param x0 first byte.
     * @param x1 second byte.
     * @throws IOException if write operation fails.
     */
    public void writeBytePair(byte x0, byte x1) throws IOException;

    /**
     * Writes first byte and then remaining as short.
     *
     * @param x byte.
     * @param s remaining bytes.
     */
    public void writeByteAndShort(byte x, short s) throws IOException;

    /**
     * Writes first byte and then remaining as int.
     *
     * @param x byte.
     * @param i remaining bytes.
     */
    public void writeByteAndInt(byte x, int i) throws IOException;

    /**
     * Writes first byte and then remaining as long.
     *
     * @param x byte.
     * @param l remaining bytes.
     */
    public void writeByteAndLong(byte x, long l) throws IOException;

    /**
     * Writes first byte and then remaining as float.
     *
     * @param x byte.
     * @param f remaining bytes.
     */
    public void writeByteAndFloat(byte x, float f) throws IOException;

    /**
     * Writes first byte and then remaining as double.
     *
     * @param x byte.
     * @param d remaining bytes.
     */
    public void writeByteAndDouble(byte x, double d) throws IOException;
}
