package org.torrebex.adapter;

import java.io.IOException;

import org.torrebex.writer.ByteSink;

/**
 * Writes values of one type to a sink.
 */
public interface TypeAdapter<T> {
    void write(ByteSink sink, T value) throws IOException;
}
