package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * The Builtin Topic has the following characteristics:
 *
 * <ul>
 * <li>QoS: the same QoS as the built-in Publication and Subscription Topics.
 * </li>
 * <li>Key: BuiltinTopicKey_t.
 * </li>
 * <li>Data type: TopicData.
 * </li>
 * </ul>
 *
 * TopicData is an extension of {@link org.omg.dds.topic.TopicBuiltinTopicData}
 *
 */
public interface CMTopicData extends
        Cloneable,
        Serializable,
        DDSObject
{
    /**
     * Identity of this topic; the built-in topic data is keyed on it.
     */
    public BuiltinTopicKey getKey();
    /**
     * The type is described as a string here.
     */
    public String getTypeDescription();


    public void copyFrom(
            CMTopicData  other);

    /**
     * Narrows Object.clone to this type, so callers need no cast.
     */
    CMTopicData clone();
}
