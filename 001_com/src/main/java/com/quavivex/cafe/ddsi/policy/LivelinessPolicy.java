/*
 * Keeps a liveliness kind and a lease duration, which default to AUTOMATIC and infinite. Each with
 * method copies this object and changes one field, while read refills this instance from the
 * buffer. Equality needs both the kind and the lease to match, but hashCode uses the kind alone.
 * That stays consistent, because equal policies always share a kind. The ordering used for
 * requested/offered matching comes from compareKindAndLease.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;

/**
 * Liveliness QoS with a kind and a lease duration. withKind and withLeaseDuration return modified
 * copies, as do withAutomatic and the other kind shortcuts.
 */
public class LivelinessPolicy extends BaseQosPolicy implements Liveliness {

	private static final long serialVersionUID = 412940018964229407L;
	private Kind kind;
	private Duration leaseDuration;

	public LivelinessPolicy() {
		this.kind = Liveliness.Kind.AUTOMATIC;
		this.leaseDuration = Duration.infiniteDuration(getEnvironment());
	}

	/**
	 * Carries over both fields, with the lease as the same reference, so withKind keeps the lease
	 * and withLeaseDuration keeps the kind.
	 */
	private LivelinessPolicy(Liveliness other) {
		this.kind = other.getKind();
		this.leaseDuration = other.getLeaseDuration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.policy.Liveliness#requestedOfferedContract()
	 */
	@Override
	public Comparable<Liveliness> requestedOfferedContract() {
		return this;
	}

	// Orders by kind first; for equal kinds a longer lease duration ranks lower.
	private int compareKindAndLease(Liveliness other) {
		if (getKind() != other.getKind()) {
			return getKind().compareTo(other.getKind());
		}
		// Worked example: if both kinds are AUTOMATIC, this has a 10 s lease and the other has 5
		// s, then 5s.compareTo(10s) is negative and this sorts before the other.
		return other.getLeaseDuration().compareTo(getLeaseDuration());
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Liveliness) {
			if (((Liveliness) other).getKind().equals(getKind())
					&& ((Liveliness) other).getLeaseDuration().equals(
							this.getLeaseDuration())) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Policies that differ only in lease share a hash. This is allowed, because equal policies
	 * also have equal kinds.
	 */
	@Override
	public int hashCode() {
		if (kind != null) {
			return kind.hashCode();
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.Liveliness#getKind()
	 */
	@Override
	public Kind getKind() {
		return this.kind;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.Liveliness#getLeaseDuration()
	 */
	@Override
	public Duration getLeaseDuration() {
		return this.leaseDuration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.policy.Liveliness#withKind(org.omg.dds.core.policy.
	 * Liveliness.Kind)
	 */
	@Override
	public Liveliness withKind(Kind kind) {
		final LivelinessPolicy qos = new LivelinessPolicy(this);
		qos.kind = kind;
		return qos;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.policy.Liveliness#withLeaseDuration(org.omg.dds.core
	 * .Duration)
	 */
	@Override
	public Liveliness withLeaseDuration(Duration leaseDuration) {
		final LivelinessPolicy qos = new LivelinessPolicy(this);
		qos.leaseDuration = leaseDuration;
		return qos;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.omg.dds.core.policy.Liveliness#withLeaseDuration(long,
	 * java.util.concurrent.TimeUnit)
	 */
	@Override
	public Liveliness withLeaseDuration(long lease, TimeUnit unit) {
		// Converts the amount and unit through the environment, then reuses the Duration overload
		// so the copy logic lives in one place.
		return withLeaseDuration(Duration.newDuration(lease, unit,
				getEnvironment()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.Liveliness#withAutomatic()
	 */
	@Override
	public Liveliness withAutomatic() {
		return withKind(Kind.AUTOMATIC);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.Liveliness#withManualByParticipant()
	 */
	@Override
	public Liveliness withManualByParticipant() {
		return withKind(Kind.MANUAL_BY_PARTICIPANT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.omg.dds.core.policy.Liveliness#withManualByTopic()
	 */
	@Override
	public Liveliness withManualByTopic() {
		return withKind(Kind.MANUAL_BY_TOPIC);
	}

	@Override
	public final int getParameterId() {
		return 0x001b;
	}

	/**
	 * The wire order is the kind integer followed by the duration. The lease is decoded before the
	 * switch, and zero or any unknown kind value becomes AUTOMATIC.
	 */
	@Override
	public void read(ChannelBuffer ccb) {
		int flags = ccb.readInt();
		leaseDuration = DurationSerializer.getInstance().readDuration(ccb);
		switch (flags) {
		case 1:
			kind = Liveliness.Kind.MANUAL_BY_PARTICIPANT;
			break;
		case 2:
			kind = Liveliness.Kind.MANUAL_BY_TOPIC;
			break;
		default:
			kind = Liveliness.Kind.AUTOMATIC;
		}
	}

	@Override
	public void write(ChannelBuffer ccb) {
		// Sends the ordinal, which the switch in read maps back to the same kind.
		ccb.writeInt(getKind().ordinal());
		DurationSerializer.getInstance().writeDuration(ccb, getLeaseDuration());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Liveliness.class;
	}

	@Override
	public String toString() {
		return "\tLiveliness: " + "Kind = " + kind.toString()
				+ ", LeaseDuration = " + leaseDuration.toString();
	}

	/**
	 * Throws ClassCastException if the argument is not a Liveliness.
	 */
	@Override
	public int compareTo(Object arg0) {
		Liveliness contract = (Liveliness) arg0;
		return this.compareKindAndLease(contract);
	}

}
