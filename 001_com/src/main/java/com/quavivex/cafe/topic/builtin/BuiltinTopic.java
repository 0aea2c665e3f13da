/*
 * A topic variant for builtin data that keeps its own list of BuiltinDataReader instances and
 * reports itself as builtin. Other code registers readers through addReader and removeReader and
 * gets them back through getReaders. getQos and getTopicQos throw, so no QoS can be read from
 * these topics.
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
import com.quavivex.cafe.topic.AbstractTopic;

@SuppressWarnings("rawtypes")
public final class BuiltinTopic<TYPE> extends AbstractTopic{

    /**
     * The live list is returned by getReaders, so callers see later additions and removals.
     */
    private Collection<BuiltinDataReader<TYPE>> readers = new ArrayList<BuiltinDataReader<TYPE>>();

    public BuiltinTopic(DomainParticipantImpl participant, String name, TypeSupport<TYPE> typeSupport){
        super(participant, name, typeSupport, null);
    }

    @Override
    public final Collection<BuiltinDataReader<TYPE>> getReaders() {
        return this.readers;
    }

    @Override
    public final void addReader(DataReader reader) {
        // Any reader that is not a BuiltinDataReader fails here with ClassCastException.
        this.readers.add((BuiltinDataReader<TYPE>) reader);
    }
    
    @Override
    public final void removeReader(DataReader reader) {
        // A reader that was never added is ignored.
        this.readers.remove(reader);
    }
    
    @Override
    public final boolean isBuiltIn() {
        return true;
    }

    @Override
    public final TopicQos getTopicQos() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final EntityQos getQos() {
        // Delegates to getTopicQos, so it throws UnsupportedOperationException as well.
        return getTopicQos();
    }
}
