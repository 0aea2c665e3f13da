/*
 * Implements the DestinationOrder QoS policy as a single Kind that defaults to reception
 * timestamp. withKind and its two shortcuts return new instances. read overwrites this instance's
 * kind from a buffer, and write sends the kind's enum ordinal. Equality and ordering both look
 * only at the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.QosPolicy;

public class DestinationOrderImpl extends QoSPolicyImpl implements DestinationOrder
{
	private static final long serialVersionUID = 9146882985149394419L;
	private Kind kind = Kind.BY_RECEPTION_TIMESTAMP;

	@Override
	public Comparable<DestinationOrder> requestedOfferedContract() {
		return this;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return DestinationOrder.class;
	}

	@Override
	public int compareTo(DestinationOrder o) {
		// Ordering follows the enum declaration order of Kind.
		return getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DestinationOrder)
			return ((DestinationOrder)o).getKind().equals(getKind());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// The null check covers a kind stored by withKind(null), which this class does not reject.
		if (this.kind != null)
			return this.kind.hashCode();
		else
			return 0;
	}

	@Override
	public int PID() {
		return 0x25;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public DestinationOrder withKind(Kind kind) {
		DestinationOrderImpl result = new DestinationOrderImpl();
		result.kind = kind;
		return result;
	}

	@Override
	public DestinationOrder withReceptionTimestamp() {
		return withKind(Kind.BY_RECEPTION_TIMESTAMP);
	}

	@Override
	public DestinationOrder withSourceTimestamp() {
		return withKind(Kind.BY_SOURCE_TIMESTAMP);
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// The wire value is read as an int before it is mapped to a Kind.
		int kind = EnumSerializer.read(buffer);
		switch(kind)
		{
		// Only the value 1 selects source timestamp. A 0 or any unknown value, such as 7, falls
		// through to reception timestamp, which is also the field default.
		case 1: this.kind =  Kind.BY_SOURCE_TIMESTAMP; break;
		default: this.kind = Kind.BY_RECEPTION_TIMESTAMP;
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the Java enum ordinal, so a value round-trips through read only when
		// BY_SOURCE_TIMESTAMP has ordinal 1.
		EnumSerializer.write(buffer, getKind().ordinal());
	}

}
