/*
 * Abstract base for local endpoints that adds to Entity2 public fields for a QoS parameter map
 * keyed by parameter id, a state code, flags and a topic.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;

import gnu.trove.map.TLongObjectMap;

public abstract class Endpoint extends Entity2 {
	
	/** QoS values of the endpoint */
	public TLongObjectMap<TypedParameter<?>> QoS;
	public int stateCode;
	public int flags;
	
	public DDSITopic topic;

	protected Endpoint(GUID_t guid, DdsiParticipant<?,?,?> p) {
		super(guid, p);

	}
	
}
