/*
 * Holds the DestinationOrder kind, BY_RECEPTION_TIMESTAMP by default, and builds changed copies
 * through withKind, which both shorthand methods call. read decodes an enum code from a buffer
 * into the receiver, and write encodes the kind's ordinal; both go through EnumSerializer.
 * Matching and equality use only the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Defines the implementation class of DestinationOrder QoS Policy
 * 
 * {@code<xs:simpleType name="DestinationOrderQosKind"> 
 *		<xs:restriction base="xs:string">
 *    	    <xs:enumeration value="BY_RECEPTION_TIMESTAMP"/>
 *     	    <xs:enumeration value="BY_SOURCE_TIMESTAMP"/>
 *		</xs:restriction>
 *	   </xs:simpleType>
 *
 *	   <xs:complexType name="DestinationOrder">
 *		<xs:sequence> 
 *   	 <xs:element name="kind" type="DestinationOrderQosKind" minOccurs="0" />
 *		</xs:sequence>
 *	  </xs:complexType>}
 *
 */
public class DestinationOrderImpl extends QoSPolicyImpl implements
		DestinationOrder {
	private static final long serialVersionUID = 9146882985149394419L;
	private Kind kind;

	/**
	 * Creates a new DestinationOrder policy with BY_RECEPTION_TIMESTAMP order
	 */
	public DestinationOrderImpl() {
		kind = Kind.BY_RECEPTION_TIMESTAMP;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Comparable<DestinationOrder> requestedOfferedContract() {
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(DestinationOrder o) {
		// Orders by the declaration order of the Kind enum.
		return getKind().compareTo(o.getKind());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DestinationOrder) {
			return ((DestinationOrder) o).getKind().equals(getKind());
		} else {
			return false;
		}
	}

	@Override
	public int PID() {
		return PID.PID_DESTINATION_ORDER;
	}

	@Override
	public Kind getKind() {
		return kind;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DestinationOrder withKind(Kind kind) {
		// A new instance is returned, and the receiver keeps its kind.
		DestinationOrder result = new DestinationOrderImpl();
		((DestinationOrderImpl) result).kind = kind;
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DestinationOrder withReceptionTimestamp() {
		return withKind(Kind.BY_RECEPTION_TIMESTAMP);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DestinationOrder withSourceTimestamp() {
		return withKind(Kind.BY_SOURCE_TIMESTAMP);
	}

	@Override
	public void read(ChannelBuffer buffer) {
		int kind = EnumSerializer.read(buffer);
		// Code 1 gives BY_SOURCE_TIMESTAMP. Code 0 and any other value, unknown or negative codes
		// included, fall back to BY_RECEPTION_TIMESTAMP, so decoding never fails on a bad code.
		switch (kind) {
		case 1:
			this.kind = Kind.BY_SOURCE_TIMESTAMP;
			break;
		default:
			this.kind = Kind.BY_RECEPTION_TIMESTAMP;
			break;
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the ordinal, so a round trip through read keeps the kind only while
		// BY_SOURCE_TIMESTAMP has ordinal 1 and the reception kind has ordinal 0.
		EnumSerializer.write(buffer, getKind().ordinal());
	}
	
	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return DestinationOrder.class;
	}
}
