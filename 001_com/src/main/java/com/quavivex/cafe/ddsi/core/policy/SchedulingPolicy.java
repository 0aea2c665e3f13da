/*
 * Declares a participant-level QoS policy that carries an integer priority, a PriorityKind saying
 * whether that priority is relative or absolute, and a SchedulingClass. Each setter returns a
 * SchedulingPolicy, which allows calls to be chained.
 */
package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

public interface SchedulingPolicy extends QosPolicy.ForDomainParticipant {
    
    enum PriorityKind {
        PRIORITY_RELATIVE,
        PRIORITY_ABSOLUTE;

        /**
         * Returns a separate array of the constants, so a caller can change its elements without
         * touching the array the enum hands out.
         */
        private static PriorityKind[] copyValues()
        {
            return PriorityKind.values().clone();
        }

        /**
         * Enum.valueOf matches the exact constant name: an unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        private static PriorityKind fromName(String name)
        {
            return PriorityKind.valueOf(PriorityKind.class, name);
        }
    }

    enum SchedulingClass {
        SCHEDULE_DEFAULT,
        SCHEDULE_TIMESHARING,
        SCHEDULE_REALTIME;

        private static SchedulingClass[] copyValues()
        {
            return SchedulingClass.values().clone();
        }

        private static SchedulingClass fromName(String name)
        {
            return SchedulingClass.valueOf(SchedulingClass.class, name);
        }
    }
    
    
    
    public int getPriority();
    
    public SchedulingClass getSchedulingClass();
    
    public PriorityKind getPriorityKind();

    
    public SchedulingPolicy setPriority(int priority);
    
    public SchedulingPolicy setSchedulingClass(SchedulingClass schedulingClass);
    
    public SchedulingPolicy setPriorityKind(PriorityKind priorityKind);

}
