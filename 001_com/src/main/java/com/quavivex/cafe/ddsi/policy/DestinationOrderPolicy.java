/*
 * Destination order QoS policy storing a single Kind, by reception timestamp by default, and
 * encoding it as one int on the wire. The with-methods build new instances, and equality, hashing
 * and ordering all depend only on that kind.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.QosPolicy;

public class DestinationOrderPolicy extends BaseQosPolicy implements DestinationOrder {
	
	private static final long	serialVersionUID	= 9146882985149394419L;
	private Kind kind;
	
	public DestinationOrderPolicy() {
		super();
		this.kind = Kind.BY_RECEPTION_TIMESTAMP;
	}
	
	@Override
	public Comparable<DestinationOrder> requestedOfferedContract()
	{
		return this;
	}
	
	private int compareKind(DestinationOrder policy)
	{
		return this.getKind().compareTo(policy.getKind());
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(other instanceof DestinationOrder)
		{
			return ((DestinationOrder) other).getKind().equals(this.getKind());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// A null kind, which withKind accepts, hashes to 0 instead of throwing.
		if(kind != null)
		{
			return kind.hashCode();
		}
		return 0;
	}
	
	@Override
	public final int getParameterId() {
		return 37 ;
	}

	@Override
	public Kind getKind() {
		return this.kind;
	}

	@Override
	public DestinationOrder withKind(Kind kind) {
		// Default instance with only the kind replaced; this instance is left unchanged.
		DestinationOrderPolicy d = new DestinationOrderPolicy();
		d.kind = kind;
		return d;
	}

	@Override
	public DestinationOrder withReceptionTimestamp() {
		return this.withKind(Kind.BY_RECEPTION_TIMESTAMP);
	}

	@Override
	public DestinationOrder withSourceTimestamp() {
		return this.withKind(Kind.BY_SOURCE_TIMESTAMP);
	}

	@Override
	public void read(ChannelBuffer t_buf) {
		// Only the value 1 selects source timestamp; every other int, including unknown ones,
		// falls back to reception timestamp.
		switch(t_buf.readInt())
		{
		case 1:
			this.kind=Kind.BY_SOURCE_TIMESTAMP;break;
		default:
			this.kind=Kind.BY_RECEPTION_TIMESTAMP;break;
		}
	}

	@Override
	public void write(ChannelBuffer t_buf) {
		// Sends the constant's ordinal, so the value written depends on the declaration order of
		// Kind.
		t_buf.writeInt(this.getKind().ordinal());
	}
	
	@Override
	public final Class<? extends QosPolicy> getPolicyClass()
	{
		return DestinationOrder.class;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		
		ret += "\tDestinationOrder: ";
		ret += "Kind = "+kind.toString();
		
		return ret;
	}

	
	@Override
	public int compareTo(Object object)
	{
		DestinationOrder o = (DestinationOrder) object;
		
		// Orders by the declaration order of the Kind constants.
		return this.getKind().compareTo(o.getKind());
	}
}
