package com.quavivex.cafe.ddsi;

import com.quavivex.cafe.ddsi.core.policy.Scheduling;
import com.quavivex.cafe.ddsi.utils.ServiceType;

import java.io.Serializable;

import org.omg.dds.core.DDSObject;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;

/**
 * The Builtin Participant information has the following characteristics:
 *
 * <ul>
 * <li>QoS: the same QoS as the built-in Publication and Subscription Topics.
 * </li>
 * <li>Key: BuiltinTopicKey_t.
 * </li>
 * <li>Data type: ParticipantData.
 * </li>
 * </ul>
 *
 * ParticipantData is an extension of
 * {@link org.omg.dds.topic.ParticipantBuiltinTopicData}.
 *
 */
public interface CMParticipantData  extends
        Cloneable,
        Serializable,
        DDSObject
{
    /**
     * Identity of this participant; the built-in participant information is keyed on it.
     */
    public BuiltinTopicKey getKey();
    public String getParticipantName();
    public String getNodeName();
    public String getExecName();
    
    public ServiceType getServiceType();
    public EntityFactory getEntityFactory();
    public Scheduling getWatchdogScheduling();
    public Scheduling getListenerScheduling();
    public String federationId();
    public int getProcessPid();

    
    /**
     * Takes every value from other into this object, so one instance can be refreshed in place.
     */
    public void copyFrom(
        CMParticipantData  other);

    /**
     * Narrows Object.clone to this type, so callers need no cast.
     */
    public CMParticipantData clone();
}
