/*
 * Blocks calling threads until an attached condition is true, in untimed, interruptible and timed
 * forms, and hands back the conditions that ended each wait. Attached conditions sit in a
 * copy-on-write list that every poll walks. A per-thread list, keyed by thread id and guarded by
 * this object's monitor, collects the conditions passed to trigger() while that thread waits. Each
 * wait first registers its list and polls trigger values, then enters the monitor to return at
 * once or sleep until trigger()'s notifyAll fills the list; the thread's list is removed as the
 * wait returns.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Condition;
import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.status.Status;

public class WaitSetImpl extends WaitSet {

    /**
     * Copy-on-write, so a poll iterates a snapshot while other threads attach or detach, with no
     * ConcurrentModificationException; add() keeps duplicates, so a condition attached twice is
     * listed twice.
     */
    private Collection<Condition>   conditions = new CopyOnWriteArrayList<Condition>();
    // thread-specific conditions, to use for waitForCondition
    private TLongObjectMap<Collection<Condition>>   triggeredConditions = new TLongObjectHashMap<Collection<Condition>>();

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    /**
     * Runs without holding this wait set's monitor; the result may be empty and lists a condition
     * once per attachment.
     */
    private Collection<Condition> getTriggeredConditions() {
		Collection<Condition> result = new ArrayList<Condition>(conditions.size());
        for (Condition cond: conditions ) {
            if (cond.getTriggerValue())
            	result.add(cond);
        }
        return result;
    }

    /**
     * Each waiting thread gets its own list, keyed by thread id, which trigger() fills; removing it
     * on return keeps later triggers from adding to it. The list is registered first and the
     * trigger values are polled afterwards outside this wait set's monitor: a condition's trigger
     * value may need a lock (a reader's cache lock) whose holder calls trigger(), which needs the
     * monitor. A trigger that comes between the poll and the wait lands in the list.
     */
    private Collection<Condition> registerAndPoll() {
        synchronized (this) {
            // put() replaces any list left under the same thread id, so each wait starts from an
            // empty list.
            triggeredConditions.put(Thread.currentThread().getId(), new ArrayList<Condition>());
        }
        return getTriggeredConditions();
    }

    /**
     * Conditions that were already true: returned at once, and the thread's list is dropped.
     */
    private Collection<Condition> unregister(Collection<Condition> result) {
        // Called only from the synchronized wait methods, so the removal happens under the same
        // monitor that trigger() takes.
        triggeredConditions.remove(Thread.currentThread().getId());
        return result;
    }

    /**
     * Unlike waitForConditions, an interrupt thrown out of wait() removes the thread's list and is
     * rethrown as InterruptedException.
     */
    public Collection<Condition> interruptibleWaitForConditions() throws InterruptedException {
        return interruptibleWait(registerAndPoll());
    }

    private synchronized Collection<Condition> interruptibleWait(Collection<Condition> result) throws InterruptedException {
        if (!result.isEmpty())
            return unregister(result);
        // The loop guards against wakeups from notifyAll calls that added nothing for this thread;
        // Thread.interrupted() clears the flag, so an interrupt seen here ends the loop without an
        // exception and the list returned may be empty.
        while (triggeredConditions.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()) {
            try {
                wait();
            } catch (InterruptedException e) {
                triggeredConditions.remove(Thread.currentThread().getId());
                throw e;
            }
        }
        return triggeredConditions.remove(Thread.currentThread().getId());
    }

	private Collection<Condition> waitTriggered() {
		return waitTriggered(registerAndPoll());
	}

	private synchronized Collection<Condition> waitTriggered(Collection<Condition> result) {
        if (!result.isEmpty())
            return unregister(result);
        while (triggeredConditions.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()) {
            try {
				wait();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait ends.
				Thread.currentThread().interrupt();
				break;
			}
        }
        // The list holds conditions in trigger order and holds a condition more than once if it
        // was triggered repeatedly.
        return triggeredConditions.remove(Thread.currentThread().getId());
    }
	
	private Collection<Condition> waitTriggered(Duration timeout) throws TimeoutException {
    	// An infinite duration has no deadline, so it goes to the untimed wait and never throws
    	// TimeoutException.
    	if (timeout.isInfinite())
    		return waitTriggered();
    	long now = System.currentTimeMillis();
    	// Example: a 200 ms timeout read at now = 1000 gives deadline = 1200.
    	long deadline = now + timeout.getDuration(TimeUnit.MILLISECONDS);
        return waitTriggered(registerAndPoll(), now, deadline);
	}

	private synchronized Collection<Condition> waitTriggered(Collection<Condition> result, long now, long deadline) throws TimeoutException {
        if (!result.isEmpty())
            return unregister(result);
        while (triggeredConditions.get(Thread.currentThread().getId()).isEmpty() && now < deadline && !Thread.interrupted()) {
            try {
				// Sleeps only for what remains: with deadline 1200, a wakeup at 1050 with nothing
				// triggered waits again for 150 ms, and the loop ends once now reaches 1200.
				wait(deadline - now);
			} catch (InterruptedException e) {
			}
            now = System.currentTimeMillis();
        }
        result = triggeredConditions.remove(Thread.currentThread().getId());
        // An empty list after the loop, whether the deadline passed or an interrupt ended it, is
        // reported as a timeout.
        if (result.isEmpty())
        	throw new TimeoutException();
    	return result;
	}

	@Override
	public void waitForConditions() {
		waitTriggered();
	}

	/**
	 * Fills activeConditions (cleared first) with the conditions that ended the wait.
	 */
	@Override
	public void waitForConditions(Collection<Condition> activeConditions) {
		Collection<Condition> result = waitTriggered();
		activeConditions.clear();
		activeConditions.addAll(result);
	}

	@Override
	public void waitForConditions(Duration timeout) throws TimeoutException {
		waitTriggered(timeout);
	}

	@Override
	public void waitForConditions(Collection<Condition> activeConditions, Duration timeout) throws TimeoutException {
		Collection<Condition> result = waitTriggered(timeout);
		activeConditions.clear();
		activeConditions.addAll(result);
	}

	@Override
	public void waitForConditions(long timeout, TimeUnit unit) throws TimeoutException {
		// Converts to a Duration through this wait set's service environment and delegates to the
		// Duration overload.
		waitForConditions(Duration.newDuration(timeout, unit, getEnvironment()));		
	}

	@Override
	public void waitForConditions(Collection<Condition> activeConditions, long timeout, TimeUnit unit) throws TimeoutException {
		waitForConditions(activeConditions, Duration.newDuration(timeout, unit, getEnvironment()));
	}

    @Override
    public void attachCondition(Condition cond) {
        // Only AttachableCondition instances are accepted; the condition is added to the list
        // before attachWaitSet is called on it.
        if (cond instanceof AttachableCondition) {
            if (! ((AttachableCondition) cond).closed()) {
                this.conditions.add(cond);
                ((AttachableCondition) cond).attachWaitSet(this);
            } else {
                throw new PreconditionNotMetExceptionImpl("Cannot attach a closed condition");
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
    }

    @Override
    public void detachCondition(Condition cond) {
        if (cond instanceof AttachableCondition) {
            if (! ((AttachableCondition) cond).closed()) {
                // remove() drops only the first occurrence of a condition attached more than once.
                this.conditions.remove(cond);
                ((AttachableCondition) cond).detachWaitSet(this);
            } else {
                throw new PreconditionNotMetExceptionImpl("Cannot detach closed condition");
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
    }

    @Override
    public Collection<Condition> getConditions() {
        // Returns the live list itself, not a copy, so callers see later attaches and detaches.
        return this.conditions;
    }


	/**
	 * Adds cond to the list of every thread currently waiting, whatever conditions that thread
	 * polled, then wakes all of them; each waiter checks only its own list.
	 */
	public synchronized void trigger(Condition cond, Status status) {
		for (Collection<Condition> conditions: triggeredConditions.valueCollection())
			conditions.add(cond);
		this.notifyAll();
	}
    


}
