package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * The Builtin Publication Topic has the following characteristics:
 *
 * <ul>
 * <li>QoS: the same QoS as the built-in Publication and Subscription Topics.
 * </li>
 * <li>Key: BuiltinTopicKey_t.
 * </li>
 * <li>Data type: DataWriterData.
 * </li>
 * </ul>
 *
 * DataWriterData is an extension of
 * {@link org.omg.dds.topic.PublicationBuiltinTopicData} that is used internally.
 *
 */
public interface CMDataWriterData extends
   Cloneable,
   Serializable,
   DDSObject
{
   /**
    * Identity of this writer as a built-in topic key; the built-in publication data is keyed on
    * it.
    */
   public BuiltinTopicKey getKey();

   /**
    * Int identifier from getPublisherId, kept apart from the built-in key.
    */
   public int getPublisherId();
   public String getName();
    /**
     * Get the history QoS policy.
     */
    public History getHistory();

    /**
     * Get the resource limits QoS policy.
     */
    public ResourceLimits getResourceLimits();

    /**
     * Get the Writer data lifecycle QoS policy.
     */
    public WriterDataLifecycle getWriterDataLifecycle();

   /**
    * Copy all values from provided object.
    *
    * @param other
    *            the object to copy from.
    */
   public void copyFrom(
           CMDataWriterData  other);

    /**
     * Narrows Object.clone to this type and makes it public, so callers need no cast.
     */
    CMDataWriterData clone();
}
