/*
 * Holds an entity's statuses in a map keyed by status class and wakes the conditions tied to that
 * entity. trigger signals the user and listener status conditions, whichever are set, and
 * trigger_rd_cond signals each registered read condition; both methods lock this object.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.StatusConditionImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.core.status.Status;

public class EventsManager<ENTITY extends Entity<?, ?>> {
    /* Internal storage for the status */
    protected Map<Class<? extends Status>, Status> map = new HashMap<Class<? extends Status>, Status>();

    /**
     * Users StatusCondition for this entity
     */
    protected StatusConditionImpl<ENTITY> userStatusCondition;
    /**
     * Used for generating the status changed events.
     */
    protected StatusConditionImpl<ENTITY> listenerStatusCondition;
    /**
     * All the read conditions associated with this entity.
     */
    protected Set<ReadConditionImpl<ENTITY>> userReadConditions = new HashSet<ReadConditionImpl<ENTITY>>();

    /**
     * Either status condition may be null, and only the non-null ones are signalled, user
     * condition first.
     */
    protected synchronized void trigger() {
        if (this.userStatusCondition != null) {
            this.userStatusCondition.trigger();
        }
        if (this.listenerStatusCondition != null) {
            this.listenerStatusCondition.trigger();
        }

    }

    /**
     * Kept apart from trigger: this reaches only read conditions, and trigger only status
     * conditions. Null entries in the set are skipped.
     */
    protected synchronized void trigger_rd_cond() {
        if (this.userReadConditions != null) {
            for (ReadConditionImpl<ENTITY> userRdCond : this.userReadConditions) {
                if (userRdCond!=null) {
                    userRdCond.trigger();
                }
            }
        }
    }

    /*
     * Accessors and Mutators
     */
    public Status get(Class<? extends Status> statusType) {
        // Returns null for a status class that was never put.
        return map.get(statusType);
    }

    /**
     * Returns the status previously stored under that class, or null if there was none.
     */
    public Status put(
            Class<? extends Status> statusType, Status status) {
        return map.put(statusType, status);
    }

    /**
     * Live view of the map's values rather than a copy, so later puts show up in it.
     */
    public Collection<Status> values() {
        return map.values();
    }

}
