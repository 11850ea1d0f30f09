/*
 * Maps a runtime class to the TypeAdapter that writes its values to a sink, creating each adapter
 * on first request and caching it. create tries, in order, boxed booleans and numbers, strings,
 * byte arrays, collections, maps and then annotated classes, whose adapter writes an array of
 * their instance fields; nested values go back through sink.write.
 */
package org.torrebex.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.torrebex.BinaryException;
import org.torrebex.annotation.Configured;
import org.torrebex.annotation.Entity;
import org.torrebex.annotation.Marker;
import org.torrebex.annotation.Nested;
import org.torrebex.annotation.Optional;
import org.torrebex.annotation.Order;
import org.torrebex.annotation.Sealed;
import org.torrebex.annotation.Transient;

/**
 * Finds the adapter for a runtime class: plain values (booleans, numbers, strings, byte arrays,
 * collections as arrays, maps) and classes marked with the annotation markers, written as an array
 * of their fields in {@link Order} order. Adapters are made once per class.
 */
public final class AdapterRegistry {
    /**
     * Concurrent map so lookups from several threads need no lock; keys are exact classes, so each
     * subclass gets its own entry.
     */
    private final Map<Class<?>, TypeAdapter<?>> adapters = new ConcurrentHashMap<Class<?>, TypeAdapter<?>>();

    /** The flags byte is reserved: no flag is defined yet. */
    public AdapterRegistry(byte flags) {
    }

    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> adapterFor(Class<T> type) {
        TypeAdapter<?> adapter = adapters.get(type);
        // Lookup and store are separate steps, so two first calls at once may each build an
        // adapter; the one stored last is kept.
        if (adapter == null) {
            adapter = create(type);
            adapters.put(type, adapter);
        }
        return (TypeAdapter<T>) adapter;
    }

    private TypeAdapter<?> create(Class<?> type) {
        if (type == Boolean.class) {
            return (TypeAdapter<Boolean>) (sink, v) -> sink.writeBoolean(v);
        }
        // All four integer types share the long encoding: an Integer 7 is written as
        // writeLong(7L). Only boxed classes match, so int.class falls through to the exception.
        if (type == Byte.class || type == Short.class || type == Integer.class || type == Long.class) {
            return (TypeAdapter<Number>) (sink, v) -> sink.writeLong(v.longValue());
        }
        if (type == Float.class) {
            return (TypeAdapter<Float>) (sink, v) -> sink.writeFloat(v);
        }
        if (type == Double.class) {
            return (TypeAdapter<Double>) (sink, v) -> sink.writeDouble(v);
        }
        if (type == String.class) {
            return (TypeAdapter<String>) (sink, v) -> sink.writeString(v);
        }
        if (type == byte[].class) {
            return (TypeAdapter<byte[]>) (sink, v) -> sink.writeBinary(v);
        }
        // Tested before the marker check, so a marked class that is a Collection or Map is written
        // by its elements, not its fields.
        if (Collection.class.isAssignableFrom(type)) {
            return (TypeAdapter<Collection<?>>) (sink, v) -> {
                sink.writeArrayHeader(v.size());
                for (Object e : v) sink.write(e);
            };
        }
        if (Map.class.isAssignableFrom(type)) {
            return (TypeAdapter<Map<?, ?>>) (sink, v) -> {
                sink.writeMapHeader(v.size());
                for (Map.Entry<?, ?> e : v.entrySet()) {
                    sink.write(e.getKey());
                    sink.write(e.getValue());
                }
            };
        }
        if (isMarked(type)) {
            return fieldsAdapter(type);
        }
        // Nothing is cached on failure, so a later call for the same class tries again and throws
        // again.
        throw new BinaryException("no adapter for " + type.getName());
    }

    private static boolean isMarked(Class<?> type) {
        return type.isAnnotationPresent(Entity.class) || type.isAnnotationPresent(Marker.class)
                || type.isAnnotationPresent(Nested.class) || type.isAnnotationPresent(Sealed.class)
                || type.isAnnotationPresent(Configured.class);
    }

    /** Instance fields, those with {@link Order} first by their order, the rest as declared. */
    private static TypeAdapter<Object> fieldsAdapter(Class<?> type) {
        final List<Field> fields = new ArrayList<Field>();
        // getDeclaredFields covers this class only; inherited fields are not written.
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            // A field is skipped when static, transient or synthetic, or when its type's class
            // carries Transient.
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                    || f.getType().isAnnotationPresent(Transient.class)) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        // Unordered fields sort as Integer.MAX_VALUE and the sort is stable: plain a, b with
        // @Order(2) and c with @Order(1) give c, b, a.
        fields.sort(Comparator.comparingInt(f -> f.isAnnotationPresent(Order.class)
                ? f.getAnnotation(Order.class).order() : Integer.MAX_VALUE));
        return (sink, v) -> {
            // The field list is fixed when the adapter is built, so the header count equals the
            // values written after it.
            sink.writeArrayHeader(fields.size());
            for (Field f : fields) {
                Object value;
                try {
                    value = f.get(v);
                } catch (IllegalAccessException e) {
                    throw new BinaryException(e);
                }
                // A null field without Optional throws mid-write, after the header and earlier
                // fields have already gone to the sink.
                if (value == null && !f.isAnnotationPresent(Optional.class)) {
                    throw new BinaryException(type.getName() + "." + f.getName() + " is null");
                }
                sink.write(value);
            }
        };
    }
}
