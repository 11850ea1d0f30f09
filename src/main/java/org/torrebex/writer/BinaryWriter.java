/*
 * Encodes values into one growing in-memory byte array in MessagePack form. Fixed-size values go
 * straight to the ByteArrayWriter, while strings, binaries, arrays and maps first write a length
 * header chosen by writeLength. write(Object) hands each non-null value to the TypeAdapter that
 * the BinarySerializer returns for the value's runtime class, and passes this writer along so the
 * adapter's nested values land in the same buffer. toByteArray returns everything written so far.
 */
package org.torrebex.writer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.torrebex.BinarySerializer;
import org.torrebex.adapter.TypeAdapter;
import org.torrebex.stream.ByteArrayWriter;

/**
 * A ByteSink on a ByteArrayWriter. The format is MessagePack's: a type byte, then a big-endian
 * payload; small values fit in the type byte itself.
 */
public final class BinaryWriter implements ByteSink {
    private final BinarySerializer serializer;
    /**
     * One buffer per writer, appended to in call order, so an adapter must write an array or map
     * header before the elements it counts.
     */
    private final ByteArrayWriter out = new ByteArrayWriter();

    public BinaryWriter(BinarySerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public void writeNil() throws IOException {
        out.writeByte((byte) 0xc0);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        out.writeByte((byte) (value ? 0xc3 : 0xc2));
    }

    @Override
    public void writeLong(long v) throws IOException {
        // Values from -32 to 127 fit in the type byte itself as their two's-complement byte: 100
        // gives 0x64 and -5 gives 0xfb.
        if (v >= -32 && v < 128) {
            out.writeByte((byte) v);
        } else if (v >= 0) {
            // Larger non-negative values take the smallest unsigned form: 200 gives 0xcc 0xc8, and
            // 70000, which is above 0xffff, gives 0xce followed by four bytes.
            if (v < 0x100) out.writeBytePair((byte) 0xcc, (byte) v);
            else if (v < 0x10000) out.writeByteAndShort((byte) 0xcd, (short) v);
            else if (v < 0x100000000L) out.writeByteAndInt((byte) 0xce, (int) v);
            else out.writeByteAndLong((byte) 0xcf, v);
        } else {
            // Values below -32 take the smallest signed form: -100 gives 0xd0 0x9c, and -40000 is
            // below Short.MIN_VALUE so it takes the 32-bit form.
            if (v >= Byte.MIN_VALUE) out.writeBytePair((byte) 0xd0, (byte) v);
            else if (v >= Short.MIN_VALUE) out.writeByteAndShort((byte) 0xd1, (short) v);
            else if (v >= Integer.MIN_VALUE) out.writeByteAndInt((byte) 0xd2, (int) v);
            else out.writeByteAndLong((byte) 0xd3, v);
        }
    }

    @Override
    public void writeFloat(float value) throws IOException {
        out.writeByteAndFloat((byte) 0xca, value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        out.writeByteAndDouble((byte) 0xcb, value);
    }

    @Override
    public void writeString(String value) throws IOException {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters; under 32 it goes in the type byte, so
        // "News" becomes 0xa4 followed by its four bytes.
        if (b.length < 32) out.writeByte((byte) (0xa0 | b.length));
        else writeLength(b.length, 0xd9, 0xda, 0xdb);
        out.writeBytes(b, 0, b.length);
    }

    @Override
    public void writeBinary(byte[] value) throws IOException {
        writeLength(value.length, 0xc4, 0xc5, 0xc6);
        out.writeBytes(value, 0, value.length);
    }

    @Override
    public void writeArrayHeader(int size) throws IOException {
        // Arrays and maps have no 8-bit length form, so type8 is passed as 0 and a size of 16 or
        // more goes straight to the 16-bit header, e.g. 20 gives 0xdc 0x00 0x14.
        if (size < 16) out.writeByte((byte) (0x90 | size));
        else writeLength(size, 0, 0xdc, 0xdd);
    }

    @Override
    public void writeMapHeader(int size) throws IOException {
        if (size < 16) out.writeByte((byte) (0x80 | size));
        else writeLength(size, 0, 0xde, 0xdf);
    }

    /** Writes the length with the smallest type that holds it; a type8 of 0 means there is none. */
    private void writeLength(int length, int type8, int type16, int type32) throws IOException {
        // A length of 300 is not below 0x100, so with any type8 it gets type16 followed by 0x012c;
        // only 0x10000 or more reaches the 32-bit form.
        if (type8 != 0 && length < 0x100) out.writeBytePair((byte) type8, (byte) length);
        else if (length < 0x10000) out.writeByteAndShort((byte) type16, (short) length);
        else out.writeByteAndInt((byte) type32, length);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(Object value) throws IOException {
        if (value == null) {
            writeNil();
            return;
        }
        // The lookup uses the value's runtime class, not a declared type, and the unchecked cast
        // lets that adapter receive the value as Object.
        TypeAdapter<Object> adapter = (TypeAdapter<Object>) serializer.adapterFor(value.getClass());
        adapter.write(this, value);
    }

    @Override
    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
