/*
 * Describes a participant's built-in data as a read-only view: its key, its names, its service
 * type, its entity-factory and scheduling policies, and its process id.
 */
package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;
import com.quavivex.cafe.ddsi.utils.TraceCategory;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

public interface CMParticipantData extends Serializable, Cloneable, DDSObject {
    BuiltinTopicKey getKey();
    String getParticipantName();
    String getNodeName();
    String getExecName();
    TraceCategory getServiceType();
    EntityFactory getEntityFactory();
    SchedulingPolicy getWatchdogScheduling();
    SchedulingPolicy getListenerScheduling();
    String federationId();
    int getProcessPid();
    /**
     * Overwrites this object from src in place, whereas clone returns a CMParticipantData rather
     * than Object.
     */
    void copyFrom(CMParticipantData src);

    CMParticipantData clone();
}
