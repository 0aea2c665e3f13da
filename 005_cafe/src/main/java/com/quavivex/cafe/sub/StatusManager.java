/*
 * Keeps an entity's status objects in a map keyed by status class, and forwards status changes to
 * up to two status conditions and to a set of pending triggers.
 */
package com.quavivex.cafe.sub;

import java.util.HashMap;

import org.omg.dds.core.Entity;
import org.omg.dds.core.status.Status;

public class StatusManager<ENTITY extends Entity<?, ?>>
{

protected java.util.Map<java.lang.Class<? extends Status>, Status> map = new HashMap<java.lang.Class<? extends Status>, Status>();
protected com.quavivex.cafe.core.StatusConditionImpl<ENTITY> primaryListener;
protected com.quavivex.cafe.core.StatusConditionImpl<ENTITY> secondaryListener;
protected java.util.Set<ConditionTrigger<ENTITY>> pendingTriggers = new java.util.HashSet<ConditionTrigger<ENTITY>>();

/**
 * Tells each non-null condition in turn, primary first; the lock keeps notifications from
 * overlapping.
 */
protected final synchronized void notifyStatus(Status status) {
if (this.primaryListener != null) {
this.primaryListener.notifyWaitSets(status);
}
if (this.secondaryListener != null) {
this.secondaryListener.notifyWaitSets(status);
}
}

/**
 * Triggers stay in the set after firing, so each call fires them all again.
 */
protected final synchronized void triggerListeners() {
if (this.pendingTriggers != null) {
for (ConditionTrigger<ENTITY> trigger : this.pendingTriggers) {
ConditionTrigger<ENTITY> obj = trigger;
if (obj != null) {
obj.trigger();
}
}
}
}

/**
 * Returns null for a class that was never set; setStatus returns the status it replaced.
 */
public final Status getStatus(java.lang.Class<? extends Status> statusClass) {
return this.map.get(statusClass);
}

public final Status setStatus(java.lang.Class<? extends Status> statusClass, Status status) {
return this.map.put(statusClass,status);
}

/**
 * This is a live view, so later setStatus calls show through it.
 */
public final java.util.Collection<Status> values() {
	return this.map.values();
}

}
