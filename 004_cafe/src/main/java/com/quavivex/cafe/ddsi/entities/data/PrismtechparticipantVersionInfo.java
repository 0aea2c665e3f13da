package com.quavivex.cafe.ddsi.entities.data;

/**
 * Participant version information; -1 and null mean not present.
 */
public class PrismtechparticipantVersionInfo {
	
	/**
	 * Fields are public; check for -1 or null before use.
	 */
	public long version = -1;
	
	public long flags = -1;
	
	public String internals = null;

}
