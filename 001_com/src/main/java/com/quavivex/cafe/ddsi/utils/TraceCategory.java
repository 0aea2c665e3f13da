/*
 * Lists trace categories, each carrying a fixed integer code from 0 for NONE to 13 for INCOGNITO,
 * in declaration order. The static lookups turn a short alias, an int or a boxed Integer back into
 * a constant. Any input they do not recognise yields NONE rather than an error.
 */
package com.quavivex.cafe.ddsi.utils;

public enum TraceCategory {
	/** No trace */
	NONE(0),
	/** Discovery protocol trace */
	DISCOVERY(1),
	/** Routing trace */
	ROUTING(2),
	/** Network trace */
	NETWORK(3),
	/** Tuner trace */
	TUNER(4),
	/** DDSI2 trace */
	DDSI2(5),
	/** DDSI2E trace */
	DDSI2E(6),
	/** SNetwork trace */
	SNETWORK(7),
	/** Durability trace */
	DURABILITY(8),
	/** Record/Replay trace */
	RECORD_REPLAY(9),
	/** DBMS connect trace */
	DBMSCONNECT(10),
	/** Spliced trace */
	SPLICED(11),
	/** Network bridge trace */
	NWBRIDGE(12),
	/** Incognito trace */
	INCOGNITO(13);

	/**
	 * The code is set once here, and value() returns it unchanged.
	 */
	private TraceCategory(int val) {
		numVal = val;
		}

	public final int value() { return numVal;   }

	/**
	 * Returns the TraceCategory for a given alias.
	 * 
	 * @return the TraceCategory
	 */
	public static TraceCategory fromAlias(final String alias) {
		// Only "ds" and "rs" are recognised, in any letter case. Any other string gives NONE,
		// including a null alias, because equalsIgnoreCase returns false for null.
		if ("ds".equalsIgnoreCase(alias)) {
			return DISCOVERY;
			} else if ("rs".equalsIgnoreCase(alias)) {
			return ROUTING;
			} else {
			return NONE;
			}
		}

	private static TraceCategory fromValue(int value) {
		// NONE has no branch of its own: code 0, or an unknown code such as 42, reaches the final
		// else and gives NONE.
		if      (value == DISCOVERY.numVal)     return DISCOVERY;
		else if (value == ROUTING.numVal)       return ROUTING;
		else if (value == NETWORK.numVal)       return NETWORK;
		else if (value == TUNER.numVal)         return TUNER;
		else if (value == DDSI2.numVal)         return DDSI2;
		else if (value == DDSI2E.numVal)        return DDSI2E;
		else if (value == SNETWORK.numVal)      return SNETWORK;
		else if (value == DURABILITY.numVal)    return DURABILITY;
		else if (value == RECORD_REPLAY.numVal) return RECORD_REPLAY;
		else if (value == DBMSCONNECT.numVal)   return DBMSCONNECT;
		else if (value == SPLICED.numVal)       return SPLICED;
		else if (value == NWBRIDGE.numVal)      return NWBRIDGE;
		else if (value == INCOGNITO.numVal)     return INCOGNITO;
		else                                    return NONE;
	}
			
	/**
	 * Returns the TraceCategory for a given boxed numeric value.
	 * 
	 * @return the TraceCategory
	 */
	public static TraceCategory fromBoxedValue(Integer boxed) {
		// Unboxing a null argument throws NullPointerException before any comparison is made.
		int intVal = boxed.intValue();
		
		// Uses the same code-to-constant mapping as fromValue.
		if      (intVal == DISCOVERY.numVal)     return DISCOVERY;
		else if (intVal == ROUTING.numVal)       return ROUTING;
		else if (intVal == NETWORK.numVal)       return NETWORK;
		else if (intVal == TUNER.numVal)         return TUNER;
		else if (intVal == DDSI2.numVal)         return DDSI2;
		else if (intVal == DDSI2E.numVal)        return DDSI2E;
		else if (intVal == SNETWORK.numVal)      return SNETWORK;
		else if (intVal == DURABILITY.numVal)    return DURABILITY;
		else if (intVal == RECORD_REPLAY.numVal) return RECORD_REPLAY;
		else if (intVal == DBMSCONNECT.numVal)   return DBMSCONNECT;
		else if (intVal == SPLICED.numVal)       return SPLICED;
		else if (intVal == NWBRIDGE.numVal)      return NWBRIDGE;
		else if (intVal == INCOGNITO.numVal)     return INCOGNITO;
		else                                     return NONE;
	}
	
	// private members
	private int numVal;
	
	/**
	 * Returns a separate array of all constants in declaration order, so changing it cannot affect
	 * other callers.
	 */
	private static TraceCategory[] copyValues()
	{
		return values().clone();
	}
	
	/**
	 * Matches the exact constant name, so "discovery" fails where "DISCOVERY" succeeds. An unknown
	 * name throws IllegalArgumentException rather than returning NONE.
	 */
	private static TraceCategory valueOfName(final String name)
	{
		return Enum.valueOf(TraceCategory.class, name);
	}
	
}
