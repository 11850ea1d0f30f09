/*
 * Turns an object into bytes by looking up a type adapter for its runtime class in a registry and
 * letting that adapter write into a fresh in-memory writer.
 */
package org.torrebex;

import java.io.IOException;

import org.torrebex.adapter.AdapterRegistry;
import org.torrebex.adapter.TypeAdapter;
import org.torrebex.writer.BinaryWriter;
import org.torrebex.writer.ByteSink;

public final class BinarySerializer {
    static { new BinarySerializer(); }

    private AdapterRegistry registry = new AdapterRegistry((byte) 0);

    public final <T> byte[] serialize(T obj) throws IOException {
        ByteSink writer = new BinaryWriter(this);

        // The runtime class is used, not the declared one; a null obj throws here.
        Class<T> type = (Class<T>) obj.getClass();
        TypeAdapter<T> adapter = registry.adapterFor(type);
        adapter.write(writer, obj);

        return writer.toByteArray();
    }

    public final <T> TypeAdapter<T> adapterFor(Class<T> valueClass) {
        return registry.adapterFor(valueClass);
    }
}
