/*
 * Collects written bytes in a 512-byte array and passes them to the subclass through writeChunk.
 * The array is made on the first write, and after every hand-off a new array is made or the old
 * one dropped, never refilled, so a subclass may keep the array it receives. Data longer than the
 * whole capacity bypasses the array once pending bytes are flushed, which keeps output in write
 * order. Multi-byte values are stored through a ByteBuffer wrapping the same array, in its default
 * big-endian order.
 */
package org.torrebex.stream;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

abstract class BufferedOutput implements ByteWriter {
    /** Default buffer size. */
    private int capacity = 512;
    /** Internal buffer. */
    protected byte[] buffer;
    /** Byte offset in current buffer. */
    protected int count;
    /** Buffer wrapper. */
    private ByteBuffer wrapper;

    public BufferedOutput() {}

    private void allocate() {
        buffer = new byte[capacity];
        wrapper = ByteBuffer.wrap(buffer);
    }

    /**
     * Makes room for requested bytes, which callers keep at 9 or fewer, well under capacity; when
     * the space is short, the filled part is handed off and a new array is started.
     */
    private void ensureCapacity(int requested) throws IOException {
        if (buffer == null) {
            allocate();
        }
        else if (capacity - count < requested) {
            writeChunk(buffer, 0, count);
            buffer = new byte[capacity];
            wrapper = ByteBuffer.wrap(buffer);
            count = 0;
        }
    }

    @Override
    public void writeBytes(byte[] source, int offset, int length) throws IOException {
        if (buffer == null) {
            // With no array yet nothing is pending, so data larger than the capacity can go
            // straight out.
            if (capacity < length) {
                writeChunk(source, offset, length);
                return;
            }
            allocate();
        }

        // check capacity
        if (length <= capacity - count) {
            System.arraycopy(source, offset, buffer, count, length);
            count += length;
        }
        else {
            // Example: count 500, length 100: the 500 pending bytes are handed off, then the 100
            // are copied into a new array, leaving count at 100.
            if (length <= capacity) {
                writeChunk(buffer, 0, count);
                allocate();
                count = 0;
                System.arraycopy(source, offset, buffer, 0, length);
                count = length;
            }
            else {
                // Pending bytes must be handed off first so that they stay ahead of the oversized
                // data.
                flush();
                writeChunk(source, offset, length);
            }
        }
    }

    @Override
    public void writeBuffer(ByteBuffer buff) throws IOException {
        int length = buff.remaining();

        if (buffer == null) {
            if (capacity < length) {
                writeFromBuffer(buff);
                return;
            }
            allocate();
        }

        // check capacity
        if (length <= capacity - count) {
            // Relative get moves buff's position by length, marking those bytes consumed as
            // ByteWriter requires.
            buff.get(buffer, count, length);
            count += length;
        }
        else {
            if (length <= capacity) {
                writeChunk(buffer, 0, count);
                allocate();
                count = 0;
                buff.get(buffer, 0, length);
                count = length;
            }
            else {
                flush();
                writeFromBuffer(buff);
            }
        }
    }

    @Override
    public void writeByte(byte b) throws IOException {
        ensureCapacity(1);
        buffer[count++] = b;
    }

    @Override
    public void writeBytePair(byte x0, byte x1) throws IOException {
        ensureCapacity(2);

        buffer[count++] = x0;
        buffer[count++] = x1;
    }

    @Override
    public void writeByteAndShort(byte x, short s) throws IOException {
        ensureCapacity(3);

        buffer[count++] = x;
        // Absolute put at count leaves the wrapper's own position alone, so count is advanced by
        // hand.
        wrapper.putShort(count, s);
        count += 2;
    }

    @Override
    public void writeByteAndInt(byte x, int i) throws IOException {
        ensureCapacity(5);

        buffer[count++] = x;
        wrapper.putInt(count, i);
        count += 4;
    }

    @Override
    public void writeByteAndLong(byte x, long l) throws IOException {
        ensureCapacity(9);

        buffer[count++] = x;
        wrapper.putLong(count, l);
        count += 8;
    }

    @Override
    public void writeByteAndFloat(byte x, float f) throws IOException {
        ensureCapacity(5);

        buffer[count++] = x;
        wrapper.putFloat(count, f);
        count += 4;
    }

    @Override
    public void writeByteAndDouble(byte x, double d) throws IOException {
        ensureCapacity(9);

        buffer[count++] = x;
        wrapper.putDouble(count, d);
        count += 8;
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) {
            writeChunk(buffer, 0, count);
            // The array now belongs to the subclass, so it is dropped rather than overwritten; the
            // next write allocates again.
            buffer = null;
            count = 0;
        }
    }

    /**
     * Write contents of buffer via
     * {@link #writeChunk(byte[], int, int)}.
     * Buffer will be marked as fully read (position will be set to limit). This method is used to avoid
     * needless copying of buffer's data when it is backed by byte array.
     *
     * @param buffer buffer.
     * @throws IOException if write operation fails.
     */
    private void writeFromBuffer(ByteBuffer buffer) throws IOException {
        if (buffer.hasArray()) {
            // A heap buffer's backing array is handed off directly, offset by arrayOffset plus
            // position since the buffer may be a slice; moving position to limit then marks it
            // consumed.
            writeChunk(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            ((Buffer) buffer).position(buffer.limit());
        }
        else {
            // copy data
            byte[] source = new byte[buffer.remaining()];
            // Direct or read-only buffers expose no array, so their bytes are copied out first.
            buffer.get(source);
            writeChunk(source, 0, source.length);
        }
    }

    /**
     * Writes <code>length</code> bytes of <code>data</code> starting with offset <code>offset</code>.
     *
     * @param data    data.
     * @param offset  offset.
     * @param length  length.
     * @return implementation-defined flag.
     * @throws IOException if write operation fails.
     */
    protected abstract boolean writeChunk(byte[] data, int offset, int length) throws IOException;
}
