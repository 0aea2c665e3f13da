/*
 * Holds a single integer priority, 0 by default, that is written and read as one 32-bit integer.
 * withValue returns a new policy, and equals compares only the value.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.TransportPriority;

/**
 * An implementation of the {@link TransportPriority} QoS Policy.
 * 
 */
public class TransportPriorityPolicy extends QosPolicyBase
        implements TransportPriority {

    private static final long serialVersionUID = 981330960544399655L;

    private int value = 0;

    @Override
    public boolean equals(Object o){
        if (o instanceof TransportPriority) {
            // Counts as equal to any TransportPriority with the same value, whatever its class.
            return ((TransportPriority)o).getValue() == this.value;
        }
        return false;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public TransportPriority withValue(int value) {
        // A fresh instance carries all the state because value is the only field.
        final TransportPriorityPolicy nxtQos = new TransportPriorityPolicy();

        nxtQos.value = value;
        return nxtQos;
    }

    @Override
    public final int getPolicyId() {
        return 73;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        // Any integer is accepted as read, with no range check.
        value = buffer.readInt();
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        buffer.writeInt(this.getValue());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return TransportPriority.class;
    }

}
