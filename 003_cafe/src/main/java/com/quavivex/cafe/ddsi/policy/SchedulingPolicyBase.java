/*
 * Holds the state and wire encoding shared by scheduling policies: a priority, a scheduling class
 * and a priority kind. The two nested subclasses differ only in the policy id they report. The
 * with* methods go through copy(), which chooses the constructor matching the runtime subclass, so
 * the returned copy keeps the same id. readFrom decodes three ints, and writeTo writes the
 * priority followed by each enum's ordinal.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;

/**
 * Scheduling QoS policy: a priority, a scheduling class and a priority kind.
 * 
 */
public abstract class SchedulingPolicyBase extends AbstractPolicy implements
		SchedulingPolicy {

	private static final long serialVersionUID = -7302922306957674626L;

	/**
	 * Scheduling policy sent under policy id 32782.
	 */
	public static class SchedulingQosPolicy extends SchedulingPolicyBase {

		private static final long serialVersionUID = 3991116288592499549L;

		public SchedulingQosPolicy() {
		}

		/**
		 * copy() uses this constructor so that with* on a SchedulingQosPolicy returns another
		 * SchedulingQosPolicy.
		 */
		protected SchedulingQosPolicy(SchedulingPolicy policy) {
			super(policy);
		}
		
		@Override
		public final int getPolicyId() {
			return 32782;
		}
	}

	/**
	 * Scheduling policy sent under policy id 32781.
	 */
	public static class TransportPriorityPolicy extends SchedulingPolicyBase {
		private static final long serialVersionUID = -737989139172727741L;

		public TransportPriorityPolicy() {
		}

		protected TransportPriorityPolicy(SchedulingPolicy policy) {
			super(policy);
		}

		@Override
		public final int getPolicyId() {
			return 32781;
		}
	}

	/**
	 * The defaults are priority 0, SCHEDULE_DEFAULT and PRIORITY_RELATIVE, and a no-argument
	 * instance encodes them as-is.
	 */
	private int priority = 0;
	private SchedulingClass schedulingClassKind = SchedulingClass.SCHEDULE_DEFAULT;
	private PriorityKind schedulingPriorityKind = PriorityKind.PRIORITY_RELATIVE;

	protected SchedulingPolicyBase() {
	}

	/**
	 * Takes all three fields from any SchedulingPolicy. The subclasses' copy constructors reach
	 * this through super(policy).
	 */
	protected SchedulingPolicyBase(SchedulingPolicy policy) {
		this.priority = policy.getPriority();
		this.schedulingClassKind = policy.getSchedulingClass();
		this.schedulingPriorityKind = policy.getPriorityKind();
	}

	@Override
	public final int getPriority() {
		return this.priority;
	}

	@Override
	public final SchedulingClass getSchedulingClass() {
		return this.schedulingClassKind;
	}

	@Override
	public final PriorityKind getPriorityKind() {
		return this.schedulingPriorityKind;
	}

	@Override
	public final SchedulingPolicy withPriority(int priority) {
		// Because copy() keeps the runtime subclass, a TransportPriorityPolicy given priority 5
		// still reports id 32781.
		SchedulingPolicyBase policy = copy();
		policy.priority = priority;
		return policy;
	}

	@Override
	public final SchedulingPolicy withSchedulingClass(
			SchedulingClass schedulingClass) {
		SchedulingPolicyBase policy = copy();
		policy.schedulingClassKind = schedulingClass;
		return policy;
	}

	@Override
	public final SchedulingPolicy withPriorityKind(PriorityKind priorityKind) {
		SchedulingPolicyBase policy = copy();
		policy.schedulingPriorityKind = priorityKind;
		return policy;
	}

	@Override
	public final void readFrom(ChannelBuffer buffer) {
		this.priority = buffer.readInt();

		// The second int selects the class: 1 gives TIMESHARING, 2 gives REALTIME, and any other
		// value, including 0 or an unknown code, falls back to DEFAULT, so unexpected input never
		// throws.
		switch (buffer.readInt()) {
		case 1:
			this.schedulingClassKind = SchedulingClass.SCHEDULE_TIMESHARING;
			break;
		case 2:
			this.schedulingClassKind = SchedulingClass.SCHEDULE_REALTIME;
			break;
		default:
			this.schedulingClassKind = SchedulingClass.SCHEDULE_DEFAULT;
			break;
		}

		// Only 1 maps to PRIORITY_ABSOLUTE; 0 and every other value decode as PRIORITY_RELATIVE.
		switch (buffer.readInt()) {
		case 1:
			this.schedulingPriorityKind = PriorityKind.PRIORITY_ABSOLUTE;
			break;
		default:
			this.schedulingPriorityKind = PriorityKind.PRIORITY_RELATIVE;
			break;
		}
	}

	@Override
	public final void writeTo(ChannelBuffer buffer) {
		buffer.writeInt(this.priority);
		// ordinal() follows the enums' declaration order, so reordering their constants changes
		// the integers that go on the wire.
		buffer.writeInt(this.schedulingClassKind.ordinal());
		buffer.writeInt(this.schedulingPriorityKind.ordinal());
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return SchedulingPolicy.class;
	}

	/**
	 * Checks the runtime type against the two nested subclasses and calls the matching copy
	 * constructor, so the copy reports the same policy id as this instance.
	 */
	private SchedulingPolicyBase copy() {
		SchedulingPolicyBase policy = null;
		if (this instanceof SchedulingQosPolicy) {
			policy = new SchedulingQosPolicy(this);
		} else if (this instanceof TransportPriorityPolicy) {
			policy = new TransportPriorityPolicy(this);
		}

		return policy;
	}
}
