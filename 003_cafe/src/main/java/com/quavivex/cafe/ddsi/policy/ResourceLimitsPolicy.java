/*
 * Holds three int limits for samples, instances and samples per instance, each starting at -1, and
 * encodes them as three consecutive four-byte ints. Every with method copies all three values into
 * a new policy and replaces one, so the original stays unchanged, while readFrom fills this
 * instance in place. equals requires all three limits to match.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ResourceLimits;

public class ResourceLimitsPolicy extends AbstractPolicy implements ResourceLimits {
	private static final long	serialVersionUID	= 6823529400798431654L;
	private int maxSamples = -1;
	private int maxInstances = -1;
	private int maxSamplesPerInstance = -1;
	
	public ResourceLimitsPolicy() {
		
	}

	/**
	 * Used by the with methods so that changing one limit keeps the other two from the source.
	 */
	private ResourceLimitsPolicy(ResourceLimits other) {
		maxSamples = other.getMaxSamples();
		maxInstances = other.getMaxInstances();
		maxSamplesPerInstance = other.getMaxSamplesPerInstance();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof ResourceLimits) {
			if(((ResourceLimits)o).getMaxSamples() == maxSamples && ((ResourceLimits)o).getMaxInstances() == maxInstances && ((ResourceLimits)o).getMaxSamplesPerInstance() == maxSamplesPerInstance) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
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
		ResourceLimitsPolicy r = new ResourceLimitsPolicy(this);
		r.maxSamples = maxSamples;
		return r;
	}

	@Override
	public ResourceLimits withMaxInstances(int maxInstances) {
		ResourceLimitsPolicy r = new ResourceLimitsPolicy(this);
		r.maxInstances = maxInstances;
		return r;
	}

	@Override
	public ResourceLimits withMaxSamplesPerInstance(int maxSamplesPerInstance) {
		ResourceLimitsPolicy r = new ResourceLimitsPolicy(this);
		r.maxSamplesPerInstance = maxSamplesPerInstance;
		return r;
	}

	@Override
	public final int getPolicyId() {
		return 65;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		maxSamples = is.readInt();
		maxInstances = is.readInt();
		maxSamplesPerInstance = is.readInt();
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		os.writeInt(getMaxSamples());
		os.writeInt(getMaxInstances());
		os.writeInt(getMaxSamplesPerInstance());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return ResourceLimits.class;
	}
}
