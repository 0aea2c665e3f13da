package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.QosPolicy;

/**
 * A fresh policy is AUTOMATIC with an infinite lease.
 */
public class LivelinessPolicy extends QosPolicyBase implements Liveliness
{
	private static final long serialVersionUID = 412940018964229407L;
	private Kind kind;
	private Duration leaseDuration;
	
	
	public LivelinessPolicy()
	{
		this.kind = Kind.AUTOMATIC;
		this.leaseDuration = Duration.infiniteDuration(getEnvironment());
	}
	
	
	/**
	 * Used by withKind and withLeaseDuration so that the copy changes and the source policy does
	 * not.
	 */
	private LivelinessPolicy(Liveliness other)
	{
		this.kind = other.getKind();
		this.leaseDuration = other.getLeaseDuration();
	}
	
	@Override
     public Comparable<Liveliness> requestedOfferedContract() {
		return this;
	}
	
	/**
	 * Compare the {@code kind}s of {@code this} and {@code obj}, or, if the {@code kind}s are the same, the lease
	 * duration of {@code obj} with that of {@code this}.
	 * 
	 * @param obj Liveliness to compare with.
	 * @return the result of the kind comparison, or of the lease duration comparison when the kinds are equal
	 */
	private int compareLiveliness(Liveliness obj)
	{
		if (this.getKind() != obj.getKind())
		{
			return this.getKind().compareTo(obj.getKind());
		}
		else
		{
			return obj.getLeaseDuration().compareTo(this.getLeaseDuration());
		}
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
		if (obj instanceof Liveliness)
		{
			if (((Liveliness)obj).getKind().equals(this.getKind()) && ((Liveliness)obj).getLeaseDuration().equals(this.getLeaseDuration()))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public Kind getKind() {
		return this.kind;
	}

	@Override
	public Duration getLeaseDuration() {
		return this.leaseDuration;
	}

	@Override
	public Liveliness withKind(Kind kind) {
		LivelinessPolicy policy = new LivelinessPolicy(this);
		policy.kind = kind;
		return policy;
	}

	@Override
	public Liveliness withLeaseDuration(Duration leaseDuration) {
		LivelinessPolicy self = new LivelinessPolicy(this);
		self.leaseDuration = leaseDuration;
		return self;
	}

	@Override
	public Liveliness withLeaseDuration(long leaseDuration, TimeUnit unit) {
		return withLeaseDuration(Duration.newDuration(leaseDuration, unit, getEnvironment()));
	}

	@Override
	public Liveliness withAutomatic() {
		return withKind(Kind.AUTOMATIC);
	}

	@Override
	public Liveliness withManualByParticipant() {
		return withKind(Kind.MANUAL_BY_PARTICIPANT);
	}

	@Override
	public Liveliness withManualByTopic() {
		return withKind(Kind.MANUAL_BY_TOPIC);
	}

	@Override
	public final int getPolicyId() {
		return 0x1B;
	}

	/**
	 * Wire order is the kind int, then the lease duration, the same as writeTo. The kind is read
	 * first, and only mapped after the duration is consumed. Unknown kinds decode as AUTOMATIC.
	 */
	@Override
	public final void readFrom(ChannelBuffer buff) {
		int kindValue =  buff.readInt();
		leaseDuration = DurationParameter.getInstance().readDuration(buff);
		switch (kindValue){
		case 0 :
			kind = Kind.AUTOMATIC;
			break;
		case 1 :
			kind = Kind.MANUAL_BY_PARTICIPANT;
			break;
		case 2 :
			kind = Kind.MANUAL_BY_TOPIC;
			break;
		default :
			kind = Kind.AUTOMATIC;
			break;	
		}
	}

	@Override
	public final void writeTo(ChannelBuffer buff) {
		
		// The ordinal must be 0, 1 and 2 for AUTOMATIC, MANUAL_BY_PARTICIPANT and MANUAL_BY_TOPIC
		// for readFrom to decode it back.
		buff.writeInt(this.getKind().ordinal());
		DurationParameter.getInstance().writeDuration(buff, this.getLeaseDuration());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Liveliness.class;
	}


	/**
	 * Kinds compare first, by declaration order, and leases only break ties, in reverse. With the
	 * same kind, this at 10 s and other at 5 s gives a negative result, so the longer lease ranks
	 * lower. A non-Liveliness argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		Liveliness obj = (Liveliness) other;

		if (this.getKind()!=obj.getKind()){
			return this.getKind().compareTo(obj.getKind());
		}
		else{
			return obj.getLeaseDuration().compareTo(this.getLeaseDuration());
		}
	}

}
