/*
 * Represents the history policy as a kind plus a depth, defaulting to KEEP_LAST with depth 1. Each
 * with* method copies this object through the copy constructor and changes one field, so the
 * original is left as it was. read and write move the kind as an enum value followed by the depth
 * as a 4-byte int, and read mutates this instance.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

/**
 * HISTORY QoS Policy implementation Class
 *
 */
public class HistoryImpl extends QoSPolicyImpl implements History {
	private static final long serialVersionUID = 3374342542759378071L;
	private Kind kind;
	private int depth;

    public HistoryImpl(){
        this.kind = Kind.KEEP_LAST;
        this.depth = 1;
    }

	
	protected HistoryImpl(Kind kind, int depth)
	{
		this.kind = kind;
		this.depth = depth;
	}
	
	/**
	 * Copy constructor behind every with* method; it accepts any History implementation, not only
	 * this class.
	 */
	protected HistoryImpl(History qos)
	{
		this.kind = qos.getKind();
		this.depth = qos.getDepth();
	}
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof History)
		{
			// Matches any History with the same kind and depth, whatever its class.
			return (((History)o).getKind().equals(this.kind) && ((History)o).getDepth() == this.depth);
		}
		return false;
	}
	
	
	protected void setKind(Kind kind) {
		this.kind = kind;
	}

	protected void setDepth(int depth) {
		this.depth = depth;
	}


    @Override
    public int PID() {
        return 64;
    }


	@Override
	public Kind getKind() {
		return this.kind;
	}

	@Override
	public int getDepth() {
		return this.depth;
	}

	@Override
	public History withKind(Kind kind) {
		HistoryImpl result = new HistoryImpl(this);
		result.kind = kind;
		return result;
	}

	@Override
	public History withDepth(int depth) {
		HistoryImpl result = new HistoryImpl(this);
		result.depth = depth;
		return result;
	}

	@Override
	public History withKeepAll() {
		// Keeps the current depth; a KEEP_LAST depth of 5 is still 5 after switching to KEEP_ALL.
		return this.withKind(Kind.KEEP_ALL);
	}


	@Override
	public History withKeepLast(int depth) {
		HistoryImpl result = new HistoryImpl(this);
		result.kind = Kind.KEEP_LAST;
		result.depth = depth;
		return result;
	}


    @Override
    public void read(ChannelBuffer buffer){
        int kind = EnumSerializer.read(buffer);
        // Only 0 maps to KEEP_LAST; any other value, such as 7, becomes KEEP_ALL.
        if(kind == 0)
        {
            this.kind = Kind.KEEP_LAST;
        } else
        {
        	this.kind = Kind.KEEP_ALL;
        }

        // The depth follows the kind on the wire, so the two reads must stay in this order.
        this.depth = buffer.readInt();
    }

    @Override
    public void write(ChannelBuffer buffer){
        // Writes the kind's ordinal, which read turns back into a kind only while KEEP_LAST has
        // ordinal 0.
        EnumSerializer.write(buffer,this.getKind().ordinal());
        buffer.writeInt(this.getDepth());
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return History.class;
    }
}
