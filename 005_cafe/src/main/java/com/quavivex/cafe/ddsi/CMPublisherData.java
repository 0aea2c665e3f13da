/*
 * Declares a description of one publisher: the key of its participant, a numeric id, a name and
 * its entity-factory policy, plus copyFrom and a narrowed clone.
 */
package com.quavivex.cafe.ddsi;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMPublisherData extends Serializable, Cloneable,DDSObject {
  
	BuiltinTopicKey getParticipantId();
  int getId();
  String getName();
  EntityFactory getEntityFactory();
  void copyFrom(CMPublisherData qos);
  CMPublisherData clone();


}
