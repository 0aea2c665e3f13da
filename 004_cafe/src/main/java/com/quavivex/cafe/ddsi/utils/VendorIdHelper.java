package com.quavivex.cafe.ddsi.utils;

public class VendorIdHelper {

	/**
	 * The array needs at least two bytes. Any bytes after the second are ignored.
	 */
	public static boolean isFriendVendor(byte[] vendorId) {
		return isFriendVendor(vendorId[0],vendorId[1]);
	}

	public static boolean isFriendVendor(byte vendorIdMajor, byte vendorIdMinor) {
		// First we compare the vendor id to those of the vendor we know and know our behavior
		for(byte[] friendId: DDSIConfiguration.FRIEND_VENDOR_IDS) {
			// Both bytes must equal a configured friend id.
			if(vendorIdMajor==friendId[0] && vendorIdMinor==friendId[1]) {
				return true;
			}
		}
		return false;
	}
}
