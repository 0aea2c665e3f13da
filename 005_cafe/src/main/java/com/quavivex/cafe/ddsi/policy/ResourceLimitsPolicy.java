/*
 * Holds three integer limits, for total samples, instances and samples per instance, and writes
 * them to a Netty buffer as three 32-bit integers in that order. Each limit starts at -1, the DDS
 * value for no limit. The with methods copy this policy and change one limit, equals compares all
 * three, and readFrom overwrites all three in place.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ResourceLimits;

/**
 * An implementation of the {@link ResourceLimits} QoS Policy.
 * 
 */
public class ResourceLimitsPolicy extends QosPolicyBase
        implements ResourceLimits {

    private static final long serialVersionUID = 6823529400798431654L;
    private int maxSamples;
    private int maxInstances;
    private int maxSamplesPerInstance;

    public ResourceLimitsPolicy() {
        maxSamples = -1;
        maxInstances = -1;
        maxSamplesPerInstance = -1;
    }

    /**
     * Copies every limit so that each with method changes only the one it names.
     */
    private ResourceLimitsPolicy(ResourceLimits other) {
        this.maxSamples = other.getMaxSamples();
        this.maxInstances = other.getMaxInstances();
        this.maxSamplesPerInstance = other.getMaxSamplesPerInstance();
    }

    @Override
    public boolean equals(Object o){
        // Matches any ResourceLimits implementation whose three limits all equal these.
        if (o instanceof  ResourceLimits) {
            return ( ((ResourceLimits)o).getMaxSamples() == this.maxSamples )
                    && ( ((ResourceLimits)o).getMaxInstances() == this.maxInstances )
                    && ( ((ResourceLimits)o).getMaxSamplesPerInstance() == this.maxSamplesPerInstance );
        }
        return false;
    }

    @Override
    public int getMaxSamples() {
        return maxSamples;
    }

    @Override
    public int getMaxInstances() {
        return maxInstances;
    }

    @Override
    public int getMaxSamplesPerInstance() {
        return maxSamplesPerInstance;
    }

    @Override
    public ResourceLimits withMaxSamples(int maxSamples) {
        final ResourceLimitsPolicy nxtQos = new ResourceLimitsPolicy(this);

        nxtQos.maxSamples = maxSamples;
        return nxtQos;
    }

    @Override
    public ResourceLimits withMaxInstances(int maxInstances) {
        final ResourceLimitsPolicy nxtQos = new ResourceLimitsPolicy(this);

        nxtQos.maxInstances = maxInstances;
        return nxtQos;
    }

    @Override
    public ResourceLimits withMaxSamplesPerInstance(int maxSamplesPerInstance) {
        final ResourceLimitsPolicy nxtQos = new ResourceLimitsPolicy(this);

        nxtQos.maxSamplesPerInstance = maxSamplesPerInstance;
        return nxtQos;
    }

    @Override
    public final int getPolicyId() {
        return 65;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        // The read order must match writeTo: samples, then instances, then samples per instance.
        // No range check is made, so negative or zero values are kept as read.
        maxSamples = buffer.readInt();
        maxInstances = buffer.readInt();
        maxSamplesPerInstance = buffer.readInt();
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        // With the defaults this writes -1 three times, twelve bytes in all.
        buffer.writeInt(getMaxSamples());
        buffer.writeInt(getMaxInstances());
        buffer.writeInt(getMaxSamplesPerInstance());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return ResourceLimits.class;
    }

}
