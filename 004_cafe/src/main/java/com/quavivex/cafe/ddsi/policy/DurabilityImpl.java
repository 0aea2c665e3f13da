/*
 * Holds the Durability kind, VOLATILE by default. The with methods return new instances, and read
 * and write move the kind as an enum code through EnumSerializer. Ordering follows the declaration
 * order of Kind, and equality compares only the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;

/**
 * Defines the implementation class for Durability QoS policy.
 * 
 * <xs:simpleType name="DurabilityQosKind">
 * 		<xs:restriction base="xs:string">
 *  		<xs:enumeration value="VOLATILE"/>
 *   		<xs:enumeration value="TRANSIENT_LOCAL"/>
 *   		<xs:enumeration value="TRANSIENT"/>
 *   		<xs:enumeration value="PERSISTENT"/>
 * 		</xs:restriction>
 * </xs:simpleType>
 * 
 * <xs:complexType name="Durability"> <xs:sequence> <xs:element name="kind"
 * type="DurabilityQosKind" minOccurs="0"/> </xs:sequence>
 * </xs:complexType>
 * 
 */
public class DurabilityImpl extends QoSPolicyImpl implements Durability {

	private static final long serialVersionUID = 7677418976186665470L;
	private Kind kind;

	public DurabilityImpl() {
		kind = Kind.VOLATILE;
	}

	@Override
	public Comparable<Durability> requestedOfferedContract() {
		return this;
	}

	@Override
	public int compareTo(Durability o) {
		return getKind().compareTo(o.getKind());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Durability) {
			return ((Durability) o).getKind().equals(getKind());
		} else {
			return false;
		}
	}

	@Override
	public int PID() {
		return PID.PID_DURABILITY;
	}

	@Override
	public Durability.Kind getKind() {
		return kind;
	}

	@Override
	public Durability withKind(Durability.Kind kind) {
		// The receiver keeps its kind; only the new instance gets the argument.
		Durability result = new DurabilityImpl();
		((DurabilityImpl) result).kind = kind;
		return result;
	}

	@Override
	public Durability withVolatile() {
		return withKind(Kind.VOLATILE);
	}

	@Override
	public Durability withTransientLocal() {
		return withKind(Kind.TRANSIENT_LOCAL);
	}

	@Override
	public Durability withTransient() {
		return withKind(Kind.TRANSIENT);
	}

	@Override
	public Durability withPersitent() {
		// Both spellings lead to withPersistent and give a PERSISTENT policy.
		return withPersistent();
	}

	public Durability withPersistent() {
		return withKind(Kind.PERSISTENT);
	}

	@Override
	public void read(ChannelBuffer buffer) {
		int kind = EnumSerializer.read(buffer);
		// Codes 1, 2 and 3 give TRANSIENT_LOCAL, TRANSIENT and PERSISTENT. Code 0 and every other
		// code, such as 9 or -1, give VOLATILE, so an unknown code is not reported.
		switch (kind) {
		case 1:
			this.kind = Kind.TRANSIENT_LOCAL;
			break;
		case 2:
			this.kind = Kind.TRANSIENT;
			break;
		case 3:
			this.kind = Kind.PERSISTENT;
			break;
		default:
			this.kind = Kind.VOLATILE;
			break;
		}

	}

	@Override
	public void write(ChannelBuffer buffer) {
		// The ordinal goes out, so read restores the same kind only while the Kind ordinals run
		// from VOLATILE 0 to PERSISTENT 3, as the read switch expects.
		EnumSerializer.write(buffer, getKind().ordinal());
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Durability.class;
	}

}
