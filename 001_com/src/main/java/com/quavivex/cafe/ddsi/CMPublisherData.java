/*
 * Describes a publisher as a read-only view: its participant's built-in key, its own numeric id
 * and name, and its entity-factory and partition policies.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMPublisherData extends Serializable, Cloneable, DDSObject {
    BuiltinTopicKey getParticipantId();
    int getId();
    String getName();
    EntityFactory getEntityFactory();
    Partition getPartition();
    /**
     * Updates this object from src in place; clone returns the narrower CMPublisherData type.
     */
    void copyFrom(CMPublisherData src);

    CMPublisherData clone();
}
