/*
 * Maps service kinds to fixed integer codes and back, with NONE as the fallback for unrecognised
 * input in every lookup.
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
	SPLICED(11);

	private int numVal;

	private ServiceType(int numVal) {
		this.numVal = numVal;
	}

	public int value() {
		return numVal;
	}

	/**
	 * Only the short forms "ds" and "rs" are recognised, ignoring case; a null name also gives
	 * NONE, since equalsIgnoreCase returns false for null.
	 */
	public static ServiceType fromString(String name) {
		if ("ds".equalsIgnoreCase(name))
			return DISCOVERY;
		if ("rs".equalsIgnoreCase(name))
			return ROUTING;
		return NONE;
	}

	/**
	 * Checks each code in turn, so 8 returns DURABILITY, while 0 and any value outside 1 to 11
	 * fall through to NONE.
	 */
	public static ServiceType fromInt(int intValue) {
		if (intValue == DISCOVERY.value())
			return DISCOVERY;
		if (intValue == ROUTING.value())
			return ROUTING;
		if (intValue == NETWORK.value())
			return NETWORK;
		if (intValue == TUNER.value())
			return TUNER;
		if (intValue == DDSI2.value())
			return DDSI2;
		if (intValue == DDSI2E.value())
			return DDSI2E;
		if (intValue == SNETWORK.value())
			return SNETWORK;
		if (intValue == DURABILITY.value())
			return DURABILITY;
		if (intValue == RECORD_REPLAY.value())
			return RECORD_REPLAY;
		if (intValue == DBMSCONNECT.value())
			return DBMSCONNECT;
		if (intValue == SPLICED.value())
			return SPLICED;
		return NONE;
	}

	/**
	 * Unboxes the argument, so a null Integer throws NullPointerException.
	 */
	public static ServiceType fromInteger(Integer integer) {
		return fromInt(integer);
	}
}
