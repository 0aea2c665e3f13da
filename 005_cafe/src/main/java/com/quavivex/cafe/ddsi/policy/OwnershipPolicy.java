/*
 * Holds an ownership kind, SHARED by default, and reads and writes it as a 32-bit integer on a
 * Netty buffer. The with methods return new policies, readFrom changes this one in place, and
 * equals and compareTo compare only the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.QosPolicy;

/**
 * An implementation of the {@link Ownership} QoS Policy.
 * 
 */
public class OwnershipPolicy extends QosPolicyBase
        implements Ownership {

    private static final long serialVersionUID = -1274588782962969108L;
    private Kind kind = Kind.SHARED;

    @Override
    public Comparable<Ownership> requestedOfferedContract() {
        return this;
    }

    private int compareKind(Ownership other) {
        return this.getKind().compareTo(other.getKind());
    }

    @Override
    public boolean equals(Object o){
        if (o instanceof Ownership) {
            // Counts as equal to any Ownership with the same kind, whatever its class.
            return ((Ownership)o).getKind().equals(this.getKind());
        }
        return false;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public Ownership withKind(Kind kind) {
        final OwnershipPolicy nxtQos = new OwnershipPolicy();

        nxtQos.kind =kind;
        return nxtQos;
    }

    @Override
    public Ownership withShared() {
        return this.withKind(Kind.SHARED);
    }

    @Override
    public Ownership withExclusive() {
        return this.withKind(Kind.EXCLUSIVE);
    }

    @Override
    public final int getPolicyId() {
        return 31;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {
        int k = buffer.readInt();
        // Only 0 and 1 are recognised, and any other value is still consumed from the buffer but
        // leaves the current kind unchanged.
        if (k==0) {
            kind = Kind.SHARED;
            return;
        }
        if (k==1) {
            kind = Kind.EXCLUSIVE;
            return;
        }

    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        // Writes the ordinal, which readFrom expects to be 0 for SHARED and 1 for EXCLUSIVE.
        buffer.writeInt(getKind().ordinal());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Ownership.class;
    }

    @Override
    public int compareTo(Object other) {
        // An argument that is not an Ownership throws ClassCastException.
        final Ownership otherPolicy = (Ownership) other;

        return this.getKind().compareTo(otherPolicy.getKind());
    }

}
