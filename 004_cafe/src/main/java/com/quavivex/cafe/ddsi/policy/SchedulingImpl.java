/*
 * Holds a scheduling policy made of a priority, a scheduling class kind and a priority kind,
 * encoded as a 4-byte priority followed by two enums. The abstract base holds all the state and
 * logic, while the two nested subclasses only choose the parameter id, so one policy shape travels
 * under two ids. Each with* method goes through copy(), which rebuilds the same nested subclass so
 * the result keeps the receiver's parameter id.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.Scheduling;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public abstract class SchedulingImpl extends QoSPolicyImpl implements Scheduling {
	private static final long serialVersionUID = -7302922306957674626L;

	private int priority;
	private SchedulingClassKind schedulingClassKind;
	private SchedulingPriorityKind schedulingPriorityKind;

	protected SchedulingImpl() {
		priority = 0;
		schedulingClassKind = SchedulingClassKind.SCHEDULE_DEFAULT;
		schedulingPriorityKind = SchedulingPriorityKind.PRIORITY_RELATIVE;
	}

	protected SchedulingImpl(Scheduling policy) {
		priority = policy.getPriority();
		schedulingClassKind = policy.getSchedulingClassKind();
		schedulingPriorityKind = policy.getSchedulingPriorityKind();
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public SchedulingClassKind getSchedulingClassKind() {
		return schedulingClassKind;
	}

	@Override
	public SchedulingPriorityKind getSchedulingPriorityKind() {
		return schedulingPriorityKind;
	}

	@Override
	public Scheduling withPriority(int priority) {
		SchedulingImpl result = copy();
		result.priority = priority;
		return result;
	}

	@Override
	public Scheduling withSchedulingClassKind(
			SchedulingClassKind kind) {
		SchedulingImpl result = copy();
		result.schedulingClassKind = kind;
		return result;
	}

	@Override
	public Scheduling withSchedulingPriorityKind(
			SchedulingPriorityKind kind) {
		SchedulingImpl result = copy();
		result.schedulingPriorityKind = kind;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// The priority is a raw 4-byte int in the buffer's byte order, and no range is enforced.
		priority = buffer.readInt();
		
		// Class kind codes: 1 is timesharing, 2 is realtime, and anything else, including 0 or
		// unknown values, falls back to default.
		int classKind = EnumSerializer.read(buffer);
	
		switch (classKind) {
			case 1:
				schedulingClassKind = SchedulingClassKind.SCHEDULE_TIMESHARING; 
				break;
			case 2:
				schedulingClassKind = SchedulingClassKind.SCHEDULE_REALTIME; 
				break;
			default:
				schedulingClassKind = SchedulingClassKind.SCHEDULE_DEFAULT; 
				break;			
		}
		
		// Only code 1 selects absolute priority; any other code means relative.
		int priorityKind = EnumSerializer.read(buffer);
		switch (priorityKind) {
			case 1:
				schedulingPriorityKind = SchedulingPriorityKind.PRIORITY_ABSOLUTE;
				break;
			default:
				schedulingPriorityKind = SchedulingPriorityKind.PRIORITY_RELATIVE;
				break;
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		buffer.writeInt(getPriority());
		// Writes enum ordinals, which read() maps back by the numeric codes listed there;
		// reordering the enum constants would change what goes on the wire.
		EnumSerializer.write(buffer,getSchedulingClassKind().ordinal());
		EnumSerializer.write(buffer,getSchedulingPriorityKind().ordinal());
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Scheduling.class;
	}

	// Copies this policy as an instance of its concrete subclass.
	private SchedulingImpl copy () {
		// Stays null for any subclass other than ListenerScheduling and WatchdogScheduling.
		SchedulingImpl result = null;
		if (this instanceof ListenerScheduling)
			result = new ListenerScheduling(this);
		else if (this instanceof WatchdogScheduling)
			result = new WatchdogScheduling(this);
		return result;
	}

	/**
	 * Carries the same policy content as the listener variant, sent under the watchdog parameter
	 * id.
	 */
	public static class WatchdogScheduling extends SchedulingImpl {
		private static final long serialVersionUID = -737989139172727741L;

		public WatchdogScheduling() {
			super();
		}

		protected WatchdogScheduling(Scheduling policy) {
			super(policy);
		}

		@Override
		public int PID() {
			return PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING;
		}
	}

	/**
	 * Differs from WatchdogScheduling only in its parameter id.
	 */
	public static class ListenerScheduling extends SchedulingImpl {
		private static final long serialVersionUID = 3991116288592499549L;

		public ListenerScheduling() {
			super();
		}

		protected ListenerScheduling(Scheduling policy) {
			super(policy);
		}

		@Override
		public int PID() {
			return PID.PID_QUAVIVEX_LISTENER_SCHEDULING;
		}
	}
}
