/*
 * Turns a participant-owned entity into a ByteKeyHash built from its participant id ints and its
 * own id.
 */
package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.dcps.keys.ByteKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.ddsi.entities.data.ParticipantIdentifiable;

public final class EndpointKeyFactory implements KeyEncoder {

	private static ByteKeyHash toKeyFromEntity(ParticipantIdentifiable sample) {
		int[] gid = sample.getParticipantId().getValue();
		int handle_id = sample.getId();

		// Shifts gid[0] left 16 and adds gid[1]: 2 and 3 give 131075; low packs gid[2] with the
		// entity id the same way.
		long high = (((long) gid[0]) << 16) + gid[1];
		long low = (((long) gid[2]) << 16) + handle_id;
		return new ByteKeyHash(high, low);
	}
	  
	@Override
	public final ByteKeyHash encode(Object instance) {
		return toKeyFromEntity((ParticipantIdentifiable)instance);
	}

}
