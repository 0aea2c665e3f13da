/*
 * Holds one durability kind, VOLATILE by default, and reads and writes it as a 32-bit integer on a
 * Netty buffer. The with methods build a new policy and leave this one alone, while readFrom
 * overwrites the kind in place. Equality and ordering look only at the kind, and
 * requestedOfferedContract returns this object so that contract checks go through compareTo.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.QosPolicy;

/**
 * An implementation of the {@link Durability} QoS Policy.
 * 
 */
public class DurabilityPolicy extends QosPolicyBase
        implements Durability {

    private static final long serialVersionUID = 7677418976186665470L;
    private Kind kind = Kind.VOLATILE;

    @Override
    public Comparable<Durability> requestedOfferedContract() {
        return this;
    }

    private int compareKind(Durability other) {
        return this.getKind().compareTo(other.getKind());
    }

    @Override
    public boolean equals(Object o){
        // Any Durability implementation with the same kind counts as equal, whatever its class.
        if (o instanceof Durability) {
            return ((Durability)o).getKind().equals(this.getKind());
        }
        return false;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public Durability withKind(Kind kind) {
        // A fresh instance is enough here because kind is the only state, so copying this one
        // would add nothing.
        final DurabilityPolicy nxtQos = new DurabilityPolicy();

        nxtQos.kind = kind;
        return nxtQos;
    }

    @Override
    public Durability withVolatile() {
        return this.withKind(Kind.VOLATILE);
    }

    @Override
    public Durability withTransientLocal() {
        return this.withKind(Kind.TRANSIENT_LOCAL);
    }

    @Override
    public Durability withTransient() {
        return this.withKind(Kind.TRANSIENT);
    }

    @Override
    public Durability withPersitent() {
        return this.withPersistent();
    }

    @Override
    public Durability withPersistent() {
        return this.withKind(Kind.PERSISTENT);
    }

    @Override
    public final int getPolicyId() {
        return 29;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        final int k = buffer.readInt();
        // Codes 1, 2 and 3 map to TRANSIENT_LOCAL, TRANSIENT and PERSISTENT, and 0 or any unknown
        // code falls back to VOLATILE instead of failing.
        switch (k) {
        case 1:
            kind = Kind.TRANSIENT_LOCAL;
            break;
        case 2:
            kind = Kind.TRANSIENT;
            break;
        case 3:
            kind = Kind.PERSISTENT;
            break;
        default:
            kind = Kind.VOLATILE;
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        // Writes the enum ordinal, so a written kind reads back unchanged only while these
        // ordinals match the codes the switch in readFrom expects.
        buffer.writeInt(getKind().ordinal());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Durability.class;
    }

    @Override
    public int compareTo(Object other) {
        // An argument that is not a Durability throws ClassCastException, and the order is the
        // Kind enum's declaration order.
        final Durability otherPolicy = (Durability) other;

        return this.getKind().compareTo(otherPolicy.getKind());
    }

}
