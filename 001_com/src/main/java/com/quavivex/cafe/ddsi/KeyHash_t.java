/*
 * Holds a 16-byte key hash as two longs and serves as an instance handle. The byte-array
 * constructor, getKeyHash and toString all use the same layout: bytes 0–7 in keyHash1 and bytes
 * 8–15 in keyHash2. Equality, hashing and ordering all use both halves, and the all-zero value
 * counts as nil.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.utils.BufferHelper;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class KeyHash_t extends DDSIInstanceHandle {
    private static final long serialVersionUID = -5284135467958592033L;
    /**
     * keyHash1 holds the first eight bytes of the hash and keyHash2 the last eight.
     */
    private long keyHash1;
    private long keyHash2;

    public KeyHash_t() {
        // The all-zero value is the one isNil reports as nil.
        this(0, 0);
    }

    public KeyHash_t(long kh1, long kh2) {
        this.keyHash1 = kh1;
        this.keyHash2 = kh2;
    }

    public KeyHash_t(byte[] hash) {
        // Reads from offsets 0 and 8, matching the offsets getKeyHash writes back.
        keyHash1 = BufferHelper.bytesToLong(hash, 0);
        keyHash2 = BufferHelper.bytesToLong(hash, 8);
    }

    public KeyHash_t(InputStream stream) throws IOException {
        // Reads up to eight bytes per half, with the first byte landing in the top byte position.
        // Reading stops once available() reports nothing, so a short stream leaves the low bytes
        // and possibly keyHash2 zero. For example, the bytes 01 02 03 give keyHash1 =
        // 0x0102030000000000 and keyHash2 = 0. Each byte lands in its own position, so the
        // addition acts as a bitwise OR.
        int offset = 56;
        keyHash1 = 0;
        while (stream.available() > 0 && offset >= 0) {
            keyHash1 = (keyHash1 + ((long) stream.read() << offset));
            offset -= 8;
        }
        offset = 56;
        keyHash2 = 0;
        while (stream.available() > 0 && offset >= 0) {
            keyHash2 = (keyHash2 + ((long) stream.read() << offset));
            offset -= 8;
        }
    }

    public void setKeyHash(long value1, long value2) {
        keyHash1 = value1;
        keyHash2 = value2;
    }

    @Override
    public long getKeyHash1() {
        return keyHash1;
    }

    @Override
    public long getKeyHash2() {
        return keyHash2;
    }

    @Override
    public int hashCode() {
        // Folds the four 32-bit halves with multiplier 31, so values that are equal by equals hash
        // alike.
        int result = (int) (keyHash1 >> 32);
        result = result * 31 + (int) keyHash1;
        result = result * 31 + (int) (keyHash2 >> 32);
        result = result * 31 + (int) keyHash2;
        return result;

    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // A null or non-KeyHash_t argument fails the instanceof test and yields false.
        if (o instanceof KeyHash_t) {
            KeyHash_t other = (KeyHash_t) o;
            equal = keyHash1 == other.keyHash1 && keyHash2 == other.keyHash2;
        }
        return equal;
    }

    public byte[] getKeyHash() {
        byte[] hash = new byte[16];
        BufferHelper.copyLongToBytes(keyHash1, hash, 0);
        BufferHelper.copyLongToBytes(keyHash2, hash, 8);
        return hash;
    }

    @Override
    public String toString() {
        // Prints all 16 bytes as hex with the most significant byte first, in the same order as
        // getKeyHash, for example keyHash1 = 1 and keyHash2 = 0 gives 0000000000000001 followed by
        // sixteen zeros.
        return String.format("InstanceHandle:hash:[%02x%02x%02x%02x%02x%02x%02x%02x" + "%02x%02x%02x%02x%02x%02x%02x%02x]",
                        (byte) (keyHash1 >> 56),
                        (byte) (keyHash1 >> 48),
                        (byte) (keyHash1 >> 40),
                        (byte) (keyHash1 >> 32),
                        (byte) (keyHash1 >> 24),
                        (byte) (keyHash1 >> 16),
                        (byte) (keyHash1 >> 8),
                        (byte) keyHash1,
                        (byte) (keyHash2 >> 56),
                        (byte) (keyHash2 >> 48),
                        (byte) (keyHash2 >> 40),
                        (byte) (keyHash2 >> 32),
                        (byte) (keyHash2 >> 24),
                        (byte) (keyHash2 >> 16),
                        (byte) (keyHash2 >> 8),
                        (byte) keyHash2);
    }

    @Override
    public int compareTo(InstanceHandle o) {
        if (o instanceof KeyHash_t) {
            KeyHash_t other = (KeyHash_t) o;

            // Orders by keyHash1 and then by keyHash2, using signed comparison, so
            // 0x8000000000000000 sorts before 0x0000000000000001.
            return keyHash1 == other.keyHash1 ? (keyHash2 == other.keyHash2 ? 0
                    : keyHash2 < other.keyHash2 ? -1 : 1) : keyHash1 < other.keyHash1 ? -1 : 1;

        } else {
            // Any other InstanceHandle implementation cannot be ordered against this one.
            throw new RuntimeException("Unable to compare to with a non-Cafe InstanceHandle");
        }

    }

    @Override
    public ServiceEnvironment getEnvironment() {
        // Returns the environment shared by DDSIParticipantFactory.
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public boolean isNil() {
        boolean result = false;
        // True only when both halves are zero, as left by the no-argument constructor.
        if (keyHash1 == 0 && keyHash2 == 0) {
            result = true;
        }
        return result;
    }
}
