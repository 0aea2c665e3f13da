/*
 * Provides a topic that always reports itself as built-in and keeps its own list of built-in data
 * readers. Readers enter and leave that list through the add and remove methods, and
 * getAssociatedDataReaders hands back the list itself.
 */
package com.quavivex.cafe.topic.builtin;

import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.builtin.BuiltinDataReaderImpl;
import com.quavivex.cafe.topic.AbstractTopic;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.TopicQos;
import org.omg.dds.type.TypeSupport;

public class BuiltinTopicImpl<TYPE> extends AbstractTopic<TYPE> {

    private Collection<BuiltinDataReaderImpl<TYPE>> associated_readers;

    public BuiltinTopicImpl(DomainParticipantImpl parent, String name, TypeSupport<TYPE> typeSupport) {
        super(parent, name, typeSupport, null);
        this.associated_readers = new ArrayList<BuiltinDataReaderImpl<TYPE>>();
    }

    @Override
    public Collection<BuiltinDataReaderImpl<TYPE>> getAssociatedDataReaders() {
        // Changes made through the returned list alter this topic's own registrations.
        return this.associated_readers;
    }

    @Override
    public void add_associated_reader(DataReader<TYPE> reader) {
        // A reader that is not a BuiltinDataReaderImpl fails this cast with ClassCastException,
        // and the same reader can be added more than once.
        this.associated_readers.add((BuiltinDataReaderImpl<TYPE>) reader);
    }

    @Override
    public void remove_associated_reader(DataReader<TYPE> reader) {
        // Removes only the first equal entry, so a reader added twice stays listed once.
        this.associated_readers.remove(reader);
    }

    @Override
    public boolean isBuiltinTopic() {
        return true;
    }

    @Override
    public TopicQos getQos() {
        throw new UnsupportedOperationException("Not implemented");
    }

}
