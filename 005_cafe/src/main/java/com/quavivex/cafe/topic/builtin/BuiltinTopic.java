/*
 * Holds the built-in data readers attached to one topic, letting them be added, listed and
 * removed, and always reports the topic as active.
 */
package com.quavivex.cafe.topic.builtin;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.EntityQos;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.builtin.BuiltinDataReader;
import com.quavivex.cafe.topic.BaseTopic;

public final class BuiltinTopic<TYPE> extends BaseTopic 
{
    /**
     * Reader list shared with callers: getReaders hands out this same ArrayList, so changes made
     * outside alter it.
     */
    private Collection<BuiltinDataReader<TYPE>> readers;
    
    public BuiltinTopic(DomainParticipantImpl participant, final String topicName, final TypeSupport<TYPE> typeSupport) {
        super(participant, topicName, typeSupport, null);
        this.readers = new ArrayList<BuiltinDataReader<TYPE>>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Collection<BuiltinDataReader<TYPE>> getReaders() {
        return this.readers;
    }

    @Override
    public final void addReader(DataReader reader) {
        // The cast throws ClassCastException for any reader that is not a BuiltinDataReader; there
        // is no duplicate check, so a reader added twice stays listed once after one removeReader.
        readers.add((BuiltinDataReader<TYPE>) reader);
    }

    @Override
    public final void removeReader(DataReader reader) {
        readers.remove(reader);
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final TopicQos getTopicQos() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final EntityQos getQos() {
        return getTopicQos();
    }    
    
    
}
