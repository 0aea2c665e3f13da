/*
 * Uses a GUID as the key hash of discovered entities, splitting a 16-byte key hash into a 12-byte
 * prefix and a 4-byte entity id, and writing it back with the GUID serializer.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.ParticipantGuidSerializer;

import org.jboss.netty.buffer.ChannelBuffer;

public class EntityDiscoveredData extends DiscoveredData<GUID_t> {
	
		@Override
		public void setKeyHash(KeyHash_t keyHash) {
			byte[] prefix = new byte[12];
			System.arraycopy(keyHash.getKeyHash(), 0, prefix, 0, 12);
			// Bytes 12 to 15 form a big-endian int: 00 00 01 02 gives entity id 258. The key hash
			// must hold at least 16 bytes.
			int entityId = ((keyHash.getKeyHash()[12] & 0xFF) << 24)
					| ((keyHash.getKeyHash()[13] & 0xFF) << 16)
					| ((keyHash.getKeyHash()[14] & 0xFF) << 8)
					| ((keyHash.getKeyHash()[15] & 0xFF) << 0);
			this.keyHash = new GUID_t(prefix, entityId);
		}

		@Override
		public void writeKeyHash(ChannelBuffer buffer) {
			ParticipantGuidSerializer.GetInstance().write(buffer, keyHash);
		}
}
