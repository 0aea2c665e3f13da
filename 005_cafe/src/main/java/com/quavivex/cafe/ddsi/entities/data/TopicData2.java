/*
 * Holds a topic's builtin key and type description string. copyFrom overwrites both from another
 * instance, and clone builds a new instance that holds the same key reference and string.
 * getEnvironment returns the shared service environment from DDSIParticipantFactory.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.topic.BuiltinTopicKey;

public final class TopicData2 implements CMTopicData, KeyedEntity {
	private static final long serialVersionUID = -7550579874088568232L;
	private BuiltinTopicKey key;
	private String typeDescription;
	
	public TopicData2(BuiltinTopicKey key, String typeDescription) {
		this.key = key;
		this.typeDescription = typeDescription;
	}

	@Override
	public BuiltinTopicKey getKey() {
		return this.key;
	}

	@Override
	public String getTypeDescription() {
		return this.typeDescription;
	}
	
	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public void copyFrom(CMTopicData other) {
		this.key = other.getKey();
		this.typeDescription = other.getTypeDescription();
	}

	@Override
	public CMTopicData clone() {
		return new TopicData2(this.key, this.typeDescription);
	}
	
}
