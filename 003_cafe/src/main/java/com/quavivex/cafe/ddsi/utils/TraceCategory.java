/*
 * Trace categories, each carrying a fixed integer code from 0 to 11 that value() returns. Lookups
 * by abbreviation or by code return NONE rather than null when nothing matches.
 */
package com.quavivex.cafe.ddsi.utils;

public enum TraceCategory {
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

    TraceCategory(int numVal) {
        this.numVal = numVal;
    }

    public final int value() {
        return numVal;
    }

    /**
     * Only "ds" and "rs" are recognised, ignoring case; null or any other text gives NONE.
     */
    public static TraceCategory fromAbbreviation(String abbreviation) {
        
        if ("ds".equalsIgnoreCase(abbreviation)) {
            return DISCOVERY;
        } else if ("rs".equalsIgnoreCase(abbreviation)) {
            return ROUTING;
        }
        return NONE;
    }

    /**
     * Tests each code from 1 to 11 in turn, so 0 and any number outside that range give NONE; 8,
     * for example, gives DURABILITY.
     */
    private static TraceCategory fromNumVal(int value) {
        if (value == DISCOVERY.numVal) {
            return DISCOVERY;
        } else if (value == ROUTING.numVal) {
            return ROUTING;
        } else if (value == NETWORK.numVal) {
            return NETWORK;
        } else if (value == TUNER.numVal) {
            return TUNER;
        } else if (value == DDSI2.numVal) {
            return DDSI2;
        } else if (value == DDSI2E.numVal) {
            return DDSI2E;
        } else if (value == SNETWORK.numVal) {
            return SNETWORK;
        } else if (value == DURABILITY.numVal) {
            return DURABILITY;
        } else if (value == RECORD_REPLAY.numVal) {
            return RECORD_REPLAY;
        } else if (value == DBMSCONNECT.numVal) {
            return DBMSCONNECT;
        } else if (value == SPLICED.numVal) {
            return SPLICED;
        }
        return NONE;
    }

    /**
     * Same mapping as fromNumVal, for a boxed code: 5 gives DDSI2. A null argument throws
     * NullPointerException when intValue is called.
     */
    public static TraceCategory fromInteger(Integer value) {
        int val = value.intValue();
    
        if (val == DISCOVERY.numVal) {
            return DISCOVERY;
        } else if (val == ROUTING.numVal) {
            return ROUTING;
        } else if (val == NETWORK.numVal) {
            return NETWORK;
        } else if (val == TUNER.numVal) {
            return TUNER;
        } else if (val == DDSI2.numVal) {
            return DDSI2;
        } else if (val == DDSI2E.numVal) {
            return DDSI2E;
        } else if (val == SNETWORK.numVal) {
            return SNETWORK;
        } else if (val == DURABILITY.numVal) {
            return DURABILITY;
        } else if (val == RECORD_REPLAY.numVal) {
            return RECORD_REPLAY;
        } else if (val == DBMSCONNECT.numVal) {
            return DBMSCONNECT;
        } else if (val == SPLICED.numVal) {
            return SPLICED;
        }
    
        return NONE;
    }


}
