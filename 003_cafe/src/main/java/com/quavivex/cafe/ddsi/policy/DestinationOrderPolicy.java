/*
 * Represents the destination-order QoS as a single Kind that defaults to BY_RECEPTION_TIMESTAMP.
 * The with methods return new instances, and readFrom/writeTo exchange the kind with a buffer as a
 * 32-bit integer. Both equals and compareTo look only at the kind.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.QosPolicy;

public class DestinationOrderPolicy extends AbstractPolicy implements DestinationOrder {

    private static final long serialVersionUID = 9146882985149394419L;
    private Kind kind;

    public DestinationOrderPolicy() {
        super();
        this.kind = Kind.BY_RECEPTION_TIMESTAMP;
    }

    @Override
    public Comparable<DestinationOrder> requestedOfferedContract() {
        return this;
    }

    private int compareKind(DestinationOrder o) {
        return this.getKind().compareTo(o.getKind());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DestinationOrder) {
            return ((DestinationOrder)o).getKind().equals(this.getKind());
        } else {
            return false;
        }
    }

    @Override
    public final int getPolicyId() {
        return 37;
    }


    @Override
    public Kind getKind() {
        return this.kind;
    }


    @Override
    public DestinationOrder withKind(Kind kind) {

        // withReceptionTimestamp and withSourceTimestamp both route through here, so each call
        // yields a separate object and this one keeps its kind.
        DestinationOrderPolicy instance = new DestinationOrderPolicy();
        instance.kind = kind;
        return instance;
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
    public final void readFrom(ChannelBuffer buffer) {

        // Decodes the wire integer: 0 and 1 select the two kinds, and any other value, including a
        // negative one, falls back to BY_RECEPTION_TIMESTAMP instead of failing.
        switch (buffer.readInt()) {
            case 0:
                this.kind = Kind.BY_RECEPTION_TIMESTAMP;
                break;
            case 1:
                this.kind = Kind.BY_SOURCE_TIMESTAMP;
                break;
            default:
                this.kind = Kind.BY_RECEPTION_TIMESTAMP;
                break;
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {
        // Writes the enum ordinal, so the declaration order of Kind must keep matching the 0/1
        // mapping in readFrom; reordering the enum would change what goes on the wire.
        buffer.writeInt(this.getKind().ordinal());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return DestinationOrder.class;
    }

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked; ordering follows the Kind enum's declaration order through
        // Enum.compareTo.
        DestinationOrder other = (DestinationOrder) o;
        return this.getKind().compareTo(other.getKind());
    }
}
