/*
 * Holds a boolean flag together with a Duration, and by default the flag is false and the duration
 * infinite. Each setter copies this object through the private copy constructor, changes one field
 * on the copy and returns it, so the receiver is never modified. read, by contrast, overwrites
 * this instance. The policy is exchanged under parameter id 0x8010 and is reported through the
 * DurationPolicy interface.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.DurationPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

public class FlaggedDurationPolicyImpl extends BaseQosPolicy implements
		DurationPolicy {
	private static final long serialVersionUID = 4407284727837694537L;
	private boolean used;
	private Duration duration;

	public FlaggedDurationPolicyImpl() {
		this.used = false;
		this.duration = Duration.infiniteDuration(getEnvironment());
	}

	/**
	 * Takes over the flag and the same Duration reference, so a setter changes only its own field
	 * on the copy.
	 */
	private FlaggedDurationPolicyImpl(DurationPolicy other) {
		this.used = other.isContinuous();
		this.duration = other.getDuration();
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.core.policy.DurationPolicy#isContinuous()
	 */
	@Override
	final public boolean isContinuous() {
		return this.used;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.core.policy.DurationPolicy#getDuration()
	 */
	@Override
	final public Duration getDuration() {
		return this.duration;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.core.policy.DurationPolicy#setContinuous(boolean)
	 */
	@Override
	final public DurationPolicy setContinuous(boolean continuous) {
		final FlaggedDurationPolicyImpl qos = new FlaggedDurationPolicyImpl(
				this);
		qos.used = continuous;
		return qos;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.core.policy.DurationPolicy#setDuration(org.omg.dds.core.Duration)
	 */
	@Override
	final public DurationPolicy setDuration(Duration duration) {
		final FlaggedDurationPolicyImpl qos = new FlaggedDurationPolicyImpl(
				this);
		qos.duration = duration;
		return qos;
	}

	/* (non-Javadoc)
	 * @see com.quavivex.cafe.ddsi.core.policy.DurationPolicy#setDuration(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	final public DurationPolicy setDuration(long duration, TimeUnit unit) {
		final FlaggedDurationPolicyImpl qos = new FlaggedDurationPolicyImpl(
				this);
		qos.duration = Duration.newDuration(duration, unit, getEnvironment());
		return qos;
	}

	// Wire layout: one boolean byte, three padding bytes, then the duration.
	@Override
	public void read(ChannelBuffer ccb) {
		this.used = BooleanCodec.getInstance().readBoolean(ccb);
		ccb.skipBytes(3);
		this.duration = DurationSerializer.getInstance().readDuration(ccb);
	}

	@Override
	public void write(ChannelBuffer ccb) {
		BooleanCodec.getInstance().writeBoolean(ccb, this.used);
		// These three zero bytes mirror the skipBytes(3) in read. Changing only one side would
		// shift the duration by three bytes for the peer.
		ccb.writeZero(3);
		DurationSerializer.getInstance().writeDuration(ccb, this.duration);
	}

	@Override
	public final int getParameterId() {
		return 0x8010;
	}

	@Override
	final public Class<? extends QosPolicy> getPolicyClass() {
		return DurationPolicy.class;
	}
}
