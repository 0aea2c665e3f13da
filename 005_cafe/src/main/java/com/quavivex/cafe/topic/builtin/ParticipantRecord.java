/*
 * Holds what is known of one domain participant, a key plus a DomainParticipantQos, and answers
 * user data from that QoS; copyFrom overwrites it from other participant data and clone makes a
 * new record over the same objects.
 */
package com.quavivex.cafe.topic.builtin;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.ParticipantBuiltinTopicData;

import com.quavivex.cafe.ddsi.entities.data.KeyedEntity;
import com.quavivex.cafe.domain.CafeParticipantFactory;

 public final class ParticipantRecord implements KeyedEntity, ParticipantBuiltinTopicData 
{
    private static final long serialVersionUID = 6622209598410553511L;

    private BuiltinTopicKey key;
    private DomainParticipantQos domainParticipantQos;

    public ParticipantRecord(
            BuiltinTopicKey key, 
            DomainParticipantQos domainParticipantQos) 
    {
        this.key = key;
        this.domainParticipantQos = domainParticipantQos;
        
    }

    @Override
    public final BuiltinTopicKey getKey() {
        return this.key;
    }
    
    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final UserData getUserData() {
        // User data lives only inside the QoS, so a null QoS makes this throw
        // NullPointerException.
        return this.getDomainParticipantQos().getUserData();
    }

    @Override
    public final void copyFrom(ParticipantBuiltinTopicData data) {
        this.key = data.getKey();

        // Only user data is merged in: the current QoS, which must be non-null, is rebuilt via
        // withPolicies and the result replaces the field.
        this.domainParticipantQos = this.getDomainParticipantQos().withPolicies(
                data.getUserData());
    }
    
    @Override
    public final ParticipantBuiltinTopicData clone() {
        return new ParticipantRecord(key, domainParticipantQos);
    }

    private DomainParticipantQos getDomainParticipantQos() {
        return domainParticipantQos;
    }
    
}
