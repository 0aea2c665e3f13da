/*
 * Holds durability-service QoS settings (a history kind and depth, three sample and instance
 * limits, and a cleanup delay) as a value whose with* methods each return a changed copy and leave
 * the receiver as it was. Every copy is built by the private copy constructor, which gives it its
 * own HistoryPolicy. readFrom and writeTo stream the fields in one fixed order: the cleanup delay
 * through DurationCodec, then the history policy's own encoding, then the three limits as ints.
 * equals accepts any DurabilityService implementation, not only this class.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

public class DurabilityServicePolicy extends AbstractPolicy implements
		DurabilityService {
	private static final long serialVersionUID = -6468490875562002618L;

	/**
	 * Both constructors always store a HistoryPolicy here, and the with* and stream methods rely
	 * on that because they cast this field to HistoryPolicy.
	 */
	private History history;
	private int maxSamples;
	private int maxInstances;
	private int maxSamplesPerInstance;
	private Duration serviceCleanupDelay;

	public DurabilityServicePolicy() {
		super();
		history = new HistoryPolicy(History.Kind.KEEP_LAST, 1);
		serviceCleanupDelay = Duration.zeroDuration(getEnvironment());
		maxSamples = -1;
		maxInstances = -1;
		maxSamplesPerInstance = -1;
	}

	/**
	 * Every with* method uses this constructor to copy the policy, and it accepts any
	 * DurabilityService. It builds a new HistoryPolicy from the source's kind and depth, so
	 * changing the copy's history cannot reach the source's. The delay is stored exactly as
	 * getServiceCleanupDelay returns it.
	 */
	private DurabilityServicePolicy(DurabilityService other) {
		history = new HistoryPolicy(other.getHistoryKind(),
				other.getHistoryDepth());
		serviceCleanupDelay = other.getServiceCleanupDelay();
		maxSamples = other.getMaxSamples();
		maxInstances = other.getMaxInstances();
		maxSamplesPerInstance = other.getMaxSamplesPerInstance();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DurabilityService) {
			if (!((DurabilityService) o).getHistoryKind().equals(
					history.getKind()))
				return false;
			// Depth is compared only when the kind is not KEEP_ALL. For example, two KEEP_ALL
			// policies with depths 1 and 10 are equal, while two KEEP_LAST policies with those
			// depths are not.
			if (!(history.getKind().equals(History.Kind.KEEP_ALL))
					&& !(((DurabilityService) o).getHistoryDepth() == history
							.getDepth()))
				return false;
			if (!((DurabilityService) o).getServiceCleanupDelay().equals(
					serviceCleanupDelay))
				return false;
			if (!(((DurabilityService) o).getMaxSamples() == maxSamples))
				return false;
			if (!(((DurabilityService) o).getMaxInstances() == maxInstances))
				return false;
			if (!(((DurabilityService) o).getMaxSamplesPerInstance() == maxSamplesPerInstance))
				return false;

			return true;
		}

		return false;
	}

	@Override
	public final int getPolicyId() {
		return 30;
	}

	@Override
	public Duration getServiceCleanupDelay() {
		return serviceCleanupDelay;
	}

	@Override
	public History.Kind getHistoryKind() {
		return history.getKind();
	}

	@Override
	public int getHistoryDepth() {
		return history.getDepth();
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
	public DurabilityService withServiceCleanupDelay(Duration time) {
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		cp.serviceCleanupDelay = time;
		return cp;
	}

	@Override
	public DurabilityService withServiceCleanupDelay(long serviceCleanupTime,
			TimeUnit timeUnits) {
		// Turns the amount and unit into a Duration in this policy's environment, for example 5
		// and SECONDS, then delegates to the Duration overload, so the result is also a copy.
		return (withServiceCleanupDelay(Duration.newDuration(
				serviceCleanupTime, timeUnits, getEnvironment())));
	}

	@Override
	public DurabilityService withHistoryKind(History.Kind kind) {
		// The copy already holds its own HistoryPolicy, so setting the kind on it leaves this
		// instance's history untouched.
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		((HistoryPolicy) cp.history).setKind(kind);
		return cp;
	}

	@Override
	public DurabilityService withHistoryDepth(int depth) {
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		((HistoryPolicy) cp.history).setDepth(depth);
		return cp;
	}

	@Override
	public DurabilityService withMaxSamples(int length) {
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		cp.maxSamples = length;
		return cp;
	}

	@Override
	public DurabilityService withMaxInstances(int length) {
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		cp.maxInstances = length;
		return cp;
	}

	@Override
	public DurabilityService withMaxSamplesPerInstance(int maxNum) {
		DurabilityServicePolicy cp = new DurabilityServicePolicy(this);
		cp.maxSamplesPerInstance = maxNum;
		return cp;
	}

	@Override
	public final void readFrom(ChannelBuffer buffer) {
		DurationCodec.getInstance();
		// Fields are read in exactly the order writeTo writes them, and each read advances the
		// buffer's reader index. Reordering either method breaks decoding.
		serviceCleanupDelay = DurationCodec.readDuration(buffer);
		((HistoryPolicy) history).readFrom(buffer);
		maxSamples = buffer.readInt();
		maxInstances = buffer.readInt();
		maxSamplesPerInstance = buffer.readInt();
	}

	@Override
	public final void writeTo(ChannelBuffer buffer) {
		DurationCodec.getInstance();
		// This order must match readFrom: delay, history, max samples, max instances, then max
		// samples per instance.
		DurationCodec.writeDuration(buffer, getServiceCleanupDelay());
		((HistoryPolicy) history).writeTo(buffer);
		buffer.writeInt(getMaxSamples());
		buffer.writeInt(getMaxInstances());
		buffer.writeInt(getMaxSamplesPerInstance());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return DurabilityService.class;
	}
}
