package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.StatusConditionImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.core.status.Status;

/**
 * Status container for the entities implementing the StatusCondition
 * interface. Contains a hashmap storing the status instances (DataAvailable,
 * SampleRejected, etc.) and functions to update them. The template parameter
 * <ENTITY> defines the Entity implementing this StatusManager (the target of
 * the StatusCondition).
 */
public class StatusManager<ENTITY extends Entity<?, ?>> {
    /**
     * Status storage.
     */
    protected Map<Class<? extends Status>, Status> map = new HashMap<Class<? extends Status>, Status>();

    /**
     * The StatusCondition (internal condition) object.
     */
    protected StatusConditionImpl<ENTITY> listener;

    /**
     * The Secondary StatusCondition (internal condition) object.
     */
    protected StatusConditionImpl<ENTITY> secondaryListener;

    /**
     * ReadConditions to be triggered by {@link #triggerPending()}.
     */
    protected Set<ReadConditionImpl<ENTITY>> pendingTriggers = new HashSet<ReadConditionImpl<ENTITY>>();

    /**
     * Gives the main and secondary listeners the possibility to take a peek at
     * the last changed status.
     * 
     * @param s
     *            The latest changed status.
     */
    protected final synchronized void notifyListeners(final Status s) {
        // Either listener may be null; the main one is notified before the secondary one.
        if (listener != null) {
            listener.notifyListeners(s);
        }
        if (secondaryListener != null) {
            secondaryListener.notifyListeners(s);
        }
    }

    /**
     * Triggers the internal pending ReadConditions.
     */
    protected final synchronized void triggerPending() {
        // Fires every pending ReadCondition on each call and skips null entries; this method does
        // not clear the set.
        if (this.pendingTriggers != null) {
            final Iterator<ReadConditionImpl<ENTITY>> iterator = pendingTriggers.iterator();
            while (iterator.hasNext()) {
                final ReadConditionImpl<ENTITY> triggerCandidate = iterator.next();
                if (triggerCandidate != null) {
                    triggerCandidate.trigger();
                }
            }
        }
    }

    /**
     * Returns the Status instance referred by the requested status class.
     * 
     * @param statusClass
     *            The status class of the Status object requested by the user.
     * @return The requested status class instance.
     */
    public final Status getStatus(final Class<? extends Status> statusClass) {
        // Looks up the exact class only, with no subtype matching; returns null if nothing was
        // stored for it.
        return map.get(statusClass);
    }

    /**
     * Stores the provided Status (class) into a Map (indexed by its class).
     * 
     * @param statusClass
     *            The status class of the Status object.
     * @param status
     *            The Status instance to be stored.
     */
    public final Status putStatus(final Class<? extends Status> statusClass, final Status status) {
        // Replaces any status stored for that class and returns the previous one, or null.
        return map.put(statusClass, status);
    }

    /**
     * Returns all the statuses stored in this StatusManager.
     * 
     * @return A collection view of all the Statuses stored in this
     *         StatusManager.
     */
    public final Collection<Status> values() {
        // Live view of the backing map; it is not guarded by this object's lock.
        return map.values();
    }
}
