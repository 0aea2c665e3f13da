/*
 * Declares a domain-participant QoS policy made of an int priority, a scheduling class kind and a
 * priority kind. Each value is read by a getter and set through a with-method that returns a
 * Scheduling, so settings can be chained.
 */
package com.quavivex.cafe.ddsi.core.policy;

import org.omg.dds.core.policy.QosPolicy;

public interface Scheduling extends
        QosPolicy.ForDomainParticipant
{
    int getPriority();
    SchedulingClassKind getSchedulingClassKind();
    SchedulingPriorityKind getSchedulingPriorityKind();
    
    Scheduling withPriority(int priority);
    Scheduling withSchedulingClassKind(SchedulingClassKind schedulingClassKind);
    Scheduling withSchedulingPriorityKind(SchedulingPriorityKind schedulingPriorityKind);
    
    public static enum SchedulingClassKind {
        SCHEDULE_DEFAULT,
        SCHEDULE_TIMESHARING,
        SCHEDULE_REALTIME
    }
    
    public static enum SchedulingPriorityKind {
        PRIORITY_RELATIVE,
        PRIORITY_ABSOLUTE
    }
}
