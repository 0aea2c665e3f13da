/*
 * Holds a Deadline period, infinite by default. withPeriod builds a fresh instance and leaves the
 * receiver alone, while read refills the receiver's period from a buffer through
 * DurationSerializer and write emits it the same way. Ordering and equality depend only on the
 * period.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Defines an implementation class for Deadline QoS policy
 * 
 * {@code<xs:complexType name="Deadline">
 * <xs:sequence> 
 *    <xs:element name="period" type="Duration" minOccurs="0" />
 * </xs:sequence>
 * </xs:complexType>}
 * 
 */
public class DeadlineImpl extends QoSPolicyImpl implements Deadline {

	private static final long serialVersionUID = 5734494010273898623L;
	private Duration period;

	
	public DeadlineImpl() {
        period = Duration.infiniteDuration(getEnvironment());
    }
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Comparable<Deadline> requestedOfferedContract() {
		// The policy is its own contract value, so requested/offered matching goes through
		// compareTo, which orders by period.
		return this;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public int compareTo(Deadline o) {
		return getPeriod().compareTo(o.getPeriod());
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Deadline) {
			return ((Deadline) o).getPeriod().equals(getPeriod());
		} else {
			return false;
		}
	}

	@Override
	public int PID() {
		return PID.PID_DEADLINE;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Duration getPeriod() {
		return period;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Deadline withPeriod(Duration period) {
		Deadline result = new DeadlineImpl();
		((DeadlineImpl) result).period = period;
		return result;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Deadline withPeriod(long period, TimeUnit unit) {
		// The amount and unit become a Duration in this policy's environment before the
		// single-argument form builds the result.
		return withPeriod(Duration.newDuration(period, unit, getEnvironment()));
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void read(ChannelBuffer buffer) {
		// Unlike the with methods, this changes the receiver in place.
		this.period = DurationSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer, this.getPeriod());
	}
	
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Deadline.class;
	}

}
