/*
 * Implements the DurabilityService QoS policy: a cleanup delay, a nested History holding kind and
 * depth, and three int limits. Every with method first copies this instance through the private
 * copy constructor and then changes one field of the copy. That copy constructor builds its own
 * HistoryImpl, so the history setters can run on the copy without touching the source. read and
 * write move the fields in one fixed order: delay, history kind and depth, max samples, max
 * instances, then max samples per instance.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

public class DurabilityServiceImpl extends QoSPolicyImpl implements DurabilityService
{
	private static final long serialVersionUID = -6468490875562002618L;

	/**
	 * Always holds a HistoryImpl, since both constructors create one and nothing else assigns this
	 * private field. The HistoryImpl casts in the with methods, read and write rely on this.
	 */
	private History history;
	/**
	 * Defaults are KEEP_LAST with depth 1, a zero cleanup delay, and -1 for each of the three
	 * limits.
	 */
	public DurabilityServiceImpl() {
		super();
		this.history = new HistoryImpl(History.Kind.KEEP_LAST, 1);
		this.serviceCleanupDelay = Duration.zeroDuration(this.getEnvironment());
		this.maxSamples = -1;
		this.maxInstances = -1;
		this.maxSamplesPerInstance = -1;
	}

	/**
	 * Builds a new HistoryImpl from the source's kind and depth instead of sharing its History.
	 * Without this, setKind or setDepth on the copy would also change the original.
	 */
	private DurabilityServiceImpl(DurabilityService qos)
	{
		super();
		this.history = new HistoryImpl(qos.getHistoryKind(), qos.getHistoryDepth());
		this.serviceCleanupDelay = qos.getServiceCleanupDelay();
		this.maxSamples = qos.getMaxSamples();
		this.maxInstances = qos.getMaxInstances();
		this.maxSamplesPerInstance = qos.getMaxSamplesPerInstance();
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return DurabilityService.class;
	}

	@Override
	public boolean equals(Object o) {
		// The depth is compared only when this side is KEEP_ALL-free: two KEEP_ALL policies with
		// depths 1 and 5 are equal if the remaining fields match, while two KEEP_LAST policies
		// with those depths are not. The delay and all three limits must match exactly.
		if (o instanceof DurabilityService)
			return
					((DurabilityService)o).getHistoryKind().equals(this.history.getKind())
					&& (  (this.history.getKind().equals(History.Kind.KEEP_ALL)) // Only check the depth if KEEP_LAST (else it is UNLIMITED)
							|| (((DurabilityService)o).getHistoryDepth()) == this.history.getDepth()
							)
							&& ((DurabilityService)o).getServiceCleanupDelay().equals(this.serviceCleanupDelay)
							&& ((DurabilityService)o).getMaxSamples() == this.maxSamples
							&& ((DurabilityService)o).getMaxInstances() == this.maxInstances
							&& ((DurabilityService)o).getMaxSamplesPerInstance() == this.maxSamplesPerInstance;
			else
				return false;
	}

	@Override
	public int hashCode() {
		// Hashes only maxSamplesPerInstance. Policies that are equal share that field, so they
		// also share the hash.
		return this.maxSamplesPerInstance;
	}

	@Override
	public int PID() {
		return 0x1e;
	}

	/**
	 * Fields that the constructors set and the with methods copy; each has an int or Duration
	 * getter below.
	 */
	private Duration serviceCleanupDelay;
	private int maxSamples;
	private int maxInstances;
	private int maxSamplesPerInstance;

	@Override
	public Duration getServiceCleanupDelay() {
		return this.serviceCleanupDelay;
	}

	@Override
	public History.Kind getHistoryKind() {
		return this.history.getKind();
	}

	@Override
	public int getHistoryDepth() {
		return this.history.getDepth();
	}

	@Override
	public int getMaxSamples() {
		return this.maxSamples;
	}

	@Override
	public int getMaxInstances() {
		return this.maxInstances;
	}

	@Override
	public int getMaxSamplesPerInstance() {
		return this.maxSamplesPerInstance;
	}

	@Override
	public DurabilityService withServiceCleanupDelay(Duration serviceCleanupDelay) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.serviceCleanupDelay = serviceCleanupDelay;
		return result;
	}

	@Override
	public DurabilityService withServiceCleanupDelay(long serviceCleanupDelay, TimeUnit unit) {
		// Converts the long and unit into a Duration and then reuses the Duration overload, which
		// does the copy.
		return this.withServiceCleanupDelay(Duration.newDuration(serviceCleanupDelay, unit, getEnvironment()));
	}

	@Override
	public DurabilityService withHistoryKind(History.Kind historyKind) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		((HistoryImpl)result.history).setKind(historyKind);
		return result;
	}

	@Override
	public DurabilityService withHistoryDepth(int historyDepth) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		((HistoryImpl)result.history).setDepth(historyDepth);
		return result;
	}

	@Override
	public DurabilityService withMaxSamples(int maxSamples) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxSamples = maxSamples;
		return result;
	}

	@Override
	public DurabilityService withMaxInstances(int maxInstances) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxInstances = maxInstances;
		return result;
	}

	@Override
	public DurabilityService withMaxSamplesPerInstance(
			int maxSamplesPerInstance) {
		DurabilityServiceImpl result = new DurabilityServiceImpl(this);
		result.maxSamplesPerInstance = maxSamplesPerInstance;
		return result;
	}


	@Override
	public void read(ChannelBuffer buffer) {
		// Fields are read in the same order write emits them, and a change to one method has to be
		// made in the other too. The nested history is read in place into the existing
		// HistoryImpl.
		this.serviceCleanupDelay = DurationSerializer.GetInstance().readValue(buffer);
		((HistoryImpl)this.history).read(buffer);
		// Each limit is read as a plain 4-byte int with the buffer's byte order.
		this.maxSamples = buffer.readInt();
		this.maxInstances = buffer.readInt();
		this.maxSamplesPerInstance = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, getServiceCleanupDelay());
		((HistoryImpl)this.history).write(buffer);
		buffer.writeInt(getMaxSamples());
		buffer.writeInt(getMaxInstances());
		buffer.writeInt(getMaxSamplesPerInstance());
	}
}
