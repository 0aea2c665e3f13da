/*
 * Declares a domain-participant QoS policy made of a priority, a scheduling class and a priority
 * kind. The kind says whether the priority is relative or absolute. Each value is read through a
 * getter and changed through a with-method.
 */
package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

public interface SchedulingPolicy 
    extends
        QosPolicy.ForDomainParticipant
{
    int getPriority();
    SchedulingClass getSchedulingClass();
    PriorityKind getPriorityKind();
    
    SchedulingPolicy withPriority(int priority);
    SchedulingPolicy withSchedulingClass(SchedulingClass schClass);
    SchedulingPolicy withPriorityKind(PriorityKind kind);
    
    public enum SchedulingClass {
        SCHEDULE_DEFAULT,
        SCHEDULE_TIMESHARING,
        SCHEDULE_REALTIME;

        /**
         * This helper is private, so only code inside the enum can call it. It returns a copy of
         * the values array, so callers cannot alter the shared array.
         */
        private static SchedulingClass[] cloneValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for a null one.
         */
        private static SchedulingClass fromName(String name) {
            return Enum.valueOf(SchedulingClass.class, name);
        }
    }
    
    public enum PriorityKind {
        PRIORITY_RELATIVE,
        PRIORITY_ABSOLUTE;

        private static PriorityKind[] cloneValues() {
            return values().clone();
        }

        /**
         * As with SchedulingClass, an unknown name throws IllegalArgumentException and null throws
         * NullPointerException.
         */
        private static PriorityKind fromName(String name) {
            return Enum.valueOf(PriorityKind.class, name);
        }
    }
}
