/*
 * Holds the settings of one built-in data writer as a mutable value: the constructor sets the six
 * fields, the getters return them, copyFrom overwrites them from any CMDataWriterData, and clone
 * creates a new holder from the current values. Copies share the same policy object references
 * rather than duplicating them, and the service environment comes from DDSIParticipantFactory on
 * each call.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;

public final class BuiltinWriterData implements CMDataWriterData, KeyedEntity {

    private static final long serialVersionUID = 5596475333946233796L;
    /**
     * Non-final so that copyFrom can replace every field of an existing instance.
     */
    private BuiltinTopicKey key;
    private int publisherId;
    private String name;
    private History history;
    private ResourceLimits resourceLimits;
    private WriterDataLifecycle writerDataLifecycle;
    
    public BuiltinWriterData(BuiltinTopicKey key,
                             int publisherId,
                             String name,
                             History history,
                             ResourceLimits resourceLimits,
                             WriterDataLifecycle writerDataLifecycle) {
        this.key = key;
        this.publisherId = publisherId;
        this.name = name;
        this.history = history;
        this.resourceLimits = resourceLimits;
        this.writerDataLifecycle = writerDataLifecycle;
    }
    
    @Override
    public final BuiltinTopicKey getKey() {
        return key;
    }

    @Override
    public final int getPublisherId() {
        return publisherId;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final History getHistory() {
        return history;
    }

    @Override
    public final ResourceLimits getResourceLimits() {
        return resourceLimits;
    }

    @Override
    public final WriterDataLifecycle getWriterDataLifecycle() {
        return writerDataLifecycle;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    /**
     * Assigns the six values in turn from other's getters; a null other fails on the first getter,
     * leaving this object unchanged.
     */
    @Override
    public final void copyFrom(CMDataWriterData other) {
        this.key = other.getKey();
        this.publisherId = other.getPublisherId();
        this.name = other.getName();
        this.history = other.getHistory();
        this.resourceLimits = other.getResourceLimits();
        this.writerDataLifecycle = other.getWriterDataLifecycle();
    }

    /**
     * Hands the current references to the constructor, giving a second holder that shares its
     * History, ResourceLimits and WriterDataLifecycle objects with this one.
     */
    @Override
    public final CMDataWriterData clone() {
        return new BuiltinWriterData(key,
                                     publisherId,
                                     name,
                                     history,
                                     resourceLimits,
                                     writerDataLifecycle);
    }
}
