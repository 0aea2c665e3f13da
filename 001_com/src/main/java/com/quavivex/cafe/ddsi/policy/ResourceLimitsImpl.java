/*
 * Implements the ResourceLimits QoS policy as three immutable integer limits. Each defaults to -1,
 * which the existing class comment defines as unlimited. Each with* method copies the receiver
 * through the private copy constructor and replaces one limit. read and write move the limits as
 * three ints in the order max samples, max instances, max samples per instance.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ResourceLimits;

/**
 * Immutable ResourceLimits QoS policy; -1 means unlimited.
 */
public class ResourceLimitsImpl extends BaseQosPolicy implements ResourceLimits {
    private static final long serialVersionUID = 6823529400798431654L;

    /**
     * No range check exists anywhere in this class, so any int, such as 0 or -5, is stored and
     * serialised unchanged.
     */
    private int maxSamples = -1;
    private int maxInstances = -1;
    private int maxSamplesPerInstance = -1;


    /* ****************** Object Standards ****************** */
    public ResourceLimitsImpl() {
    }

    /**
     * Copies through the interface getters, so the with* methods keep the other two limits of
     * whatever object they are called on.
     */
    private ResourceLimitsImpl(ResourceLimits other){
        maxSamples = other.getMaxSamples();
        maxInstances = other.getMaxInstances();
        maxSamplesPerInstance = other.getMaxSamplesPerInstance();
    }

    @Override
    public boolean equals(Object other) {
        // Equality holds against any ResourceLimits implementation that reports the same three
        // values.
        if (other instanceof ResourceLimits) {
            if (((ResourceLimits) other).getMaxSamples() == maxSamples &&
                    ((ResourceLimits) other).getMaxInstances() == maxInstances &&
                    ((ResourceLimits) other).getMaxSamplesPerInstance() == maxSamplesPerInstance)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        // The hash uses only maxSamplesPerInstance; this is consistent with equals, since equal
        // objects share that field, but it spreads poorly across policies that differ elsewhere.
        return maxSamplesPerInstance;
    }

    /* ****************** Simple Getters ****************** */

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
	/* ****************** JAVA DDS - External Setters ****************** */

    @Override
    public ResourceLimits withMaxSamples(int maxSamples) {
        // The receiver is never changed; for example, new ResourceLimitsImpl().withMaxSamples(100)
        // gives 100, -1, -1, and the original stays at -1, -1, -1.
        ResourceLimitsImpl ret = new ResourceLimitsImpl(this);
        ret.maxSamples = maxSamples;
        return ret;
    }

    @Override
    public ResourceLimits withMaxInstances(int maxInstances) {
        ResourceLimitsImpl ret = new ResourceLimitsImpl(this);
        ret.maxInstances = maxInstances;
        return ret;
    }

    @Override
    public ResourceLimits withMaxSamplesPerInstance(int maxSamplesPerInstance) {
        ResourceLimitsImpl ret = new ResourceLimitsImpl(this);
        ret.maxSamplesPerInstance = maxSamplesPerInstance;
        return ret;
    }


    /* ****************** Serializer Bindings ****************** */
    @Override
    public final int getParameterId() {
        return  65;
    }

    @Override
    public void read(ChannelBuffer buffer) {
        // The read order must match write, since the three ints are untagged.
        maxSamples = buffer.readInt();
        maxInstances = buffer.readInt();
        maxSamplesPerInstance = buffer.readInt();
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeInt(getMaxSamples());
        buffer.writeInt(getMaxInstances());
        buffer.writeInt(getMaxSamplesPerInstance());

    }
  /* *******************************************************************************************
   ********************************** JAVA DDS - Utilities *******************************
   *******************************************************************************************/


    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return ResourceLimits.class;
    }

    @Override
    public String toString() {
        String retString = "\tResourceLimits:\n";
        retString += "\t\tMaxInstances = " + maxInstances + ", MaxSamples = " + maxSamples + "\n";
        retString += "\t\tMaxSamplesPerInstance = " + maxSamplesPerInstance;
        return retString;
    }

}
