/*
 * Implements the History QoS policy as a kind plus an int depth, defaulting to KEEP_LAST with
 * depth 1. The public with methods copy this instance and change the copy. The protected setKind
 * and setDepth change it in place for a holder that owns the instance, as DurabilityServiceImpl
 * does with its private copy. On the wire, the kind is written as an enum ordinal followed by the
 * depth as an int.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

public class HistoryImpl extends QoSPolicyImpl implements History
{

	private static final long serialVersionUID = 3374342542759378071L;

	public HistoryImpl() {
		super();
		this.kind = Kind.KEEP_LAST;
		this.depth = 1;
	}

	/**
	 * Lets a same-package holder build a history with an explicit kind and depth, without the
	 * default.
	 */
	protected HistoryImpl(Kind kind, int depth)
	{
		super();
		this.kind = kind;
		this.depth = depth;
	}

	/**
	 * Copies kind and depth from any History, so the with methods never change their source.
	 */
	protected HistoryImpl(History qos)
	{
		super();
		this.kind = qos.getKind();
		this.depth = qos.getDepth();
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return History.class;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof History)
			return ((History)o).getKind().equals(this.kind)
			&& (  (this.kind.equals(Kind.KEEP_ALL)) // Only check the depth if KEEP_LAST (else it is UNLIMITED)
					|| (((History)o).getDepth()) == this.depth
					);
		else
			return false;
	}

	@Override
	public int hashCode() {
		return this.depth;
	}

	/**
	 * Mutates in place, unlike withKind. Callers use it only on instances they own.
	 */
	protected void setKind(Kind kind) {
		this.kind = kind;
	}

	protected void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public int PID() {
		return PID.PID_HISTORY;
	}

	private Kind kind;
	private int depth;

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
		// Changes only the kind, so the old depth is kept: a KEEP_LAST depth 10 history becomes
		// KEEP_ALL with depth 10.
		return withKind(Kind.KEEP_ALL);
	}

	@Override
	public History withKeepLast(int depth) {
		HistoryImpl result = new HistoryImpl(this);
		result.kind = Kind.KEEP_LAST;
		result.depth = depth;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		int kind = EnumSerializer.read(buffer);

		// Only 0 maps to KEEP_LAST; any other value, such as 1 or 5, becomes KEEP_ALL.
		if(kind == 0)
		{
			this.kind = Kind.KEEP_LAST;
		}
		else
		{
			this.kind = Kind.KEEP_ALL;
		}
		// The depth is read for both kinds, because write always emits it after the kind.
		this.depth = buffer.readInt();
	}

	@Override
	public void write(ChannelBuffer buffer) {
		// Writes the enum ordinal, which read decodes as 0 for KEEP_LAST and nonzero for KEEP_ALL.
		EnumSerializer.write(buffer, this.getKind().ordinal());
		buffer.writeInt(this.getDepth());
	}

}
