/*
 * Holds the three resource limits, each starting at -1, and encodes them as three 4-byte ints in
 * the buffer's byte order: max samples, max instances, then max samples per instance. Each with*
 * method copies through the private constructor, so the receiver is unchanged. equals compares all
 * three limits against any ResourceLimits implementation.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ResourceLimits;

public class ResourceLimitsImpl extends QoSPolicyImpl implements ResourceLimits {
	
	private static final long serialVersionUID = 6823529400798431654L;

	private int maxSamples;
	private int maxInstances;
	private int maxSamplesPerInstance;

	public ResourceLimitsImpl() {
		maxSamples = -1;
		maxInstances = -1;
		maxSamplesPerInstance = -1;
	}

	private ResourceLimitsImpl(ResourceLimits qos) {
		maxSamples = qos.getMaxSamples();
		maxInstances = qos.getMaxInstances();
		maxSamplesPerInstance = qos.getMaxSamplesPerInstance();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ResourceLimits)
			return ((ResourceLimits)o).getMaxSamples() == maxSamples &&
					((ResourceLimits)o).getMaxInstances() == maxInstances &&
					((ResourceLimits)o).getMaxSamplesPerInstance() == maxSamplesPerInstance;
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
		ResourceLimitsImpl result = new ResourceLimitsImpl(this);
		result.maxSamples = maxSamples;
		return result;
	}

	@Override
	public ResourceLimits withMaxInstances(int maxInstances) {
		ResourceLimitsImpl result = new ResourceLimitsImpl(this);
		result.maxInstances = maxInstances;
		return result;
	}

	@Override
	public ResourceLimits withMaxSamplesPerInstance(
			int maxSamplesPerInstance) {
		ResourceLimitsImpl result = new ResourceLimitsImpl(this);
		result.maxSamplesPerInstance = maxSamplesPerInstance;
		return result;
	}

	@Override
	public int PID() {
		// Fixed numeric parameter id, given as a literal.
		return 65;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// The three ints are taken as found, with no range checks. If fewer than 12 bytes remain,
		// the buffer throws partway through, and the fields read before that keep their new
		// values.
		maxSamples = buffer.readInt();
		maxInstances = buffer.readInt();
		maxSamplesPerInstance = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// The write order must match read(), since the values carry no tags.
		buffer.writeInt(getMaxSamples());
		buffer.writeInt(getMaxInstances());
		buffer.writeInt(getMaxSamplesPerInstance());
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return ResourceLimits.class;
	}
}
