/*
 * Lists service kinds, each with a fixed integer code returned by value(). fromString recognizes
 * only "ds" and "rs", case-insensitively, and fromInt maps a code back to its constant; both
 * return NONE for anything else.
 */
package com.quavivex.cafe.ddsi.utils;

public enum ServiceType {
	NONE(0), 
	DISCOVERY(1), 
	ROUTING(2), 
	NETWORK(3), 
	TUNER(4), 
	DDSI2(5), 
	DDSI2E(6), 
	SNETWORK(7), 
	DURABILITY(8), 
	RECORD_REPLAY(9), 
	DBMSCONNECT(10), 
	SPLICED(11), 
	NWBRIDGE(12), 
	INCOGNITO(13);
	
	private int numVal;

	ServiceType(int numVal) {
		this.numVal = numVal;
	}

	public int value() {
		return numVal;
	}
	
	public static ServiceType fromString(String str) {
        if ("ds".equalsIgnoreCase(str)) {
            return DISCOVERY;
        }
        if ("rs".equalsIgnoreCase(str)) {
            return ROUTING;
        }
        return NONE;
    }
	
	/**
	 * The codes are checked one by one, so 0, negative numbers and anything above 13 all give
	 * NONE.
	 */
	public static ServiceType fromInt(int anInt) {
		if (anInt == DISCOVERY.value())
			return DISCOVERY;
		if (anInt == ROUTING.value())
			return ROUTING;
		if (anInt == NETWORK.value())
			return NETWORK;
		if (anInt == TUNER.value())
			return TUNER;
		if (anInt == DDSI2.value())
			return DDSI2;
		if (anInt == DDSI2E.value())
			return DDSI2E;
		if (anInt == SNETWORK.value())
			return SNETWORK;
		if (anInt == DURABILITY.value())
			return DURABILITY;
		if (anInt == RECORD_REPLAY.value())
			return RECORD_REPLAY;
		if (anInt == DBMSCONNECT.value())
			return DBMSCONNECT;
		if (anInt == SPLICED.value())
			return SPLICED;
		if (anInt == NWBRIDGE.value())
			return NWBRIDGE;
		if (anInt == INCOGNITO.value())
			return INCOGNITO;

		return NONE;
	}
	
	/**
	 * Unboxing means a null Integer throws NullPointerException rather than returning NONE.
	 */
	public static ServiceType fromInteger(Integer anInteger) {
		return fromInt(anInteger);
	}

}
