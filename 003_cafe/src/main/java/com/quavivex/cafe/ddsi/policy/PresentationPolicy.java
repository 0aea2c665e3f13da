/*
 * Models the Presentation QoS policy as an access scope plus coherent and ordered flags, sent on
 * the wire as a four-byte int followed by two single bytes. Each with method copies the current
 * values through the private constructor and changes one field on the copy, so withInstance,
 * withTopic and withGroup keep both flags as they were.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.QosPolicy;

public class PresentationPolicy extends AbstractPolicy implements Presentation {
    private static final long serialVersionUID = -1231488714529611058L;

    private static int defaultOrdinal() {
        return 0;
    }

    /**
     * Defaults: INSTANCE scope, with coherent and ordered access both off.
     */
    private Presentation.AccessScopeKind accessScope = AccessScopeKind.INSTANCE;
    private boolean coherentAccess = false;
    private boolean orderedAccess = false;

    public PresentationPolicy() {

    }

    private PresentationPolicy(Presentation o) {
        this.accessScope = o.getAccessScope();
        this.coherentAccess = o.isCoherentAccess();
        this.orderedAccess = o.isOrderedAccess();
    }

    @Override
    public Comparable<Presentation> requestedOfferedContract() {
        // Returns this object itself as the Comparable for the requested/offered contract.
        return this;
    }

    @Override
    public AccessScopeKind getAccessScope() {
        return accessScope;
    }

    @Override
    public boolean isCoherentAccess() {
        return coherentAccess;
    }

    @Override
    public boolean isOrderedAccess() {
        return orderedAccess;
    }

    @Override
    public Presentation withAccessScope(AccessScopeKind accessScope) {
        PresentationPolicy result = new PresentationPolicy(this);
        result.accessScope = accessScope;
        return result;
    }

    @Override
    public Presentation withCoherentAccess(boolean isCoherentAccess) {
        PresentationPolicy result = new PresentationPolicy(this);
        result.coherentAccess = isCoherentAccess;
        return result;
    }

    @Override
    public Presentation withOrderedAccess(boolean isOrderedAccess) {
        PresentationPolicy result = new PresentationPolicy(this);
        result.orderedAccess = isOrderedAccess;
        return result;
    }

    @Override
    public Presentation withInstance() {
        return withAccessScope(AccessScopeKind.INSTANCE);
    }

    @Override
    public Presentation withTopic() {
        return withAccessScope(AccessScopeKind.TOPIC);
    }

    @Override
    public Presentation withGroup() {
        return withAccessScope(AccessScopeKind.GROUP);
    }

    @Override
    public final int getPolicyId() {
        return 33;
    }

    @Override
    public final void readFrom(ChannelBuffer source) {
        int ordinal = source.readInt();
        // Maps 0 to INSTANCE and 1 to TOPIC; every other value, negatives included, becomes GROUP.
        if (ordinal == 0) {
            accessScope = AccessScopeKind.INSTANCE;
        } else if (ordinal == 1) {
            accessScope = AccessScopeKind.TOPIC;
        } else {
            accessScope = AccessScopeKind.GROUP;
        }

        byte coherentAccess = source.readByte();
        byte orderedAccess = source.readByte();

        // The bytes are signed, so only 1 to 127 read as true; 0x80 to 0xFF are negative and read
        // as false, while writeTo only ever sends 0 or 1.
        this.coherentAccess = coherentAccess > 0 ? true : false;
        this.orderedAccess = orderedAccess > 0 ? true : false;
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        // Sends the enum ordinal, which readFrom reads back as the same scope only while INSTANCE
        // and TOPIC have ordinals 0 and 1; nothing follows the two flag bytes.
        destination.writeInt(getAccessScope().ordinal());
        int coherentAccess = (isCoherentAccess() ? 1 : 0);
        int orderedAccess = (isOrderedAccess() ? 1 : 0);
        destination.writeByte(coherentAccess);
        destination.writeByte(orderedAccess);
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Presentation.class;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
