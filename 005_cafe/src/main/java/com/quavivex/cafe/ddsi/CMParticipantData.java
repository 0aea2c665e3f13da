/*
 * Declares a description of one participant: built-in key, participant, node and executable names,
 * service type, entity-factory policy, and watchdog and listener thread scheduling. It also
 * carries a federation id and a process id. It is serializable and declares copyFrom and a clone
 * narrowed to its own type.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.ThreadPriorityPolicy;
import com.quavivex.cafe.ddsi.utils.ServiceComponent;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMParticipantData extends Serializable, Cloneable,DDSObject {
  
	BuiltinTopicKey getKey();
  String getParticipantName();
  String getNodeName();
  String getExecName();
  ServiceComponent getServiceType();
  EntityFactory getEntityFactory();
  ThreadPriorityPolicy getWatchdogScheduling();
  ThreadPriorityPolicy getListenerScheduling();
  /**
   * Unlike the other accessors here, this one has no get prefix.
   */
  String federationId();
  int getProcessPid();
  void copyFrom(CMParticipantData qos);
  CMParticipantData clone();



}
