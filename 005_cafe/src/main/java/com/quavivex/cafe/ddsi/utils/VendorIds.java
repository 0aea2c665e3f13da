package com.quavivex.cafe.ddsi.utils;

/**
 * Provide VendorId checking functionality for DDSI
 *
 * This utility class is used to check whether a vendorId in a DDSI
 * protocol message belongs to a friend vendor.
 */
public final class VendorIds {

    /**
     * Check whether the specified vendor id belongs to a friend vendor.
     * 
     * @param vendorId the two bytes of the vendor id
     * @return <code>true</code> if the vendor id is a friend vendor id
     */
    public static boolean isFriendVendor(byte[] vendorId)
    {
        return VendorIds.matchesFriendVendorId(vendorId[0], vendorId[1]) ;
    }

    public static boolean matchesFriendVendorId(byte major, byte minor)
    {
        boolean result = false;
        for (byte[] id : DDSIConfiguration.FRIEND_VENDOR_IDS) {
            if (major == id[0] && minor == id[1]) {
                result = true;
                break;
            }
        }

        return result;
    }
}
