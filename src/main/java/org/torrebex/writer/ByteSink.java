package org.torrebex.writer;

import java.io.IOException;

/**
 * What adapters write values through: each value is a type byte followed by its payload.
 */
public interface ByteSink {
    void writeNil() throws IOException;

    void writeBoolean(boolean value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeFloat(float value) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeString(String value) throws IOException;

    void writeBinary(byte[] value) throws IOException;

    void writeArrayHeader(int size) throws IOException;

    void writeMapHeader(int size) throws IOException;

    /** Writes any value with the adapter for its runtime class (nil for null). */
    void write(Object value) throws IOException;

    byte[] toByteArray();
}
