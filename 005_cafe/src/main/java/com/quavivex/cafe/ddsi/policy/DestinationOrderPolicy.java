package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.QosPolicy;

/**
 * The default kind is BY_RECEPTION_TIMESTAMP.
 */
public class DestinationOrderPolicy extends QosPolicyBase implements DestinationOrder
{
	
	private static final long serialVersionUID = 9146882985149394419L;
	
	private Kind kind;
	
	public DestinationOrderPolicy()
	{
		this.kind = Kind.BY_RECEPTION_TIMESTAMP;
	}
	
	
	@Override
    public Comparable<DestinationOrder> requestedOfferedContract() {
		return this;
	}
	
	
	/**
     * Compare the {@code kind} of {@code this} with the {@code kind} of {@code obj}.
     * 
     * @param obj DestinationOrder to compare with.
     * @return the result of comparing the kind of {@code this} to the kind of {@code obj}
     */
	private int compareKind(DestinationOrder obj) {
		return this.getKind().compareTo(obj.getKind());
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
		if (obj instanceof DestinationOrder)
			return ((DestinationOrder)obj).getKind().equals(this.getKind());
		else
			return false;
	}

	@Override
	public final int getPolicyId() {
		return 0x25;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public DestinationOrder withKind(Kind kind) {
		
		DestinationOrderPolicy policy = new DestinationOrderPolicy();
		policy.kind = kind;
		return policy;
	}

	@Override
	public DestinationOrder withReceptionTimestamp() {
		return withKind(Kind.BY_RECEPTION_TIMESTAMP);
	}

	@Override
	public DestinationOrder withSourceTimestamp() {
		return withKind(Kind.BY_SOURCE_TIMESTAMP);
	}

	/**
	 * Unknown wire values fall back to BY_RECEPTION_TIMESTAMP, so decoding never fails on an
	 * unexpected kind.
	 */
	@Override
	public final void readFrom(ChannelBuffer buff) {
		switch (buff.readInt()) {
		case 0:
			kind = Kind.BY_RECEPTION_TIMESTAMP;
			break;
		case 1:
			kind = Kind.BY_SOURCE_TIMESTAMP;
			break;
		default:
			kind = Kind.BY_RECEPTION_TIMESTAMP;
			break;	
		}
		
	}
	/**
	 * Sends Kind's ordinal, so Kind's declaration order must map BY_RECEPTION_TIMESTAMP to 0 and
	 * BY_SOURCE_TIMESTAMP to 1 for readFrom to round-trip.
	 */
	@Override
	public final void writeTo(ChannelBuffer buff) {
		buff.writeInt(this.getKind().ordinal());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass()
       {
		return DestinationOrder.class;
	}

	/**
	 * Orders by Kind declaration order. A non-DestinationOrder argument throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		DestinationOrder obj = (DestinationOrder)other;
		return this.getKind().compareTo(obj.getKind());
	}

}
