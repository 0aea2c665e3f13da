/*
 * Declares a description of one topic: its built-in key and a type description string, with
 * copyFrom and a clone that returns CMTopicData.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMTopicData extends Serializable, Cloneable,DDSObject {
  
	BuiltinTopicKey getKey();
  String getTypeDescription();
  void copyFrom(CMTopicData qos);
  CMTopicData clone();

  
}
