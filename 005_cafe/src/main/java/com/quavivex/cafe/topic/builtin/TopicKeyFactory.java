package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;

public final class TopicKeyFactory implements KeyEncoder {

	private static ByteKeyHash toKeyFromData(KeyedEntity sample) {
		int[] rawKey = sample.getKey().getValue();

		// Packs the first two key ints into one long, rawKey[0] in the upper 32 bits and rawKey[1]
		// in the lower 32 bits. For example, 2 and 3 give 8589934595. Parts stay apart for all ints.
		long high = (((long) rawKey[0]) << 32) | (rawKey[1] & 0xFFFFFFFFL);
		// The low part always ends in the constant 1, so topic keys differ only through the three
		// raw key values.
		long low = (((long) rawKey[2]) << 16) + 1;
		return new ByteKeyHash(high, low);
	}
	  
	@Override
	public final ByteKeyHash encode(Object instance) {
		// Throws ClassCastException for an instance that is not a KeyedEntity.
		return toKeyFromData((KeyedEntity)instance);
	}

}
