package org.torrebex.stream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Consumer of buffers.
 */
public interface BufferConsumer {
    /**
     * Consumes buffer.
     *
     * @param buffer byte buffer.
     * @throws java.io.IOException if operation fails.
     */
    void consume(ByteBuffer buffer) throws IOException;
}
