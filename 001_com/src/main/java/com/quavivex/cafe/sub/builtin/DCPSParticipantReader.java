/*
 * Turns discovered participant data into standard ParticipantBuiltinTopicData samples for the
 * DCPSParticipant cache. Each sample gets a new participant QoS that carries only the remote user
 * data, when present, and a key built from the participant GUID prefix. Any other Data type yields
 * null, and removal keeps no per-instance state.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyBuilder;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.domain.DomainParticipantQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.topic.builtin.ParticipantBuiltinTopicDataImpl;

import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.ParticipantBuiltinTopicData;

public final class DCPSParticipantReader
  extends BuiltinTopicReader<ParticipantBuiltinTopicData> {
    public DCPSParticipantReader(BuiltinDataReader<?> enclosingInstance, int depth){
        super(enclosingInstance,
                (KeyBuilder<ParticipantBuiltinTopicData>) (KeyBuilder) new BuiltinTopicKeyFactory(),
                depth);
    }

    @Override
    protected final ParticipantBuiltinTopicData toSample(Data data){
        if(data instanceof DiscoveredParticipantData){
            DiscoveredParticipantData partInfo =
                    (DiscoveredParticipantData) data;

            // A new QoS is created for each sample. Only UserData is set in it, and it stays at
            // the QoS default when the remote participant sent none.
            DomainParticipantQos qos = new DomainParticipantQosImpl();

            if (partInfo.userData !=null) {
                qos.put(UserData.class, partInfo.userData);
            }

            // Only the GUID prefix goes into the key; the entity-id part of the GUID is not used.
            BuiltinParticipantKey key = new BuiltinParticipantKey(
                    partInfo.participantGUID.getGuidPrefix());

            return new ParticipantBuiltinTopicDataImpl(key, qos);
        } else {
            return null;
        }
    }

    @Override
    protected final void removeInstance(Data data) {
        // no per-instance state to remove
    }

    @Override
    protected final Object[] extractKeyFields(ParticipantBuiltinTopicData sample) {
        // This one-element key array matches the single key field that fillKeyFields sets from
        // fields[0].
        return new Object[]{sample.getKey()};
    }

}
