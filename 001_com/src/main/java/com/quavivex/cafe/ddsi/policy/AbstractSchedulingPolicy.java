/*
 * Holds a scheduling QoS setting (priority, scheduling class and priority kind) as an immutable
 * value. The two nested subclasses share all behaviour and differ only in the parameter id they
 * report. Every setter goes through copyPolicy, which rebuilds the receiver's own concrete
 * subclass through its copy constructor and then changes one field on that copy, so the receiver
 * itself is left untouched. read and write move the three fields as three consecutive ints, with
 * priority first, then class, then kind.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;

/**
 * Immutable scheduling policy: priority, scheduling class and priority kind.
 * The concrete subclasses differ only in their parameter id.
 */
public abstract class AbstractSchedulingPolicy extends BaseQosPolicy implements SchedulingPolicy {

	private static final long serialVersionUID = -7302922306957674626L;

	/* Top-level Class Attributes */
	private int priority = 0;
	/**
	 * Together with the priority of 0 and RELATIVE kind, this is the value a no-argument subclass
	 * starts with, and also the value read falls back to for unknown class codes.
	 */
	private  SchedulingClass  schedulingClassKind = SchedulingClass.SCHEDULE_DEFAULT;
	private PriorityKind schedulingPriorityKind = PriorityKind.PRIORITY_RELATIVE;

	/* ****************************  Constructors ****************************  */
	protected AbstractSchedulingPolicy(){
	}

	/**
	 * Copies through the interface getters, so any SchedulingPolicy can be the source; copyPolicy
	 * relies on this to clone the receiver before one field is replaced.
	 */
	protected AbstractSchedulingPolicy(SchedulingPolicy other){
		this.priority = other.getPriority();
		this.schedulingClassKind = other.getSchedulingClass();
		this.schedulingPriorityKind = other.getPriorityKind();
	}

	/* ******* JAVA DDS - Getters ******* */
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

	/* ******* JAVA DDS - Setters (each returns a modified copy) ******* */
	@Override
	public final SchedulingPolicy setPriority(int priority) { AbstractSchedulingPolicy dup = copyPolicy(); dup.priority = priority; return dup; }
	/**
	 * Same copy-then-change pattern as setPriority: the returned object is a new instance of the
	 * receiver's subclass, and the receiver keeps its old class.
	 */
	@Override
	public final SchedulingPolicy setSchedulingClass(SchedulingClass schedulingClassKind) {  AbstractSchedulingPolicy dup = copyPolicy();  dup.schedulingClassKind = schedulingClassKind;  return dup;  }

	@Override
	public final SchedulingPolicy setPriorityKind(PriorityKind sck) {  AbstractSchedulingPolicy dup = copyPolicy();  dup.schedulingPriorityKind = sck;  return dup;  }


	/* *******************************************************************************************
	 ********************************  JAVA DDS - Serializer Bindings        *******************************
	 *******************************************************************************************/

	/**
	 * Decodes priority, scheduling class and priority kind; unknown values fall back to the defaults.
	 */
	@Override
	public void read(ChannelBuffer buffer){
		priority = buffer.readInt();
		// The wire int is mapped by value rather than by ordinal: 1 gives TIMESHARING, 2 gives
		// REALTIME, and anything else, for example 0 or 7, gives DEFAULT, so an unexpected code
		// never throws.
		switch (buffer.readInt()) {
			case 1 :     schedulingClassKind = SchedulingPolicy.SchedulingClass.SCHEDULE_TIMESHARING; break;
			case 2 :      schedulingClassKind = SchedulingPolicy.SchedulingClass.SCHEDULE_REALTIME; break;
			default:                                                         schedulingClassKind = SchedulingPolicy.SchedulingClass.SCHEDULE_DEFAULT;
		}

		// Only 1 selects ABSOLUTE; every other value, including negatives, yields RELATIVE.
		switch (buffer.readInt()) {
			case 1 :             schedulingPriorityKind = SchedulingPolicy.PriorityKind.PRIORITY_ABSOLUTE; break;
			default:                                                         schedulingPriorityKind = SchedulingPolicy.PriorityKind.PRIORITY_RELATIVE;
		}
	}


	@Override
	public void write(ChannelBuffer buffer) {
		buffer.writeInt(priority);
		// The enums go out as their ordinals, so the declaration order of the constants in
		// SchedulingClass and PriorityKind fixes the wire values that read maps back.
		buffer.writeInt(schedulingClassKind.ordinal());
		buffer.writeInt(schedulingPriorityKind.ordinal());
	}

	/* ******************************************************************************************* */

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return SchedulingPolicy.class;
	}

	/**
	 * The copy's type is chosen by testing the receiver against the two nested subclasses, so a
	 * copy reports the same parameter id as its source; the cast picks the copy constructor that
	 * takes the interface.
	 */
	private AbstractSchedulingPolicy copyPolicy(){
		AbstractSchedulingPolicy dup = null;
		if( this instanceof SchedulingClassPolicy){
			dup = new SchedulingClassPolicy((SchedulingPolicy)this);
		} else if ( this instanceof SchedulingPriorityPolicy){
			dup = new SchedulingPriorityPolicy((SchedulingPolicy)this);
		}
		return dup;
	}

    public static class SchedulingClassPolicy extends AbstractSchedulingPolicy {

	    private static final long serialVersionUID = 3991116288592499549L;

		public SchedulingClassPolicy(){}

		protected SchedulingClassPolicy(SchedulingPolicy other) {
		    super(other);
        }

        @Override
        public final int getParameterId() {
            // The class variant is written under parameter id 32782, and the priority variant
            // below under 32781.
            return 32782;
        }
	}

    public static class SchedulingPriorityPolicy extends AbstractSchedulingPolicy {

	    private static final long serialVersionUID = -737989139172727741L;

		public SchedulingPriorityPolicy(){}

		protected SchedulingPriorityPolicy(SchedulingPolicy other) {
		    super(other);
        }

        @Override
        public final int getParameterId() {
            return 32781;
        }
	}
}
