/*
 * Checks that ParseParamString.parse splits key=value pairs on a delimiter the caller gives, and
 * returns null for null input or for a piece that has no '='.
 */
package org.cocos2dx.lua.tools;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ParseParamStringTest {

    @Test
    public void pairsSplitByTheDelimiter() {
        Hashtable<String, String> expected = new Hashtable<String, String>();
        expected.put("order_id", "A1");
        expected.put("extra", "k=v");
        // Only the first '=' splits a pair, so extra keeps the value k=v.
        assertEquals(expected, ParseParamString.parse("order_id=A1;extra=k=v", ";"));
        assertEquals(expected, ParseParamString.parse("order_id=A1|extra=k=v", "|"));
        assertNull(ParseParamString.parse(null, ";"));
        assertNull(ParseParamString.parse("order_id=A1;broken", ";"));
    }
}
