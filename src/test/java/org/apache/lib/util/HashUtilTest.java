/*
 * Checks that HashUtil.hash gives 0 for null, a string's own hashCode, and 1 for true and 0 for
 * false.
 */
package org.apache.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilTest {
    @Test
    public void hashOfNullObjectAndBoolean() {
        assertEquals(0, HashUtil.hash((Object) null));
        assertEquals("abc".hashCode(), HashUtil.hash("abc"));
        assertEquals(1, HashUtil.hash(true));
        assertEquals(0, HashUtil.hash(false));
    }
}
