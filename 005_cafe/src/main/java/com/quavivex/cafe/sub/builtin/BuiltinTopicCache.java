/*
 * Serves topic records built from DiscoveredTopicData. The key for each record comes from the
 * topic name through the inherited keyFor, which is backed by the participant's shared "CMTopic"
 * key map. Removing an instance deletes that topic name from the map.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CMTopicDataImpl;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopicData;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;

import org.omg.dds.topic.BuiltinTopicKey;

public final class BuiltinTopicCache extends AbstractBuiltinReader {

    public BuiltinTopicCache(BuiltinDataReader reader, int maxDepth) { 
        super(reader, new TopicKeyFactory(), maxDepth);
        // The map comes from the domain participant, so anything else that asks for the same name
        // shares it; removeInstance locks on the map.
        keyMap = ((DomainParticipantImpl)reader.getParent().getParent()).getKeyMap("CMTopic");
    } 
 
    private static Object[] topicKeyOf(CMTopicData topicData) {
        return new Object[] { topicData.getKey() };
    }
    
    private CMTopicData toTopicData(Data data) {
        if (data instanceof DiscoveredTopicData) {
            final DiscoveredTopicData topic = (DiscoveredTopicData)data;
            final BuiltinTopicKey key = keyFor(topic.topic_name);
            return new CMTopicDataImpl(key, topic.type_description);
        } else {
            return null;
        }           
    }

    /**
     * Unlike toSample, this method casts without an instanceof check, so Data that is not a topic
     * throws ClassCastException.
     */
    @Override
    protected final void removeInstance(Data data) { 
        synchronized(keyMap) {
            final DiscoveredTopicData topic = (DiscoveredTopicData)data;
            keyMap.remove(topic.topic_name);
        }
    }
    
    /**
     * Builds a CMTopicDataImpl from the key looked up by topic name and the topic's type
     * description; other Data types yield null.
     */
    @Override
    protected final Object toSample(Data data) {
        if (data instanceof DiscoveredTopicData) {
            final DiscoveredTopicData topic = (DiscoveredTopicData)data;
            final BuiltinTopicKey key = keyFor(topic.topic_name);
            return new CMTopicDataImpl(key, topic.type_description);
        } else {
            return null;
        }           
    }

    /**
     * One-element key array, matching the single key field that fillKeyValue sets.
     */
    @Override
    protected final Object[] getKeyValues(Object sample) {
        CMTopicData sampleData = (CMTopicData)sample;
        return new Object[]{sampleData.getKey()};
    }
    
}
