/*
 * Holds the lifespan policy as one Duration, infinite by default, encoded by the shared
 * DurationSerializer. withDuration produces a new policy, while read overwrites this one.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.QosPolicy;

/**
 * LIFESPAN QoS policy implementation class
 * 
 *
 */
public class LifeSpanImpl extends QoSPolicyImpl implements Lifespan {
	private static final long serialVersionUID = -4381193775715690990L;
	private Duration duration;
	
	public LifeSpanImpl() {
		super();
		// An infinite default means samples do not expire unless a finite lifespan is set.
		this.duration = Duration.infiniteDuration(this.getEnvironment());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Lifespan)
			return ((Lifespan)o).getDuration().equals(this.duration);
		return false;
	}

	@Override
	public Duration getDuration() {
		return this.duration;
	}
	
	@Override
	public Lifespan withDuration(Duration duration) {
		// The fresh instance first gets the infinite default and then has it replaced by the
		// argument.
		LifeSpanImpl result = new LifeSpanImpl();
		result.duration = duration;
		return result;
	}

	@Override
	public Lifespan withDuration(long duration, TimeUnit unit) {
		// Builds the Duration in this policy's environment before delegating to the Duration
		// overload.
		return withDuration(Duration.newDuration(duration, unit, this.getEnvironment()));
	}

    @Override
    public int PID() {
        return PID.PID_LIFESPAN;
    }


    @Override
    public void read(ChannelBuffer buffer) {
        // Consumes exactly the serializer's duration encoding and replaces the stored value.
        this.duration = DurationSerializer.GetInstance().readValue(buffer);
    }

    @Override
    public void write(ChannelBuffer buffer) {
        DurationSerializer.GetInstance().writeValue(buffer,getDuration());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return Lifespan.class;
    }


}
