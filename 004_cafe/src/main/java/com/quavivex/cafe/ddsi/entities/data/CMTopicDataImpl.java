/*
 * Holds a discovered topic's key and type description; copyFrom and clone pass both as shared
 * references, and the environment comes from the participant factory's static accessor.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * Discovered data of a remote topic: its key and type description.
 */
public class CMTopicDataImpl implements BuiltinTopicData, CMTopicData {

	private static final long serialVersionUID = -7550579874088568232L;
	private BuiltinTopicKey key;
	private String typeDescription;

	public CMTopicDataImpl(BuiltinTopicKey key, String typeDescription) {
		this.key = key;
		this.typeDescription = typeDescription;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.CMTopicData#getKey()
	 */
	@Override
	public BuiltinTopicKey getKey() {
		return this.key;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.CMTopicData#getTypeDescription()
	 */
	@Override
	public String getTypeDescription() {
		return typeDescription;
	}

	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	/**
	 * Copies references, so the key object becomes shared with src.
	 */
	public void copyFrom(CMTopicData src) {
		this.key = src.getKey();
		this.typeDescription = src.getTypeDescription();
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.CMTopicData#clone()
	 */
	@Override
	public CMTopicData clone() {
		// Shallow: the clone reuses the same key object.
		return new CMTopicDataImpl(this.key, this.typeDescription);
	}

}
