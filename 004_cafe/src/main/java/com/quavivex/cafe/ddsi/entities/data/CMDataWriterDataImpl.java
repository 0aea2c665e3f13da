/*
 * Holds a data writer's discovery data: its key, publisher id, name, history, resource limits and
 * writer data lifecycle, all stored as given by the constructor. Getters return these references
 * unchanged. copyFrom can overwrite all six from another CMDataWriterData. clone produces a new
 * instance sharing the same objects.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;

public class CMDataWriterDataImpl implements BuiltinTopicData, CMDataWriterData {

    @SuppressWarnings("compatibility:5596475333946233796")
    private static final long serialVersionUID = 5596475333946233796L;

    /**
     * None of these fields is checked for null on construction or copy.
     */
    private BuiltinTopicKey key;
    private int publisherId;
    private String name;
    private History history;
    private ResourceLimits resourceLimits;
    private WriterDataLifecycle writerDataLifecycle;

    public CMDataWriterDataImpl(BuiltinTopicKey key, int publisherId, String name, History history,
                                ResourceLimits resourceLimits, WriterDataLifecycle writerDataLifecycle) {
        this.key = key;
        this.publisherId = publisherId;
        this.name = name;
        this.history = history;
        this.resourceLimits = resourceLimits;
        this.writerDataLifecycle = writerDataLifecycle;
    }

    @Override
    public BuiltinTopicKey getKey() {
        return key;
    }

    @Override
    public int getPublisherId() {
        return publisherId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public History getHistory() {
        return history;
    }

    @Override
    public ResourceLimits getResourceLimits() {
        return resourceLimits;
    }

    @Override
    public WriterDataLifecycle getWriterDataLifecycle() {
        return writerDataLifecycle;
    }

    /**
     * The environment comes from the participant factory's shared state rather than from this
     * instance.
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public void copyFrom(CMDataWriterData src) {
        // All six references are taken from the source as they are, so the two objects then share
        // the same history, limits and lifecycle instances.
        this.key = src.getKey();
        this.publisherId = src.getPublisherId();
        this.name = src.getName();
        this.history = src.getHistory();
        this.resourceLimits = src.getResourceLimits();
        this.writerDataLifecycle = src.getWriterDataLifecycle();
    }

    @Override
    public CMDataWriterData clone() {
        // Shallow copy through the constructor: the policy objects are shared, not duplicated.
        return new CMDataWriterDataImpl(this.key, this.publisherId, this.name, this.history, this.resourceLimits, this.writerDataLifecycle);
    }

}
