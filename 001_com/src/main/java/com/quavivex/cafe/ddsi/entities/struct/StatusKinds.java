package com.quavivex.cafe.ddsi.entities.struct;

/**
 * The four status slots, numbered 1 to 4.
 */
public enum StatusKinds {

	SLOT_ONE,
	SLOT_TWO,
	SLOT_THREE,
	SLOT_FOUR;
	
	private static final int[] SLOT_IDS = new int[] { 1, 2, 3, 4 };
	
	public static int[] getSlotIds() {
		// Returns a copy so callers cannot alter the shared table.
		return SLOT_IDS.clone();
	}           
}
