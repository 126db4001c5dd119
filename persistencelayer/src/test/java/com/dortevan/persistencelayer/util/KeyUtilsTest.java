/*
 * Checks that generateNKey depends only on the text's content and not on the String instance. It
 * must give different keys for close texts and for "Aa" and "BB", which share the same
 * String.hashCode. It returns a key for the empty string and null for null.
 */
package com.dortevan.persistencelayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeyUtilsTest {

    @Test
    public void equalTextsGiveEqualKeysAndDifferentTextsDifferentKeys() {
        assertEquals(KeyUtils.generateNKey("ST:PK:42"), KeyUtils.generateNKey(new String("ST:PK:42")));
        assertNotEquals(KeyUtils.generateNKey("ST:PK:42"), KeyUtils.generateNKey("ST:PK:43"));
        assertNotEquals(KeyUtils.generateNKey("Aa"), KeyUtils.generateNKey("BB"));
        assertNotNull(KeyUtils.generateNKey(""));
        assertNull(KeyUtils.generateNKey(null));
    }
}
