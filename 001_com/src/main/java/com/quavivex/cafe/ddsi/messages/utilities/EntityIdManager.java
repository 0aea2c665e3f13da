/*
 * Hands out 32-bit entity ids by shifting a running key left eight bits and adding a kind byte.
 * User writers, user readers and both participant kinds draw from one shared user counter, and
 * vendor ids come from a second counter. Both counters belong to the instance and are raised
 * inside synchronized methods, so concurrent callers on one manager never get the same key within
 * a cycle.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

/**
 * Utility class dedicated to find the next available user or vendor entityId.
 */
public final class EntityIdManager {
	private static final Logger LOG = Loggers.entitiesLogger;
	private static final int WRITER_WITH_KEY_ID = 0x02;
	private static final int WRITER_NO_KEY_ID = 0x03;
	private static final int READER_NO_KEY_ID = 0x04;
	private static final int READER_WITH_KEY_ID = 0x07;
	private static final int VENDOR_WRITER_WITH_KEY_ID = 0x42;
	private static final int VENDOR_WRITER_NO_KEY_ID = 0x43;
	private static final int VENDOR_READER_NO_KEY_ID = 0x44;
	private static final int VENDOR_READER_WITH_KEY_ID = 0x47;
	private static final int PARTICIPANT_ID_A = 0x4b;
	private static final int PARTICIPANT_ID_B = 0x4a;
        private static final int MAX_KEY = 0xFFFFFF;
	
	/**
	 * Starts at 0, so the first user key handed out is 1.
	 */
	private int userKeyCounter = 0;
	/**
	 * Starts at 0x100, so the first vendor key handed out is 0x101.
	 */
	private int vendorKeyCounter = 0x100;

	/**
	 * Keys run from 1 to MAX_KEY. Past that the counter restarts at 1, so ids repeat after that
	 * many calls.
	 */
	private synchronized int nextUserKey() {
	    userKeyCounter++;
            if(userKeyCounter > MAX_KEY){
                LOG.warn("EntityIdManager used all possible keys for user entities. " +
                        "Will restart EntityIds from 1");
                userKeyCounter = 1;
            }
	    return userKeyCounter; 
	}
	
	private synchronized int nextVendorKey() {
		vendorKeyCounter++;
                // On overflow the vendor counter restarts at 1, not at its starting value of
                // 0x100.
                if(vendorKeyCounter > MAX_KEY){
                LOG.warn("EntityIdManager used all possible keys for vendor specific entities. " +
                        "Will restart EntityIds from 1");
                vendorKeyCounter = 1;
            }
                
		return vendorKeyCounter;
	}
	
	public final int newUserWriterId(boolean withKey) {
		int key = nextUserKey();
		// Example: the first call with withKey true gets key 1, and 1 << 8 = 0x100, plus 0x02,
		// gives 0x102.
		int entityId = key << 0x08;
		if (withKey) {
			entityId += WRITER_WITH_KEY_ID;
		} else {
			entityId += WRITER_NO_KEY_ID;
		}
		return entityId;
	}

	public final int newUserReaderId(boolean withKey) {
		int key = nextUserKey();
		int entityId = key << 0x08;
		if (withKey) {
			entityId += READER_WITH_KEY_ID;
		} else {
			entityId += READER_NO_KEY_ID;
		}
		return entityId;
	}

	// Never used ...
	@SuppressWarnings("unused")
	private int newVendorWriterId(boolean withKey) {
		int key = nextVendorKey();
		int entityId = key << 0x08;
		if (withKey) {
			entityId += VENDOR_WRITER_WITH_KEY_ID;
		} else {
			entityId += VENDOR_WRITER_NO_KEY_ID;
		}
		return entityId;
	}

	// Never used
	@SuppressWarnings("unused")
	private int newVendorReaderId(boolean withKey) {
		int key = nextVendorKey();
		int entityId = key << 0x08;
		if (withKey) {
			entityId += VENDOR_READER_WITH_KEY_ID;
		} else {
			entityId += VENDOR_READER_NO_KEY_ID;
		}
		return entityId;
	}

	public final int newParticipantIdA() {
		int key = nextUserKey();
		int entityId = (key << 0x08) + PARTICIPANT_ID_A;
		return entityId;
	}

	public final int newParticipantIdB() {
		int key = nextUserKey();
		int entityId = (key << 0x08) + PARTICIPANT_ID_B;
		return entityId;
	}
}
