/*
 * Checks the key hash that KeyHashEncoderFactory builds from a class's @KeyList. Here the keys are
 * id and name, written as big-endian CDR. That CDR is used as is when it fits in 16 bytes and is
 * hashed with MD5 when it is longer. value is not a key, so changing it leaves the hash equal.
 */
package com.quavivex.cafe.dcps.keys;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.quavivex.cafe.utils.DDSConfiguration;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class KeyHashEncoderTest {

    @KeyList(topicType = "Sample", keys = {"id", "name"})
    public static class Sample {
        public int id;
        public String name;
        public double value;

        Sample(int id, String name, double value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void keyHashIsCdrOfKeyFieldsOrItsMd5() throws Exception {
        KeyHashEncoder<Sample> encoder = KeyHashEncoderFactory.createEncoder(Sample.class, new DDSConfiguration());

        // Short key: big-endian CDR of the key fields, zero padded to 16 bytes.
        byte[] expected = {0, 0, 0, 5, 0, 0, 0, 3, 'a', 'b', 0, 0, 0, 0, 0, 0};
        // The bytes are 4 for id 5, then a string length of 3 that counts the terminating zero,
        // then 'a', 'b' and that zero: 11 bytes, padded with zeros to 16.
        assertArrayEquals(expected, encoder.encode(new Sample(5, "ab", 1.0)).getKeyHash());
        assertEquals(encoder.encode(new Sample(5, "ab", 1.0)), encoder.encode(new Sample(5, "ab", 2.0)));
        assertNotEquals(encoder.encode(new Sample(5, "ab", 1.0)), encoder.encode(new Sample(6, "ab", 1.0)));

        // Longer key: MD5 of the CDR bytes.
        byte[] cdr = {0, 0, 0, 7, 0, 0, 0, 13, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 0};
        // Here the CDR is 4 bytes of id, 4 bytes of length 13, then 12 letters and a zero: 21
        // bytes, which exceeds 16, so the key hash is the MD5 digest of them.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(cdr);
        assertArrayEquals(md5, encoder.encode(new Sample(7, "abcdefghijkl", 0)).getKeyHash());
    }
}
