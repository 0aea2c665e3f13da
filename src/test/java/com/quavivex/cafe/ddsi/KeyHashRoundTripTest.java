/*
 * Builds a GUID from a twelve-byte prefix, with high-bit bytes at both ends, and an entity id. It
 * then checks that the bytes pass unchanged through KeyHash_t and back into GUID_t through the key
 * hash's two parts.
 */
package com.quavivex.cafe.ddsi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.junit.jupiter.api.Test;

class KeyHashRoundTripTest {

    @Test
    void guidSurvivesKeyHashRoundTrip() {
        byte[] prefix = {(byte) 0x81, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) 0xFF};
        GUID_t guid = new GUID_t(prefix, 0x000001C1);

        KeyHash_t hash = new KeyHash_t(guid.getBytes());
        assertArrayEquals(guid.getBytes(), hash.getKeyHash());
        assertEquals(hash, new KeyHash_t(hash.getKeyHash()));
        assertEquals(guid, new GUID_t(hash.getKeyHash1(), hash.getKeyHash2()));
    }
}
