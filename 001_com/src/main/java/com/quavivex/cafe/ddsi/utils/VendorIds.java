/*
 * Checks whether a vendor id's first two bytes match any pair in
 * DDSIConfiguration.FRIEND_VENDOR_IDS, comparing only the first two bytes of each entry.
 */
package com.quavivex.cafe.ddsi.utils;

public final class VendorIds
{

    public static boolean isFriendVendor(final byte[] vendorId)
    {

        return matchesFriendVendorId(vendorId[0], vendorId[1]);
    }

    public static boolean matchesFriendVendorId(final byte byte1, final byte byte2)
    {

        for (final byte[] friendVendorId : DDSIConfiguration.FRIEND_VENDOR_IDS)
        {
            if ((byte1 == friendVendorId[0]) && (byte2 == friendVendorId[1]))
            {
                return true;
            }
        }

        return false;
    }
}
