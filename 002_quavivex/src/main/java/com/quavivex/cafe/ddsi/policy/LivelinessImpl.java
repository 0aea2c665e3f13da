/*
 * Implements the Liveliness QoS policy as a Kind plus a lease Duration, defaulting to AUTOMATIC
 * with an infinite lease. Each with method copies this instance through the private copy
 * constructor and changes one field of the copy. read and write move the kind as an enum int first
 * and then the lease through DurationSerializer. Ordering compares kind first and falls back to
 * the lease only when the kinds are the same.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.QosPolicy;

public class LivelinessImpl extends QoSPolicyImpl implements Liveliness
{

	private static final long serialVersionUID = 412940018964229407L;
	private Kind kind;
	private Duration leaseDuration;

	public LivelinessImpl()
	{
		super();
		this.kind = Kind.AUTOMATIC;
		this.leaseDuration = Duration.infiniteDuration(getEnvironment());
	}

	/**
	 * Copies both fields so that each with method can change a single field of a new instance.
	 */
	private LivelinessImpl(Liveliness qos)
	{
		super();
		this.kind = qos.getKind();
		this.leaseDuration = qos.getLeaseDuration();
	}

	@Override
	public Comparable<Liveliness> requestedOfferedContract() {
		return this;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Liveliness.class;
	}

	@Override
	public int compareTo(Liveliness o) {
		// A kind difference decides the result by enum declaration order, and the lease is then
		// ignored.
		if (this.getKind() != o.getKind())
			return this.getKind().compareTo(o.getKind());
		// With equal kinds the operands are swapped, so a shorter lease compares greater: 2 s
		// against 10 s gives a positive result.
		return o.getLeaseDuration().compareTo(this.getLeaseDuration());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Liveliness)
			return ((Liveliness)o).getKind().equals(this.getKind())
					&& ((Liveliness)o).getLeaseDuration().equals(this.getLeaseDuration());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Hashes only the kind. Equal policies share it, so the hash stays consistent with equals,
		// which also compares the lease.
		if (this.kind != null)
			return this.kind.hashCode();
		else
			return 0;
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
		LivelinessImpl result = new LivelinessImpl(this);
		result.kind = kind;
		return result;
	}

	@Override
	public Liveliness withLeaseDuration(Duration leaseDuration) {
		LivelinessImpl result = new LivelinessImpl(this);
		result.leaseDuration = leaseDuration;
		return result;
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
	public Liveliness withManualByParticipant(){
		return withKind(Kind.MANUAL_BY_PARTICIPANT);
	}

	@Override
	public Liveliness withManualByTopic(){
		return withKind(Kind.MANUAL_BY_TOPIC);
	}

	@Override
	public int PID() {
		return 0x1b;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// The kind is read into a local first because the lease follows it on the wire; the local
		// is mapped after the duration is consumed.
		int kind = EnumSerializer.read(buffer);
		this.leaseDuration = DurationSerializer.GetInstance().readValue(buffer);
		switch(kind)
		{
		case 0: this.kind = Kind.AUTOMATIC; break;
		case 1: this.kind = Kind.MANUAL_BY_PARTICIPANT; break;
		case 2: this.kind = Kind.MANUAL_BY_TOPIC; break;
		// An unknown wire value such as 7 falls back to AUTOMATIC, the same as 0.
		default : this.kind = Kind.AUTOMATIC; break;
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the ordinal and then the lease, the same order read expects.
		EnumSerializer.write(buffer, this.getKind().ordinal());
		DurationSerializer.GetInstance().writeValue(buffer, this.getLeaseDuration());
	}
}
