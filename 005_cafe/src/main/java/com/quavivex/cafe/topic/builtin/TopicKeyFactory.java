package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;

public final class TopicKeyFactory implements KeyEncoder {

	private static ByteKeyHash toKeyFromData(KeyedEntity sample) {
		int[] rawKey = sample.getKey().getValue();

		// Packs the first two key ints into one long as rawKey[0] * 65536 + rawKey[1]. For
		// example, 2 and 3 give 131075. Parts stay apart only while rawKey[1] is below 65536.
		long high = (((long) rawKey[0]) << 16) + rawKey[1];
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
