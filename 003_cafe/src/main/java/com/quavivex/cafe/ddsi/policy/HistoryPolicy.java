/*
 * Models the History QoS policy as a kind plus a depth, sent on the wire as two four-byte ints.
 * Each with method copies this object through the private constructor and then changes the copy
 * with the protected setters, so the original keeps its values.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

public class HistoryPolicy extends AbstractPolicy implements History {
    private static final long serialVersionUID = 3374342542759378071L;
    private Kind kind = Kind.KEEP_LAST;
    private int depth = 1;

    public HistoryPolicy() {

    }

    protected HistoryPolicy(Kind kind, int depth) {
        this.kind = kind;
        this.depth = depth;
    }

    private HistoryPolicy(History history) {
        this.kind = history.getKind();
        this.depth = history.getDepth();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof History) {
            if (((History) obj).getKind().equals(kind)
                    && (kind.equals(Kind.KEEP_ALL) || ((History) obj).getDepth() == depth)) {
                return true;
            }
            return false;
        }
        return false;
    }

    protected final void setKind(Kind newKind) {
        this.kind = newKind;
    }

    protected final void setDepth(int newDepth) {
        this.depth = newDepth;
    }

    @Override
    public final int getPolicyId() {
        return 64;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public History withKind(Kind kind) {
        HistoryPolicy copy = new HistoryPolicy(this);
        copy.setKind(kind);
        return copy;
    }

    @Override
    public History withDepth(int depth) {
        HistoryPolicy copy = new HistoryPolicy(this);
        copy.setDepth(depth);
        return copy;
    }

    @Override
    public History withKeepAll() {
        return withKind(Kind.KEEP_ALL);
    }

    @Override
    public History withKeepLast(int depth) {
        HistoryPolicy copy = new HistoryPolicy(this);
        copy.setKind(Kind.KEEP_LAST);
        copy.setDepth(depth);
        return copy;
    }

    @Override
    public final void readFrom(ChannelBuffer source) {
        // Any nonzero first int reads as KEEP_ALL, while writeTo sends the enum ordinal, so the
        // two agree only while KEEP_LAST has ordinal 0.
        if (source.readInt() == 0) {
            kind = Kind.KEEP_LAST;
        } else {
            kind = Kind.KEEP_ALL;
        }
        depth = source.readInt();
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        destination.writeInt(getKind().ordinal());
        destination.writeInt(getDepth());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return History.class;
    }

}
