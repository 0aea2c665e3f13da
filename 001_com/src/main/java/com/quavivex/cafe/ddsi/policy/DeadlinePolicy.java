/*
 * Deadline QoS policy holding one period, infinite by default, that is encoded on the wire through
 * DurationSerializer. Its with-methods return fresh instances and leave the receiver unchanged,
 * while read overwrites the period of the instance it is called on. Equality and ordering both
 * depend only on the period.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.QosPolicy;

public class DeadlinePolicy extends BaseQosPolicy implements Deadline {
	
	private static final long	serialVersionUID	= 5734494010273898623L;

	private Duration period;
	
	public DeadlinePolicy()
	{
		super();
		// Runs after super() has stored the environment, so getEnvironment() already returns it
		// here.
		period = Duration.infiniteDuration(getEnvironment());
	}
	
	@Override
	public Comparable<Deadline> requestedOfferedContract()
	{
		return this;
	}
	
	private int comparePeriod(Deadline policy)
	{
		return this.getPeriod().compareTo(policy.getPeriod());
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Deadline)
		{
			return ((Deadline) other).getPeriod().equals(this.getPeriod());
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		return 35;
	}
	
	@Override
	public final int getParameterId() 
	{
		return 35;
	}

	@Override
	public Duration getPeriod() {
		return this.period;
	}

	@Override
	public Deadline withPeriod(Duration t_period) {
		// Starts from a default instance and only replaces the period, so the caller's policy
		// stays as it was.
		DeadlinePolicy d = new DeadlinePolicy();
		d.period = t_period;
		return d;
	}

	@Override
	public Deadline withPeriod(long t_period, TimeUnit unit) {
		return this.withPeriod(Duration.newDuration(t_period, unit, getEnvironment()));
	}

	@Override
	public void read(ChannelBuffer t_buf) {
		DurationSerializer.getInstance();
		this.period = DurationSerializer.readDuration(t_buf);
	}

	@Override
	public void write(ChannelBuffer t_buf) {
		DurationSerializer.getInstance();
		DurationSerializer.writeDuration(t_buf, this.getPeriod());
	}
	
    @Override
	public final Class<? extends QosPolicy> getPolicyClass()
	{
		return Deadline.class;
	}
    
    @Override
    public String toString()
    {
    	String ret = "";
    	
    	ret += "\tDeadline: ";
    	ret += "Period = " + period.toString();
    	
    	return ret;
    }

    
    @Override
    public int compareTo(Object other)
    {
    	Deadline o = (Deadline) other;
    	// Orders by period alone; an argument that is not a Deadline fails the cast with
    	// ClassCastException.
    	return this.getPeriod().compareTo(o.getPeriod());
    }
}
