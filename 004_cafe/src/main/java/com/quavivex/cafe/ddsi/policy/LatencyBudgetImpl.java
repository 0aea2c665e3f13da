/*
 * Holds the latency-budget policy as one Duration, zero by default, and reads or writes it through
 * the shared DurationSerializer. with* methods return new objects, while read replaces this
 * object's duration. The policy is its own requested/offered comparison key.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.QosPolicy;

/**
 * LATENCY_BUDGET QoS policy implementation Class
 * 
 *
 */
public class LatencyBudgetImpl extends QoSPolicyImpl implements LatencyBudget {

	private static final long serialVersionUID = -6843428771228966545L;
	private Duration duration;
	
	public LatencyBudgetImpl() {
		this.duration = Duration.zeroDuration(this.getEnvironment());
	}
	
	@Override
	public Comparable<LatencyBudget> requestedOfferedContract() {
		// Returns this object, so requested/offered matching uses compareTo below.
		return this;
	}

	@Override
	public int compareTo(LatencyBudget o) {
		// The comparison is reversed: with this at 10 ms and o at 20 ms, o.compareTo(this) is
		// positive, so the shorter budget ranks higher.
		return o.getDuration().compareTo(this.getDuration());
	}

	@Override
	public boolean equals(Object o)
	{
		if(o instanceof LatencyBudget)
			return ((LatencyBudget)o).getDuration().equals(this.getDuration());
		return false;
	}


	@Override
	public Duration getDuration() {
		return this.duration;
	}

	@Override
	public LatencyBudget withDuration(Duration duration) {
		// The new instance starts at zero and then has its duration replaced, so any
		// environment-specific default is irrelevant here.
		LatencyBudgetImpl result = new LatencyBudgetImpl();
		result.duration = duration;
		return result;
	}

	@Override
	public LatencyBudget withDuration(long duration, TimeUnit unit) {
		// Converts the amount and unit into a Duration using this policy's environment, then
		// delegates.
		return this.withDuration(Duration.newDuration(duration, unit, this.getEnvironment()));
	}

    @Override
    public int PID() {
        return PID.PID_LATENCY_BUDGET;
    }


    @Override
    public void read(ChannelBuffer buffer) {
        // Replaces the duration with whatever the shared serializer decodes, consuming exactly its
        // encoding.
        this.duration = DurationSerializer.GetInstance().readValue(buffer);
    }

    @Override
    public void write(ChannelBuffer buffer) {
        DurationSerializer.GetInstance().writeValue(buffer,this.getDuration());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return LatencyBudget.class;
    }

}
