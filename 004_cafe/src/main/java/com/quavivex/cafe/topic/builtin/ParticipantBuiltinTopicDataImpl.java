/*
 * Holds discovery data for one domain participant: a built-in topic key plus a participant QoS
 * that supplies the user data. copyFrom and clone move that state between instances, and the
 * service environment comes from the participant factory instead of a field.
 */
package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.ddsi.entities.data.BuiltinTopicData;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.ParticipantBuiltinTopicData;

public class ParticipantBuiltinTopicDataImpl implements BuiltinTopicData, ParticipantBuiltinTopicData {
    private static final long serialVersionUID = 6622209598410553511L;

    private BuiltinTopicKey key;
    private DomainParticipantQos domainParticipantQos;

    public ParticipantBuiltinTopicDataImpl(BuiltinTopicKey key, DomainParticipantQos domainParticipantQos) {
        this.key = key;
        this.domainParticipantQos = domainParticipantQos;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return this.key;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public UserData getUserData() {
        // Reads the QoS on each call, so the QoS given to the constructor must not be null.
        return this.domainParticipantQos.getUserData();
    }

    @Override
    public void copyFrom(ParticipantBuiltinTopicData src) {
        this.key = src.getKey();
        // Only user data is read from src, and the new QoS is derived from the current one, so the
        // current QoS must be non-null.
        this.domainParticipantQos = this.domainParticipantQos.withPolicies(src.getUserData());
    }

    @Override
    public ParticipantBuiltinTopicData clone() {
        // The new instance receives the same key and QoS references rather than copies.
        return new ParticipantBuiltinTopicDataImpl(this.key, this.domainParticipantQos);
    }

    public DomainParticipantQos getDomainParticipantQos() {
        return this.domainParticipantQos;
    }

}
