/*
 * Computes MD5 digests through one MessageDigest shared by all callers, locking on it so
 * concurrent updates never interleave. The process exits when the class loads if MD5 is
 * unavailable.
 */
package com.quavivex.cafe.ddsi.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thread-safe wrapper around a shared MD5 MessageDigest.
 */


public class MD5Engine {

	private static MessageDigest md5 = null;
	
	static {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Loggers.LOGGER_GENERAL.error("Cannot find the required MD5 MessageDigest: "+e.toString());
			System.exit(1);
		}
	}
	
	public static byte[] digest (byte[] input) {
		synchronized(md5) {
			return md5.digest(input);
		}
	}

	public static byte[] digest (byte[] input,int offset,int len) {
		synchronized (md5) {
			md5.update(input,offset,len);
			return md5.digest();
		}
	}
	
}
