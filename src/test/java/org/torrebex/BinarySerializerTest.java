/*
 * Tests that BinarySerializer writes an @Entity class as an array of its fields sorted by their
 * @Order value rather than by declaration order. It also writes lists, maps, byte arrays,
 * booleans, ints and doubles as plain values. It throws BinaryException for an unmarked class or
 * for a null field that lacks @Optional.
 */
package org.torrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.torrebex.annotation.Entity;
import org.torrebex.annotation.Optional;
import org.torrebex.annotation.Order;

public class BinarySerializerTest {
    @Entity
    static class Point {
        @Order(order = 1) String name = "p";
        @Order(order = 0) int x = 300;
        @Order(order = 2) @Optional byte[] tag;
    }

    @Entity
    static class Required {
        @Order(order = 0) String name;
    }

    /**
     * Narrows each int to a byte, so unsigned literals such as 0xcd and signed ones such as -100
     * can sit side by side.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void markedClassIsAnArrayOfItsFieldsInOrder() throws Exception {
        // [300 (uint16), "p" (fixstr), nil]
        assertArrayEquals(bytes(0x93, 0xcd, 0x01, 0x2c, 0xa1, 'p', 0xc0),
                new BinarySerializer().serialize(new Point()));
    }

    @Test
    public void plainValuesUseTheirTypeBytes() throws Exception {
        BinarySerializer s = new BinarySerializer();
        assertArrayEquals(bytes(0x92, 0xc3, 0xd0, -100), s.serialize(Arrays.asList(true, -100)));
        assertArrayEquals(bytes(0x81, 0xa1, 'k', 0xc4, 0x02, 1, 2),
                s.serialize(Collections.singletonMap("k", new byte[] {1, 2})));
        assertArrayEquals(bytes(0xcb, 0x3f, 0xf8, 0, 0, 0, 0, 0, 0), s.serialize(1.5d));
    }

    @Test
    public void unsupportedClassAndMissingRequiredFieldThrow() {
        BinarySerializer s = new BinarySerializer();
        assertThrows(BinaryException.class, () -> s.serialize(new Object()));
        assertThrows(BinaryException.class, () -> s.serialize(new Required()));
    }
}
