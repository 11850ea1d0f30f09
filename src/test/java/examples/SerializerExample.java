/*
 * Serializes a Programme entity, a LinkedHashMap and a double with one BinarySerializer, and
 * prints each result as space-separated hex bytes.
 */
package examples;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.torrebex.BinarySerializer;
import org.torrebex.annotation.Entity;
import org.torrebex.annotation.Optional;
import org.torrebex.annotation.Order;

/** Example of org.torrebex: serializes a marked class and plain values, printed as hex. */
public class SerializerExample {
    @Entity
    static class Programme {
        @Order(order = 0) int channel = 5;
        @Order(order = 1) String title = "News";
        /**
         * note is left null, while channel and title keep their initial values.
         */
        @Order(order = 2) @Optional String note;
    }

    public static void main(String[] args) throws Exception {
        BinarySerializer serializer = new BinarySerializer();
        // LinkedHashMap keeps insertion order, so ok comes before ids in its iteration.
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("ok", true);
        // 70000 is above 0xffff, so BinaryWriter.writeLong would give it the 32-bit form, while 1
        // and -5 fit in one byte.
        plain.put("ids", Arrays.asList(1, 70000, -5));
        print("Programme", serializer.serialize(new Programme()));
        print("map", serializer.serialize(plain));
        print("2.5", serializer.serialize(2.5d));
    }

    private static void print(String label, byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // %02x prints a negative Byte as its unsigned value, so -5 shows as fb.
        for (byte b : bytes) hex.append(String.format("%02x ", b));
        System.out.println(label + ": " + hex.toString().trim());
    }
}
