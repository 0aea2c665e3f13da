package com.quavivex.cafe.ddsi.entities.struct;

/**
 * Lists four reception states. copyValues returns a fresh array, and parseName throws
 * IllegalArgumentException on unknown names.
 */
public enum ReceptionState {

	LOST, MISSING, RECEIVED, UNKNOWN;

	public static ReceptionState[] copyValues() {
		return values().clone();
	}

	private static ReceptionState parseName(String name) {
		return Enum.valueOf(ReceptionState.class, name);
	}
}
