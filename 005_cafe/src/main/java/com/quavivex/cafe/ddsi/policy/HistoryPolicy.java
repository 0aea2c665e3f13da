/*
 * History QoS policy with id 64, made of a kind and a depth; the default is KEEP_LAST with depth
 * 1. The with methods copy this instance and change one field. setKind, setDepth and readFrom
 * change an instance in place. equals ignores depth when the kind is KEEP_ALL, and the wire form
 * is the kind ordinal followed by the depth, as two ints.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

public class HistoryPolicy extends QosPolicyBase implements History {

    private static final long serialVersionUID = 3374342542759378071L;
    
    private History.Kind kind;
    
    private int depth;
    
    public HistoryPolicy() {
        this.kind = History.Kind.KEEP_LAST;
        // Depth is not compared when the kind is KEEP_ALL.
        this.depth = 1;
    }
    
    /**
     * Takes kind and depth as given, with no range check on depth.
     */
    protected HistoryPolicy(final Kind kind, int depth) {
		this.kind = kind;
		this.depth = depth;
	}
    
    private HistoryPolicy(final History history) {
        this.kind = history.getKind();
        this.depth = history.getDepth();
    }
    
    @Override
    public boolean equals(final Object other) {
        // Any History implementation can be equal, not just this class. Two KEEP_ALL policies with
        // depths 1 and 10 are equal, while two KEEP_LAST policies with those depths are not.
        if (other instanceof History) {
            final History otherHistory = (History) other;

            if (otherHistory.getKind().equals(this.kind)) {
                if (kind.equals(Kind.KEEP_ALL) || otherHistory.getDepth() == this.depth) {
                    return true;
                }
                
                return false;
            }
            
            return false;
        }
        
        return false;
    }
    
    protected final void setKind(final History.Kind kind) {
    	this.kind = kind;
	}
    
    protected final void setDepth(int depth) {
		this.depth = depth;
	}

    @Override
    public final int getPolicyId() {
        return 64;
    }

    @Override
    public History.Kind getKind() {
        return this.kind;
    }

    @Override
    public int getDepth() {
        return this.depth;
    }

    @Override
    public History withKind(final History.Kind kind) {
        HistoryPolicy policy;

        policy = new HistoryPolicy(this);
        policy.kind = kind;
        return policy;
    }

    @Override
    public History withDepth(final int depth) {
        HistoryPolicy policy;

        policy = new HistoryPolicy(this);
        policy.depth = depth;
        return policy;
    }

    @Override
    public History withKeepAll() {
        // Keeps the current depth, which equals then ignores while the kind is KEEP_ALL.
        return withKind(History.Kind.KEEP_ALL);
    }

    @Override
    public History withKeepLast(final int depth) {
        HistoryPolicy policy;

        // Sets kind and depth together, unlike withDepth, which keeps whatever kind this instance
        // has.
        policy = new HistoryPolicy(this);
        policy.kind = History.Kind.KEEP_LAST;
        policy.depth = depth;

        return policy;
    }

    @Override
    public final void readFrom(final ChannelBuffer buffer) {
    	int kind;

    	kind = buffer.readInt();
    	// Only 0 maps to KEEP_LAST; any other value becomes KEEP_ALL. writeTo writes the ordinal,
    	// so the round trip relies on KEEP_LAST having ordinal 0.
    	if (kind == 0) {
    		this.kind = Kind.KEEP_LAST;
    	} else {
    		this.kind = Kind.KEEP_ALL;
    	}
    	
    	this.depth = buffer.readInt();
    }
    
    @Override
    public final void writeTo(final ChannelBuffer buffer) {
    	buffer.writeInt(this.getKind().ordinal());
    	buffer.writeInt(this.getDepth());
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return History.class;
    }
    
}
