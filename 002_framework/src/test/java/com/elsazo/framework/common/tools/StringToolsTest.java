/*
 * Pins the behaviour of StringTools' text helpers and of its typed conversions, split and coverTo,
 * including what they return for blank, unparsable or mismatched input.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StringToolsTest {

    @Test
    void textHelpers() {
        // The literal text "NULL" counts as empty, so the default is returned.
        assertEquals("d", StringTools.nvl("NULL", "d"));
        // Blank text becomes the empty string.
        assertEquals("", StringTools.nvl(" "));
        // Text that is not blank comes back as it is, surrounding spaces included.
        assertEquals(" a ", StringTools.nvl(" a ", "d"));
        assertTrue(StringTools.isNumber("-1.5"));
        assertFalse(StringTools.isNumber("1."));
        // Exponent notation is not accepted as a number.
        assertFalse(StringTools.isNumber("1e3"));
        assertTrue(StringTools.isIntegerNumber("42"));
        // isIntegerNumber accepts digits only, so a leading minus sign fails.
        assertFalse(StringTools.isIntegerNumber("-1"));
        assertEquals("1/a/2", StringTools.join(new Object[]{1, "a", 2}, "/"));
        assertEquals("Abc", StringTools.firstLetterToUpper("abc"));
        assertEquals("userName", StringTools.underlineToHump("USER_NAME", false));
        assertEquals("UserName", StringTools.underlineToHump("user_name", true));
        assertEquals("plain", StringTools.underlineToHump("plain", true));
        assertEquals("abc", StringTools.removeUTF8BOM("\uFEFFabc"));
        // Each byte becomes two uppercase hex digits: -1 gives FF and 10 gives 0A.
        assertEquals("FF0A", StringTools.byteToStr(new byte[]{-1, 10}));
        String[] words = {"b", "a", "C"};
        StringTools.sort(words);
        // Sorting compares character codes, so uppercase "C" (67) comes before "a" (97).
        assertArrayEquals(new String[]{"C", "a", "b"}, words);
    }

    @Test
    void splitAndCoverToConvertOrFallBack() {
        // Items that cannot be converted are dropped: "a" is skipped, leaving 1 and 3.
        assertEquals(Arrays.asList(1, 3), StringTools.split("1,a,3", ",", Integer.class));
        assertEquals(Arrays.asList(1L, 2L), StringTools.split("1/2", "/", Long.class));
        // For Boolean, any text other than "true" becomes false instead of being dropped, so "x"
        // gives false.
        assertEquals(Arrays.asList(true, false), StringTools.split("true|x", "\\|", Boolean.class));
        // Blank input gives an empty list rather than a list holding one empty item.
        assertEquals(Collections.emptyList(), StringTools.split(" ", ",", String.class));

        assertEquals(Long.valueOf(12), StringTools.coverTo("12", Long.class));
        assertEquals(new BigDecimal("1.50"), StringTools.coverTo("1.50", BigDecimal.class));
        assertEquals(Double.valueOf(2.5), StringTools.coverTo("2.5", Double.class));
        // Only "true" converts to Boolean.TRUE; "yes" gives FALSE.
        assertEquals(Boolean.FALSE, StringTools.coverTo("yes", Boolean.class));
        // the default value's class wins, and unparsable text gives the default
        assertEquals(Integer.valueOf(7), StringTools.coverTo("7", (Class) Long.class, 5));
        assertEquals(Integer.valueOf(5), StringTools.coverTo("x", 5));
        // Without a default, unparsable text gives null.
        assertNull(StringTools.coverTo("x", Integer.class));
        assertEquals("text", StringTools.coverTo("text", String.class));
        // A null default gives null, since there is no class to convert to.
        assertNull(StringTools.coverTo("text", (Object) null));
    }
}
