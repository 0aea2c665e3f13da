/*
 * Latency budget QoS policy holding one duration, zero by default, encoded through
 * DurationSerializer. With-methods return new instances, while read overwrites the receiver's
 * duration. Equality uses the duration, while compareTo ranks with the operands reversed, so a
 * longer own budget compares as smaller.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.QosPolicy;

public class LatencyBudgetPolicy extends BaseQosPolicy implements LatencyBudget{

	private static final long	serialVersionUID	= -6843428771228966545L;
	/**
	 * Field initialisers run after super() returns, so getEnvironment() already holds the
	 * environment captured by the base class.
	 */
	private Duration duration = Duration.zeroDuration(getEnvironment());

	public LatencyBudgetPolicy()
	{
		super();
	}
	
	@Override
	public Comparable<LatencyBudget> requestedOfferedContract()
	{
		return this;
	}
	
	private int compareDuration(LatencyBudget policy)
	{
		return policy.getDuration().compareTo(this.getDuration());
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof LatencyBudget)
		{
			 return ((LatencyBudget) other).getDuration().equals(this.getDuration());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return 39;
	}

	@Override
	public Duration getDuration() {
		return duration;
	}

	@Override
	public LatencyBudget withDuration(org.omg.dds.core.Duration timeout) {
		// Built from a new default instance, so only the duration differs and this policy stays
		// unchanged.
		LatencyBudgetPolicy p = new LatencyBudgetPolicy();
		p.duration = timeout;
		return p;
	}

	@Override
	public LatencyBudget withDuration(long timeout, TimeUnit unit) {
		return this.withDuration(Duration.newDuration(timeout, unit, getEnvironment()));
	}
	
	@Override
	public final int getParameterId() {
		return 39;
	}

	@Override
	public void read(ChannelBuffer t_buf) {
		DurationSerializer.getInstance();
		this.duration = DurationSerializer.readDuration(t_buf);
		
	}

	@Override
	public void write(ChannelBuffer t_buf) {
		DurationSerializer.getInstance();
		DurationSerializer.writeDuration(t_buf, this.getDuration());
	}
	
    @Override
	public final Class<? extends QosPolicy> getPolicyClass()
	{
		return LatencyBudget.class;
	}
    
    @Override
    public String toString()
    {
    	String ret = "";
    	
    	ret += "\tLatencyBudget: ";
    	ret += "Duration = " + duration.toString(); 
    	
    	return ret;
    	
    }
    
    @Override
    public int compareTo(Object object)
    {
    	LatencyBudget other = (LatencyBudget) object;
    	// Example: this holding 5 ms and other holding 10 ms compares 10 ms with 5 ms, a positive
    	// result that places this after the other.
    	return other.getDuration().compareTo(this.getDuration());
    }
}
