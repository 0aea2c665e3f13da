/*
 * Declares a read-only view of one data reader: its built-in topic key, owning subscriber id,
 * name, and its history, resource-limit, lifecycle, subscription-key, lifespan and share policies.
 * It is serializable and declares copyFrom, which takes another reader description.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.core.policy.TimedPolicy;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMDataReaderData extends Serializable, Cloneable,DDSObject {
  
  BuiltinTopicKey getKey();
  int getSubscriberId();
  String getName();
  History getHistory();
  ResourceLimits getResourceLimits();
  ReaderDataLifecycle getReaderDataLifecycle();
  PartitionPolicy getSubscriptionKeys();
  TimedPolicy getReaderLifespan();
  NamedPolicy getShare();
  void copyFrom(CMDataReaderData qos);
  /**
   * Overrides clone so that it returns this interface type rather than Object.
   */
  CMDataReaderData clone();

}
