/*
 * Hands out 32-bit entity ids whose upper 24 bits hold a running key and whose low byte holds a
 * kind code. Every public method draws the next key from one shared counter, shifts it left by 8
 * and adds its kind, so writers, readers, publishers and subscribers made by one instance share a
 * single key sequence.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

public class EntityIdManager {

	private static final Logger LOG = Loggers.LOGGER_ENTITES;

	private static final int MAX_ENTITY_KEY = 0X00FFFFFF;
	private static final int ENTITY_KIND_USER_WRITER_WITH_KEY = 0X00000002;
	private static final int ENTITY_KIND_USER_WRITER_NO_KEY = 0X00000003;
	private static final int ENTITY_KIND_USER_READER_NO_KEY = 0X00000004;
	private static final int ENTITY_KIND_USER_READER_WITH_KEY = 0X00000007;

	// Vendor-specific entity kinds
	private static final int QUAVIVEX_ENTITY_KIND_PUBLISHER = 0X0000004B;
	private static final int QUAVIVEX_ENTITY_KIND_SUBSCRIBER = 0X0000004A;

	private int lastkey;

	public EntityIdManager() {
		lastkey = 0;
	}

	/**
	 * Synchronized because this is the only place the shared counter changes. Key 0 is never
	 * returned, and after 0xFFFFFF the sequence restarts at 1, so keys repeat after that many ids.
	 */
	private synchronized int getNewKey() {
		lastkey++;
		if (lastkey > MAX_ENTITY_KEY) {
			LOG.warn("EntityIdManager used all possible keys. Will restart EntityIds from 1");
			lastkey = 1;
		}
		return lastkey;
	}

	public int getNewUserDefinedWriterEntityId(boolean withKey) {
		// On the first call with withKey true, key 1 becomes 0x100, and adding 0x02 gives
		// 0x00000102.
		int newId = getNewKey() << 8;
		if (withKey) {
			newId += ENTITY_KIND_USER_WRITER_WITH_KEY;
		} else {
			newId += ENTITY_KIND_USER_WRITER_NO_KEY;
		}
		return newId;
	}

	public int getNewUserDefinedReaderEntityId(boolean withKey) {
		int newId = getNewKey() << 8;
		if (withKey) {
			newId += ENTITY_KIND_USER_READER_WITH_KEY;
		} else {
			newId += ENTITY_KIND_USER_READER_NO_KEY;
		}
		return newId;
	}

	public int getNewPublisherEntityId() {
		int newId = getNewKey() << 8;
		newId += QUAVIVEX_ENTITY_KIND_PUBLISHER;
		return newId;
	}

	public int getNewSubscriberEntityId() {
		int newId = getNewKey() << 8;
		newId += QUAVIVEX_ENTITY_KIND_SUBSCRIBER;
		return newId;
	}

}
