/*
 * Reads bytes from a queue of appended arrays, each wrapped without copying as a ByteBuffer, and
 * drops a chunk once its bytes are consumed. readByte, read and readTo consume data; peekByte and
 * readShort through readDouble only look at the next bytes and record their length in pendingSkip,
 * so a caller must call discardBuffered afterwards to move past them. Values spanning chunks are
 * assembled in an 8-byte scratch array. When retainedCapacity is non-negative the last buffer is
 * kept, emptied, instead of being removed, and new arrays are queued ahead of it.
 */
package org.torrebex.stream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public final class ChunkedByteSource extends AbstractReader {
    /** Retained capacity of last buffer. */
    private int retainedCapacity = -1;
    /** Byte count of the last peek, skipped by discardBuffered(). */
    private int pendingSkip;
    /** Chunks in a list. */
    private LinkedList<ByteBuffer> chunks = new LinkedList<ByteBuffer>();
    private final int chunkSize = 512;
    /**
     * Eight bytes fits the widest peek, a long or double, when it has to be assembled across
     * chunks.
     */
    private byte[] scratch = new byte[8];
    /**
     * Its position stays 0 because only absolute gets are used on it, so reading at position()
     * starts at scratch[0].
     */
    private ByteBuffer scratchBuffer = ByteBuffer.wrap(scratch);

    @Override
    public final int read(byte[] b, int off, int len) throws EOFException {
        if (chunks.isEmpty()) return 0;

        ByteBuffer buffer;
        int remainingLength = len;
        int currentOffset = off;
        // Example: chunks of 3 and 5 bytes, len 6: the first gives 3 and is removed, then 3 < 5 so
        // the second gives 3 and 6 is returned.
        do {
            buffer = chunks.peekFirst();
            // is current buffer is big enough?
            if (remainingLength < buffer.remaining()) {
                buffer.get(b, currentOffset, remainingLength);
                advance(remainingLength);
                return len;
            }
            else {
                int remaining = buffer.remaining();
                buffer.get(b, currentOffset, remaining);
                advance(remaining);
                remainingLength -= remaining;
                currentOffset += remaining;
            }
        }
        while (advanceChunk(buffer));

        // Reached only after the last chunk was drained, so the result may fall short of len.
        return len - remainingLength;
    }

    @Override
    public final boolean readTo(BufferConsumer consumer, int length) throws IOException {
        ByteBuffer buffer = chunks.peekFirst();

        if (buffer == null) throw new EndOfDataException();

        // Only the head buffer is offered, so data split across chunks gives false with nothing
        // consumed, even when enough bytes are queued.
        if (buffer.remaining() < length) {
            /* not enough data */
            return false;
        }

        int position = buffer.position();
        int limit = buffer.limit();
        int end = position + length;
        try {
            ((Buffer) buffer).limit(end);
            // With the limit lowered to end, the consumer sees exactly length bytes; the limit is
            // restored and position set to end afterwards, whatever the consumer did.
            consumer.consume(buffer);
            advance(length);
        }
        catch (Throwable e) {
            // restore buffer state on failure
            ((Buffer) buffer).limit(limit);
            ((Buffer) buffer).position(position);

            // On failure the buffer is restored and the error rethrown, leaving those bytes
            // unread.
            if (buffer.remaining() == 0) advanceChunk(buffer);
            throw e;
        }
        ((Buffer) buffer).limit(limit);
        ((Buffer) buffer).position(end);

        // check whether buffer is empty
        if (buffer.remaining() == 0) advanceChunk(buffer);

        return true;
    }

    @Override
    public final byte readByte() throws EOFException {
        ByteBuffer buffer = chunks.peekFirst();

        // check buffer
        if (buffer == null || buffer.remaining() == 0) throw new EndOfDataException();

        byte x = buffer.get();
        advance();

        // check whether buffer is empty
        if (buffer.remaining() == 0) advanceChunk(buffer);

        return x;
    }

    @Override
    public final void discardBuffered() {
        if (chunks.isEmpty()) return;

        ByteBuffer buffer;
        // Skips the bytes recorded by the last peek, crossing chunks as read does; e.g. after
        // readInt with 1 byte in the head and 7 in the next, the head is removed and the next
        // moves forward 3.
        int remainingLength = pendingSkip;

        // recalculate buffers
        do {
            buffer = chunks.peekFirst();
            // is current buffer is big enough?
            if (remainingLength < buffer.remaining()) {
                ((Buffer) buffer).position(buffer.position() + remainingLength);
                break;
            }
            else {
                remainingLength -= buffer.remaining();
                ((Buffer) buffer).position(buffer.position() + buffer.remaining());
            }
        }
        while (advanceChunk(buffer));
        advance(pendingSkip);
        // Reset so that a second call with no new peek skips nothing.
        pendingSkip = 0;
    }

    /**
     * Called once the head buffer is exhausted; returns true only when another chunk follows. A
     * lone last chunk is reset to empty and kept when retention is on, otherwise removed.
     */
    private boolean advanceChunk(ByteBuffer buffer) {
        if (chunks.size() == 1) {
            if (retainedCapacity >= 0) {
                ((Buffer) buffer).position(0);
                ((Buffer) buffer).limit(0);
                retainedCapacity = buffer.capacity();
                return false;
            }
            else {
                chunks.removeFirst();
                return false;
            }
        }
        else {
            chunks.removeFirst();
            return true;
        }
    }

    /**
     * Returns a buffer whose next length bytes, read at its position with absolute gets, form the
     * value, and records length for discardBuffered; no chunk's position changes.
     */
    private ByteBuffer peekBytes(int length) throws EOFException {
        ByteBuffer buffer = chunks.peekFirst();
        if (buffer == null) throw new EndOfDataException();

        // check buffer capacity
        if (length <= buffer.remaining()) {
            pendingSkip = length;
            return buffer;
        }

        // should copy data into scratch
        Iterator<ByteBuffer> buffers = chunks.iterator();
        int remainingLength = length;
        int offset = 0;

        while (buffers.hasNext()) {
            buffer = buffers.next();

            // copy locally data from buffer
            if (remainingLength <= buffer.remaining()) {
                // all data is here
                int position = buffer.position();
                // Each chunk is copied into scratch and its position restored; for length 4 over
                // chunks of 1 and 7 bytes, 1 byte then 3 bytes fill scratch[0..3].
                buffer.get(scratch, offset, remainingLength);
                ((Buffer) buffer).position(position);
                pendingSkip = length;
                return scratchBuffer;
            }
            // copy from buffer remaining data
            int remaining = buffer.remaining();
            int position = buffer.position();
            buffer.get(scratch, offset, remaining);
            ((Buffer) buffer).position(position);
            remainingLength -= remaining;
            offset += remaining;
        }

        // Fewer than length bytes are queued across all chunks.
        throw new EndOfDataException();
    }

    /* !!! NO ADVANCE !!! */

    @Override
    public final byte peekByte() throws EOFException {
        // Absolute get keeps the byte unread until discardBuffered.
        ByteBuffer buffer = peekBytes(1);
        return buffer.get(buffer.position());
    }

    @Override
    public final short readShort() throws EOFException {
        // Despite the name nothing is consumed; discardBuffered moves past the 2 bytes, and
        // likewise for the reads below.
        ByteBuffer buffer = peekBytes(2);
        return buffer.getShort(buffer.position());
    }

    @Override
    public final int readInt() throws EOFException {
        ByteBuffer buffer = peekBytes(4);
        return buffer.getInt(buffer.position());
    }

    @Override
    public final long readLong() throws EOFException {
        ByteBuffer buffer = peekBytes(8);
        return buffer.getLong(buffer.position());
    }

    @Override
    public final float readFloat() throws EOFException {
        ByteBuffer buffer = peekBytes(4);
        return buffer.getFloat(buffer.position());
    }

    @Override
    public final double readDouble() throws EOFException {
        ByteBuffer buffer = peekBytes(8);
        return buffer.getDouble(buffer.position());
    }

    /**
     * Wraps data without copying, so the array must stay unchanged until its bytes are read; only
     * the first count bytes are visible.
     */
    public final void append(byte[] data, int count) {
        // check whether last buffer can be reused
        if ((retainedCapacity > 0) && (chunks.peekLast().remaining() == 0)) {
            // Inserting at size-1 places the new chunk before the emptied retained buffer, keeping
            // that one last.
            chunks.add(chunks.size() - 1, ByteBuffer.wrap(data, 0, count));
        }
        else {
            chunks.addLast(ByteBuffer.wrap(data, 0, count));
            // Adding at the end turns retention off.
            retainedCapacity = -1;
        }
    }

    public final void clear() {
        // With retention the last buffer stays, emptied, as the only chunk; otherwise the queue
        // empties, after which readByte throws EndOfDataException and read returns 0.
        if (retainedCapacity >= 0) {
            ByteBuffer buffer = chunks.getLast();
            chunks.clear();
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(0);
            chunks.addLast(buffer);
            retainedCapacity = buffer.capacity();
        }
        else {
            // clear all buffers
            chunks.clear();
            retainedCapacity = -1;
        }
    }

    @Override
    public final void close() { }
}
