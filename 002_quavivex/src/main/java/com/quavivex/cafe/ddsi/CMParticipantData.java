/*
 * Describes a participant through getters for its identity (key, names, federation and process
 * id), its service type, and its entity-factory and scheduling policies. Implementations are
 * serializable DDS objects that can be duplicated with clone or copied into an existing instance
 * with copyFrom.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.Scheduling;
import com.quavivex.cafe.ddsi.utils.ServiceType;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMParticipantData extends Cloneable, Serializable, DDSObject {

	public abstract BuiltinTopicKey getKey();

	public abstract String getParticipantName();

	public abstract String getNodeName();

	public abstract String getExecName();

	public abstract ServiceType getServiceType();

	public abstract EntityFactory getEntityFactory();

	public abstract Scheduling getWatchdogScheduling();

	public abstract Scheduling getListenerScheduling();

	String federationId();

	int getProcessPid();

	void copyFrom(CMParticipantData src);

	CMParticipantData clone();
}
