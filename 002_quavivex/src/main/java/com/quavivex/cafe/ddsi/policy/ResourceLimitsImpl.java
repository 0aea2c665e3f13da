/*
 * Holds the resource-limits QoS policy as three int limits, each -1 by default. The with methods
 * copy all three values through the private constructor and replace one, so earlier instances keep
 * their values. On the wire the policy is exactly three 32-bit ints: max samples, max instances,
 * then max samples per instance. read and write must keep that order.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ResourceLimits;

@SuppressWarnings("rawtypes")
public class ResourceLimitsImpl extends QoSPolicyImpl implements ResourceLimits {
	private static final long	serialVersionUID	= 6823529400798431654L;
	private int					maxSamples;
	private int					maxInstances;
	private int					maxSamplesPerInstance;

	public ResourceLimitsImpl() {
		this.maxSamples = -1;
		this.maxInstances = -1;
		this.maxSamplesPerInstance = -1;
	}

	/**
	 * Copies all three limits so a with method changes only the one field it names.
	 */
	private ResourceLimitsImpl(ResourceLimits qos) {
		this.maxSamples = qos.getMaxSamples();
		this.maxInstances = qos.getMaxInstances();
		this.maxSamplesPerInstance = qos.getMaxSamplesPerInstance();
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when all three limits match; a non-ResourceLimits argument, including null,
		// gives false.
		if (o instanceof ResourceLimits)
			return ((ResourceLimits) o).getMaxSamples() == maxSamples
					&& ((ResourceLimits) o).getMaxInstances() == maxInstances
					&& ((ResourceLimits) o).getMaxSamplesPerInstance() == maxSamplesPerInstance;
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes on one field only. This still agrees with equals, because objects that are equal
		// share that field.
		return maxSamplesPerInstance;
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
	public ResourceLimits withMaxSamplesPerInstance(int maxSamplesPerInstance) {
		ResourceLimitsImpl result = new ResourceLimitsImpl(this);
		result.maxSamplesPerInstance = maxSamplesPerInstance;
		return result;
	}

	@Override
	public int PID() {
		return PID.PID_RESOURCE_LIMITS;
	}

	@Override
	public void read(ChannelBuffer cb) {
		// No length or range check here: each call consumes exactly twelve bytes, and any int,
		// negative ones included, is stored as read.
		this.maxSamples = cb.readInt();
		this.maxInstances = cb.readInt();
		this.maxSamplesPerInstance = cb.readInt();
	}

	@Override 
	public void write(ChannelBuffer cb) {
		cb.writeInt(this.getMaxSamples());
		cb.writeInt(this.getMaxInstances());
		cb.writeInt(this.getMaxSamplesPerInstance());

	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return (Class<? extends QosPolicy>) ResourceLimits.class;
	}
}
