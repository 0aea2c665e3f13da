/*
 * Decides whether a vendor identifier belongs to a friend vendor by comparing only its first two
 * bytes, either through a shared matcher or against the configured friend list.
 */
package com.quavivex.cafe.ddsi.utils;

public final class VendorIdUtils {
    private static boolean isFriendVendorId(byte[] vendorId) {
        return com.quavivex.cafe.utils.history.VendorSupport.VendorMatcher.matches(vendorId[0], vendorId[1]);
    }

    private static boolean matchesFriendVendor(byte id0, byte id1) {
        byte[][] friendIds = DDSIConfiguration.FRIEND_VENDOR_IDS;
        int length = friendIds.length;

        // Linear scan that returns on the first entry matching both bytes; it assumes each
        // configured entry holds at least two bytes.
        for (int i = 0; i < length; ++i) {
            byte[] possible = friendIds[i];
            if (id0 == possible[0] && id1 == possible[1]) {
                return true;
            }
        }

        return false;
    }
}
