/*
 * Holds a liveliness kind and a lease duration, AUTOMATIC with an infinite lease by default, and
 * encodes them as an int followed by a duration written by DurationCodec. Each with method clones
 * the current values through the private copy constructor and changes one field, so the receiver
 * is left untouched; readFrom instead overwrites this instance. Equality needs both kind and lease
 * to match.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

public class LivelinessPolicy extends AbstractPolicy implements Liveliness {
	private static final long	serialVersionUID	= 412940018964229407L;
	private Kind kind;
	private Duration leaseDuration;
	
	public LivelinessPolicy() {
		kind = Kind.AUTOMATIC;
		leaseDuration = Duration.infiniteDuration(getEnvironment());
	}
	
	/**
	 * Copies references only: the new policy shares the same Duration object as other.
	 */
	private LivelinessPolicy(Liveliness other) {
		kind = other.getKind();
		leaseDuration = other.getLeaseDuration();
	}
	
	@Override
	public Comparable<Liveliness> requestedOfferedContract() {
		return this;
	}
	
	private int compareLiveliness(Liveliness otherLiveliness) {
		if(getKind() != otherLiveliness.getKind()) {
			return getKind().compareTo(otherLiveliness.getKind());
		}
		return otherLiveliness.getLeaseDuration().compareTo(getLeaseDuration());
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Liveliness) {
			if(((Liveliness)o).getKind().equals(getKind()) && ((Liveliness)o).getLeaseDuration().equals(getLeaseDuration())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public Duration getLeaseDuration() {
		return leaseDuration;
	}

	@Override
	public Liveliness withKind(Kind value) {
		LivelinessPolicy l = new LivelinessPolicy(this);
		l.kind = value;
		return l;
	}

	@Override
	public Liveliness withLeaseDuration(Duration value) {
		LivelinessPolicy l = new LivelinessPolicy(this);
		l.leaseDuration = value;
		return l;
	}

	@Override
	public Liveliness withLeaseDuration(long leaseDuration, TimeUnit unit) {
		return 	withLeaseDuration(
			Duration.newDuration(leaseDuration, unit, getEnvironment())
		);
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
		return 27;
	}

	@Override
	public final void readFrom(ChannelBuffer is) {
		// The int is read first and the duration second, matching writeTo; 1 and 2 select the
		// manual kinds, and 0 or any other value yields AUTOMATIC.
		int i = is.readInt();
		leaseDuration = DurationCodec.getInstance().readDuration(is);
		switch(i) {
			case 1 : kind = Kind.MANUAL_BY_PARTICIPANT; break;
			case 2 : kind = Kind.MANUAL_BY_TOPIC; break;
			default: kind = Kind.AUTOMATIC; 
		}
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		os.writeInt(getKind().ordinal());
		DurationCodec.getInstance().writeDuration(os, getLeaseDuration());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Liveliness.class;
	}

	@Override
	public int compareTo(Object o) {
		Liveliness l = (Liveliness) o;
		if(getKind() != l.getKind()) {
			return getKind().compareTo(l.getKind());
		}
		return l.getLeaseDuration().compareTo(getLeaseDuration());
	}

}
