/*
 * Lifespan QoS policy holding one duration, infinite by default, read and written through
 * DurationSerializer. withDuration returns a new instance, while read updates the receiver in
 * place; equality and hashing both use only the duration.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.QosPolicy;

public class LifespanPolicy extends BaseQosPolicy implements Lifespan{

	private static final long	serialVersionUID	= -4381193775715690990L;
	/**
	 * Initialised after super() has set the environment, so getEnvironment() is usable here.
	 */
	private Duration duration = Duration.infiniteDuration(getEnvironment());
	
	public LifespanPolicy() {
		super();
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof Lifespan)
		{
			return ((Lifespan) other).getDuration().equals(this.duration);
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Derived from the duration alone, matching equals, which also compares only the duration.
		return duration.hashCode();
	}
	
	@Override
	public Duration getDuration() {
		return duration;
	}

	@Override
	public Lifespan withDuration(org.omg.dds.core.Duration timeout) {
		// Fresh default instance with its duration swapped, so the receiver keeps its own value.
		LifespanPolicy l = new LifespanPolicy();
		l.duration = timeout;
		return l;
	}

	@Override
	public Lifespan withDuration(long timeout, TimeUnit unit) {
		return this.withDuration(org.omg.dds.core.Duration.newDuration(timeout, unit, getEnvironment()));
	}
	
	@Override
	public final int getParameterId() 
	{
		return 43;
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
		return Lifespan.class;
	}
    
    @Override
    public String toString()
    {
    	String ret = "";
    	
    	ret+="\tLifespan: ";
    	ret += "Duration = "+duration.toString();
    	
    	return ret;
    	
    }
}
