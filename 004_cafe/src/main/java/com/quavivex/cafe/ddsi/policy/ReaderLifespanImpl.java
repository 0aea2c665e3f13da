/*
 * Holds a reader lifespan policy as a used flag plus a duration, defaulting to unused and
 * infinite. Each with* call copies this instance and changes one field. read() and write() share
 * one layout: a boolean, three zero pad bytes, then a duration.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.ReaderLifespan;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;

public class ReaderLifespanImpl extends QoSPolicyImpl implements ReaderLifespan {
	private static final long serialVersionUID = 4407284727837694537L;

	private boolean used;
	private Duration duration;
	
	public ReaderLifespanImpl() {
		used = false;
		duration = Duration.infiniteDuration(getEnvironment());
	}
	
	/**
	 * Copies through the interface getters, so the Duration reference is shared rather than
	 * copied.
	 */
	private ReaderLifespanImpl(ReaderLifespan qos) {
		used = qos.isUsed();
		duration = qos.getDuration();
	}
	
	@Override
	public boolean isUsed() {
		return used;
	}

	@Override
	public Duration getDuration() {
		return duration;
	}

	@Override
	public ReaderLifespan withUsed(boolean used) {
		ReaderLifespanImpl result = new ReaderLifespanImpl(this);
		result.used = used;
		return result;
	}

	@Override
	public ReaderLifespan withDuration(Duration duration) {
		ReaderLifespanImpl result = new ReaderLifespanImpl(this);
		result.duration = duration;
		return result;
	}

	@Override
	public ReaderLifespan withDuration(long duration, TimeUnit unit) {
		ReaderLifespanImpl result = new ReaderLifespanImpl(this);
		// The unit-based overload builds the Duration in this policy's service environment.
		result.duration = Duration.newDuration(duration, unit,getEnvironment());
		return result;
	}
	
	@Override
	public void read(ChannelBuffer buffer) {
		used = BooleanSerializer.GetInstance().readValue(buffer);
		// Skips the three pad bytes that write() emits after the boolean; both sides must keep
		// this padding in step or the duration is read from the wrong offset.
		buffer.skipBytes(3);
		duration = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		BooleanSerializer.GetInstance().writeValue(buffer, isUsed());
		buffer.writeZero(3);
		DurationSerializer.GetInstance().writeValue(buffer,getDuration());
	}

	@Override
	public int PID() {
		return PID.PID_QUAVIVEX_READER_LIFESPAN;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return ReaderLifespan.class;
	}
}
