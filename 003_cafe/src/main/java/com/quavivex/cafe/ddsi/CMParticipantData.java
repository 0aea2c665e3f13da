package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;
import com.quavivex.cafe.ddsi.utils.TraceCategory;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * CMParticipantData is a form of DDSI builtin participant data entry that is used internally by the DDSI
 * service.
 */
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

    /**
     * Overwrites this entry's state from other in place; clone() instead gives a separate copy.
     */
    void copyFrom(CMParticipantData other);

    /**
     * Redeclared so clone is public, returns this type and throws no checked exception, none of
     * which Object.clone or Cloneable alone provide.
     */
    CMParticipantData clone();

}
