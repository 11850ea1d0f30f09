/*
 * Keeps written bytes in memory: each chunk handed off by the buffered base class is held by
 * reference in a list, and toByteArray joins those chunks with the bytes still in the active
 * array.
 */
package org.torrebex.stream;

import java.util.Iterator;
import java.util.LinkedList;

public final class ByteArrayWriter extends BufferedOutput {
    /** Allocated chunks. */
    private LinkedList<Chunk> chunks = new LinkedList<Chunk>();
    /** Total chunks length. */
    private int totalLength;

    public final byte[] toByteArray() {
        // copy buffers into byte array
        byte[] content = new byte[totalLength + count];
        Iterator<Chunk> iterator = chunks.iterator();

        int offset = 0;
        while (iterator.hasNext()) {
            Chunk chunk = iterator.next();

            System.arraycopy(chunk.data, chunk.offset, content, offset, chunk.length);
            offset += chunk.length;
        }

        // The count check also covers a null array, since count is zero whenever no array is
        // allocated.
        if (count > 0) System.arraycopy(buffer, 0, content, offset, count);

        return content;
    }

    @Override
    protected final boolean writeChunk(byte[] data, int offset, int length) {
        chunks.add(new Chunk(data, offset, length));
        totalLength += length;
        // The returned flag is not read by the base class.
        return false;
    }

    @Override
    public final void close() { }

    /**
     * Represents single chunk of data allocated from bytes.
     */
    static final class Chunk {
        /** Data. */
        final byte[] data;
        /** Offset. */
        final int offset;
        /** Length. */
        final int length;

        Chunk(byte[] data, int offset, int length) {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }
    }
}
