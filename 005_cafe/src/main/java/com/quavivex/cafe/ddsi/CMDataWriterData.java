/*
 * Declares a description of one data writer: built-in topic key, owning publisher id, name, and
 * its history, resource-limit and writer-lifecycle policies. It is serializable, declares copyFrom
 * from another writer description, and narrows clone to its own type.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMDataWriterData extends Serializable, Cloneable,DDSObject {
  
  BuiltinTopicKey getKey();
  int getPublisherId();
  String getName();
  History getHistory();
  ResourceLimits getResourceLimits();
  WriterDataLifecycle getWriterDataLifecycle();
  void copyFrom(CMDataWriterData qos);
  CMDataWriterData clone();


}
