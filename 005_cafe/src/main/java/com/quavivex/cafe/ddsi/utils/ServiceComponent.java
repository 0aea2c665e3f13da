/*
 * Lists service components with fixed integer codes 0 to 13 and maps codes, short aliases and
 * names back to constants; every unmatched code or alias falls back to NONE.
 */
package com.quavivex.cafe.ddsi.utils;

public enum ServiceComponent {
	NONE (0), DISCOVERY (1), ROUTING (2), NETWORK (3), TUNER (4), DDSI2 (5), DDSI2E (6),
	SNETWORK (7),DURABILITY (8), RECORD_REPLAY (9), DBMSCONNECT (10), SPLICED (11), NWBRIDGE (12), INCOGNITO (13);
	
	private int numVal;
	
	private static ServiceComponent[] copyValues()
	 {
	    return (ServiceComponent[])values().clone();
	 }
	 
	 /**
	  * Enum.valueOf matches the exact, case-sensitive name; an unknown name throws
	  * IllegalArgumentException and null throws NullPointerException.
	  */
	 private static ServiceComponent parseName(String in) {
	    
		 return ServiceComponent.valueOf(ServiceComponent.class, in);
	 }
	 
	 public final int value()
	 {
	    return numVal;
	 }

	/**
	 * Case-insensitive: "DS" gives DISCOVERY and "rs" ROUTING; anything else, null included, gives
	 * NONE because equalsIgnoreCase returns false for null.
	 */
	public static ServiceComponent fromAlias(String name)
	{
		if ("ds".equalsIgnoreCase(name))
			return DISCOVERY;
		else if ("rs".equalsIgnoreCase(name))
			return ROUTING;
		else
			return NONE;
			
	}
	
	/**
	 * Tests each code in turn; 0 has no branch of its own but still yields NONE through the else,
	 * as do 14 and -1.
	 */
	private static ServiceComponent fromNumber(int value)
	{
		 
		if (value == DISCOVERY.value()) 
			return DISCOVERY;
		else if (value == ROUTING.value()) 
			return ROUTING;
		else if (value == NETWORK.value()) 
			return NETWORK;
		else if (value == TUNER.value()) 
			return TUNER;
		else if (value == DDSI2.value()) 
			return DDSI2;
		else if (value == DDSI2E.value()) 
			return DDSI2E;
		else if (value == SNETWORK.value()) 
			return SNETWORK;
		else if (value == DURABILITY.value()) 
			return DURABILITY;
		else if (value == RECORD_REPLAY.value()) 
			return RECORD_REPLAY;
		else if (value == DBMSCONNECT.value()) 
			return DBMSCONNECT;
		else if (value == SPLICED.value()) 
			return SPLICED;
		else if (value == NWBRIDGE.value()) 
			return NWBRIDGE;
		else if (value == INCOGNITO.value()) 
			return INCOGNITO;
		else
			return NONE;
	}

	/**
	 * Same mapping as fromNumber after unboxing, e.g. 8 gives DURABILITY; a null argument throws
	 * NullPointerException when unboxed.
	 */
	public static ServiceComponent fromInteger(Integer value)
	{
		int int_value = ((Integer)value).intValue ();
		if (int_value == DISCOVERY.value()) 
			return DISCOVERY;
		else if (int_value == ROUTING.value()) 
			return ROUTING;
		else if (int_value == NETWORK.value()) 
			return NETWORK;
		else if (int_value == TUNER.value()) 
			return TUNER;
		else if (int_value == DDSI2.value()) 
			return DDSI2;
		else if (int_value == DDSI2E.value()) 
			return DDSI2E;
		else if (int_value == SNETWORK.value()) 
			return SNETWORK;
		else if (int_value == DURABILITY.value()) 
			return DURABILITY;
		else if (int_value == RECORD_REPLAY.value()) 
			return RECORD_REPLAY;
		else if (int_value == DBMSCONNECT.value()) 
			return DBMSCONNECT;
		else if (int_value == SPLICED.value()) 
			return SPLICED;
		else if (int_value == NWBRIDGE.value()) 
			return NWBRIDGE;
		else if (int_value == INCOGNITO.value()) 
			return INCOGNITO;
		else
			return NONE;
	}

	 // prevent outside instantiation
    private ServiceComponent(int iVal)
    {
    	numVal = iVal;
    }

}
