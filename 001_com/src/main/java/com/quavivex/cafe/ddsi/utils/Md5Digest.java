/*
 * Computes MD5 hashes through one shared MessageDigest, locking it for each call so callers on
 * different threads do not mix their input.
 */
package com.quavivex.cafe.ddsi.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Digest {

    /**
     * Created once when the class loads; if MD5 is unavailable the error is logged and the process
     * exits.
     */
    private static MessageDigest md5 = null;

    static {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException xcp) {
            Loggers.rootLogger.error("Cannot find the required MD5 MessageDigest: " + xcp.toString());
            System.exit(1);
        }
    }

    public static byte[] digest(byte[] bytes) {
        // A MessageDigest keeps internal state, so concurrent calls without this lock would
        // corrupt each other's hashes.
        synchronized (md5) {
            return md5.digest(bytes);
        }
    }

    public static byte[] digestRange(byte[] bytes, int offset, int length) {
        synchronized (md5) {
            // Only bytes from offset to offset+length are hashed, and digest() then resets the
            // instance for the next call.
            md5.update(bytes, offset, length);
            return md5.digest();
        }
    }

}
