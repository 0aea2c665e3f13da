/*
 * Turns discovered participant data into participant builtin samples, keyed by the participant's
 * topic key. toSample builds each sample, and getKeyValues reads the key back from it, so the two
 * must agree on that key.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.domain.ParticipantQos;
import com.quavivex.cafe.topic.builtin.ParticipantRecord;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;

import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.ParticipantBuiltinTopicData;

public final class BuiltinParticipantCache extends AbstractBuiltinReader {

    /**
     * Keys are built by a TopicKeyFactory; maxDepth is -1 for keep-all history, as computed by
     * BuiltinDataReader.
     */
    public BuiltinParticipantCache(BuiltinDataReader reader, int maxDepth) { 
        super(reader, new TopicKeyFactory(), maxDepth);
    } 

    private static Object[] participantKeyOf(ParticipantBuiltinTopicData particpantData) {
        return new Object[] { particpantData.getKey() };
    }
    
    private static ParticipantBuiltinTopicData toParticipantData(Data data) {
        if (data instanceof ParticipantData) {
            final ParticipantData partData = (ParticipantData)data;
            DomainParticipantQos qos = new ParticipantQos();
            if (partData.userData != null)
                qos.put(UserData.class, partData.userData);
            final TopicKey key = new TopicKey(partData.participantGUID.toKeyValue());
            return new ParticipantRecord(key, qos);
        } else {
            return null;
        }           
    }
    
    /**
     * This class keeps no fields of its own, so removing an instance needs no work here.
     */
    @Override
    protected final void removeInstance(Data data) { 
        // NOOP
    }
    
    /**
     * Only ParticipantData converts; any other Data yields null. The key comes from the
     * participant GUID's key value, and a fresh ParticipantQos carries the user data only when it
     * is present.
     */
    @Override
    protected final Object toSample(Data data) {
        if (data instanceof ParticipantData) {
            final ParticipantData partData = (ParticipantData)data;
            DomainParticipantQos qos = new ParticipantQos();
            if (partData.userData != null)
                qos.put(UserData.class, partData.userData);
            final TopicKey key = new TopicKey(partData.participantGUID.toKeyValue());
            return new ParticipantRecord(key, qos);
        } else {
            return null;
        }           
    }

    /**
     * Returns a one-element array, matching the single key field that
     * BuiltinDataReader.fillKeyValue sets; a sample of any other type throws ClassCastException.
     */
    @Override
    protected final Object[] getKeyValues(Object sample) {
        ParticipantBuiltinTopicData particpantData = (ParticipantBuiltinTopicData)sample;
        return new Object[]{particpantData.getKey()};
    }
    
}
