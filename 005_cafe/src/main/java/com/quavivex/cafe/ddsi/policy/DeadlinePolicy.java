package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.QosPolicy;

/**
 * A fresh policy has an infinite period. withPeriod returns a new instance rather than changing
 * this one.
 */
public class DeadlinePolicy extends QosPolicyBase implements Deadline{
	
	private static final long serialVersionUID = 5734494010273898623L;
	
	private Duration period;
	
	
	public DeadlinePolicy()
	{
		this.period = Duration.infiniteDuration(getEnvironment());
	}
	

	/**
	 * Requested/offered compatibility is decided by compareTo below.
	 */
	@Override
    public Comparable<Deadline> requestedOfferedContract() {
		return this;
	}
	
	/**
     * Compare the {@code period} of {@code this} with the {@code period} of {@code obj}.
     * 
     * @param obj Deadline to compare with.
     * @return the result of comparing the period of {@code this} to the period of {@code obj}
     */
	private int comparePeriod(Deadline obj){
		return this.getPeriod().compareTo(obj.getPeriod());
	}
	
	/**
	 * Check whether the contents of {@code this} are the same as {@code obj}.
	 * <p>
	 * @param obj the {@code Object} to compare with.
	 * @return {@code true} if the contents are the same.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Deadline)
			return ((Deadline)obj).getPeriod().equals(this.getPeriod());
		else
			return false;
	}

	@Override
	public final int getPolicyId() {
		return 0x23;
	}

	@Override
	public Duration getPeriod() {
		return this.period;
	}


	@Override
	public Deadline withPeriod(Duration period) {
		
		DeadlinePolicy policy = new DeadlinePolicy();
		policy.period = period;
		return policy;
	}

	@Override
	public Deadline withPeriod(long period, TimeUnit unit) {
		return withPeriod(Duration.newDuration(period, unit, getEnvironment()));
	}

	@Override
	public final void readFrom(ChannelBuffer buff) {
		period = DurationParameter.getInstance().readDuration(buff);
	}

	@Override
	public final void writeTo(ChannelBuffer buff) {
		
		DurationParameter.getInstance().writeDuration(buff, this.getPeriod());
		
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Deadline.class;
	}


	/**
	 * Uses the natural order of the periods, not reversed as in LatencyBudgetPolicy. A 5 ms period
	 * against a 10 ms one gives a negative result. A non-Deadline argument throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		Deadline obj = (Deadline) other;
		return this.getPeriod().compareTo(obj.getPeriod());
	}

}
