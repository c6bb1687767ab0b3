/*
 * Pins the digest helpers to fixed lowercase hex outputs. It also checks that blank input to md5
 * and an empty key to hmacSHA256 give null instead of a digest.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EncryptToolsTest {

    @Test
    void digests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptTools.md5("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptTools.sha256("abc"));
        // The expected value is as long as the md5 one but differs from md5 of the same input.
        assertEquals("6eb38536ab1f664def454974760d0147", EncryptTools.createPassword("abc"));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                EncryptTools.hmacSHA256("The quick brown fox jumps over the lazy dog", "key"));
        assertNull(EncryptTools.md5(" "));
        assertNull(EncryptTools.hmacSHA256("data", ""));
    }
}
