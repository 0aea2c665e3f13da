package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMPublisherData  extends
        Cloneable,
        Serializable,
        DDSObject
{
    /**
     * Returns a participant key, while getId is the int identifier of this publisher.
     */
    public BuiltinTopicKey getParticipantId();
    public int getId();
    public String getName();
    public EntityFactory getEntityFactory();


    /**
     * Copy all values from provided object.
     *
     * @param other
     *            the object to copy from.
     */
    public void copyFrom(
            CMPublisherData  other);

    /**
     * Narrows Object.clone to this type, so callers need no cast.
     */
    public CMPublisherData clone();
}
