/*
 * Common base for QoS policies that are also read from and written to wire buffers; subclasses
 * give the policy id and the QosPolicy interface they stand for.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.messages.WireSerializable;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.QosPolicy;

public abstract class AbstractPolicy implements WireSerializable, QosPolicy {
    private static final long serialVersionUID = -2611458067289896667L;

    private ServiceEnvironment env = DDSIParticipantFactory.getServiceEnvironment();

    public abstract int getPolicyId();

    @Override
    public ServiceEnvironment getEnvironment() {
        return env;
    }

    public abstract Class<? extends QosPolicy> getPolicyClass();
}
