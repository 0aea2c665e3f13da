/*
 * Builds 32-bit entity ids from a per-instance 24-bit counter shifted left one byte, with a kind
 * value in the low byte chosen by the method called. All four methods draw from one synchronized
 * counter, so ids from one manager repeat only after it wraps.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import org.slf4j.Logger;

public final class EntityIdManager {
    private static final Logger LOG = LoggerHolder.ENTITY_ID_LOGGER;
    
    private static final int MAX_COUNTER = 0xFFFFFF;
    
    private static final int WRITER_NO_KEY_KIND = 0x02;
    private static final int WRITER_WITH_KEY_KIND = 0x03;

    private static final int READER_NO_KEY_KIND = 0x04;
    private static final int READER_WITH_KEY_KIND = 0x07;

    private static final int VENDOR_KIND_A = 0x4B;
    private static final int VENDOR_KIND_B = 0x4A;
    
    /**
     * Pre-incremented before use, so the first id uses 1; past 0xFFFFFF it restarts at 1, so 0 is
     * never handed out.
     */
    private int counter = 0x0;
    
    private synchronized int nextValue() {
        if ((++counter) > MAX_COUNTER) {
            LOG.warn("EntityIdManager used all possible keys. Will restart EntityIds from 1");
            counter = 1;
        }
        return counter;
    }
    
    public final int newWriterId(final boolean noKey) {    	
        // Example: the first call gives 1<<8 = 0x100, plus 0x02 for noKey, so 0x102; at counter
        // 0xFFFFFF the shift sets the sign bit and the int is negative.
        int id = (nextValue())<<8;
        if (noKey) {
            id += WRITER_NO_KEY_KIND;
        } else {
            id += WRITER_WITH_KEY_KIND;                    
        }
        return id;
    }

    /**
     * The flag has the opposite sense to newWriterId's: here true selects the keyed kind.
     */
    public final int newReaderId(final boolean withKey) {    	
        int id = (nextValue())<<8;
        if (withKey) {
        	id += READER_WITH_KEY_KIND;
        } else {
            id += READER_NO_KEY_KIND;                    
        }
        return id;
    }
    
    public final int newVendorWriterId() {
        return ((nextValue())<<8)+VENDOR_KIND_A;
    }

    public final int newVendorReaderId() {
        return ((nextValue())<<8)+VENDOR_KIND_B;
    }
}
