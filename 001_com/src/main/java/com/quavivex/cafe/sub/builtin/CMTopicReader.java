/*
 * Caches CM topic samples by turning each DiscoveredTopic into a TopicInfoData that holds a key
 * for the topic name and the type description. The name-to-key table instanceKeys is taken from
 * the participant's topic cache under "CMTopic" rather than created here. Removing an instance
 * deletes its topic name from that table.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyBuilder;
import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopic;
import com.quavivex.cafe.ddsi.entities.data.TopicInfoData;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;

import org.omg.dds.topic.BuiltinTopicKey;

public final class CMTopicReader extends BuiltinTopicReader<CMTopicData> {
    public CMTopicReader(BuiltinDataReader<?> enclosingInstance, int depth) {
        super(enclosingInstance,
                (KeyBuilder<CMTopicData>) (KeyBuilder) new BuiltinTopicKeyFactory(),
                depth);
        this.instanceKeys = ((DomainParticipantImpl)enclosingInstance.getParent().getParent()).acquireTopicCache("CMTopic");
    }

    private CMTopicData toTopicData(Data data){
        if(data instanceof DiscoveredTopic){
            DiscoveredTopic discovered = (DiscoveredTopic) data;
            // The key is obtained by topic name through getOrCreateKey, which uses the
            // instanceKeys table set in the constructor.
            BuiltinTopicKey key = getOrCreateKey(discovered.topic_name);
            return new TopicInfoData(key, discovered.type_description);
        }
        // Data that is not a DiscoveredTopic gives null.
        return null;
    }

    @Override
    protected final CMTopicData toSample(Data data){
        return toTopicData(data);
    }

    @Override
    protected final void removeInstance(Data data) {
        // Removes the topic name while holding the table's monitor. data must be a
        // DiscoveredTopic, or the cast throws ClassCastException.
        synchronized (this.instanceKeys){
            DiscoveredTopic topic = (DiscoveredTopic) data;
            this.instanceKeys.remove(topic.topic_name);
        }
    }

    @Override
    protected final Object[] extractKeyFields(CMTopicData sample) {
        return new Object[]{sample.getKey()};
    }
}
