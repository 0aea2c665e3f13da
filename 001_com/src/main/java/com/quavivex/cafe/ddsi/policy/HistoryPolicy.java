/*
 * History QoS policy with a kind and a depth, defaulting to KEEP_LAST with depth 1. Each with
 * method copies this policy through the private copy constructor and changes one field, leaving
 * the receiver unchanged. The protected constructor and setters let subclasses change it in place.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

public class HistoryPolicy extends BaseQosPolicy implements History {

	private static final long serialVersionUID = 3374342542759378071L;
	
	private Kind kind = Kind.KEEP_LAST;
	private int depth = 1;

	public HistoryPolicy() {
	}

	protected HistoryPolicy(Kind kind, int depth) {
		this.kind = kind;
		this.depth = depth;
	}
	
	private HistoryPolicy(History other) {
		this.kind = other.getKind();
		this.depth = other.getDepth();
	}

	/**
	 * Depth counts only for KEEP_LAST: KEEP_ALL with depth 1 equals KEEP_ALL with depth 5, while
	 * KEEP_LAST with depth 1 and with depth 5 differ. Any object implementing History can compare
	 * equal.
	 */
	public boolean equals(Object other) {
		if (other instanceof History) {
			if (((History) other).getKind().equals(this.kind)) {
				if (this.kind.equals(Kind.KEEP_ALL)
						|| ((History) other).getDepth() == this.depth) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		return depth;
	}

	protected final void setKind(Kind kind) {
		this.kind = kind;
	}

	protected final void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public final int getParameterId() {
		return 0x0040;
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
		HistoryPolicy newH = new HistoryPolicy(this);
		newH.kind = kind;
		return newH;
	}

	@Override
	public History withDepth(int depth) {
		HistoryPolicy newH = new HistoryPolicy(this);
		newH.depth = depth;
		return newH;
	}

	@Override
	public History withKeepAll() {
		// Keeps the current depth; only the kind changes.
		return this.withKind(Kind.KEEP_ALL);
	}

	@Override
	public History withKeepLast(int depth) {
		HistoryPolicy newH = new HistoryPolicy(this);
		newH.kind = Kind.KEEP_LAST;
		newH.depth = depth;
		return newH;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		int kindValue = buffer.readInt();
		
		// 0 maps to KEEP_LAST and any other value to KEEP_ALL. Write sends the ordinal, so the two
		// agree only while KEEP_LAST is the first constant of Kind.
		if (kindValue == 0) 
			this.kind = Kind.KEEP_LAST;
		else
			this.kind = Kind.KEEP_ALL;
		
		this.depth = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		buffer.writeInt(this.getKind().ordinal());
		buffer.writeInt(this.getDepth());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return History.class;
	}
	
	@Override
	public String toString() {
		return "\tHistory: " + "Kind = "
				+ this.kind.toString() + ", " + "Depth = "
				+ this.depth;
	}

}
