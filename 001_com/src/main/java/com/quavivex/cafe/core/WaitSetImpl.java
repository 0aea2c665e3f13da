/*
 * Lets threads block until one of the attached conditions fires. A waiter first polls each
 * condition's trigger value and returns at once if any is true. Otherwise it registers an empty
 * list under its thread id and waits on this object's monitor. Conditions call
 * onConditionTriggered, which appends the condition to every registered list and wakes all
 * waiters; each waiter then removes and returns its own list. Subclasses reuse
 * awaitTriggeredConditions and onConditionTriggered under the same monitor.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Condition;
import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;
import org.omg.dds.core.status.Status;

public class WaitSetImpl extends WaitSet {

    /**
     * Plain list: attaching the same condition twice stores it twice, and a detach removes one
     * entry.
     */
    private Collection<Condition> attachedConditions;
    // conditions triggered while a thread waits, keyed by the waiting thread's id
    private TLongObjectMap<Collection<Condition>> triggeredByThread;

    public WaitSetImpl() {
        this.attachedConditions = new ArrayList<Condition>();
        this.triggeredByThread = new TLongObjectHashMap<Collection<Condition>>();
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    /**
     * Polls getTriggerValue of each attached condition; the result may be empty.
     */
    private Collection<Condition> getTriggeredConditions() {
        Collection<Condition> list = new ArrayList<Condition>(this.attachedConditions.size());
        for (Condition c : attachedConditions) {
            if (c.getTriggerValue()) {
                list.add(c);
            }
        }
        return list;
    }

    public final synchronized Collection<Condition> awaitTriggeredConditions() throws InterruptedException {
        Collection<Condition> list = this.getTriggeredConditions();
        if (!list.isEmpty()) {
            return list;
        }
        // Keyed by thread id; a second registration by the same thread replaces its list.
        this.triggeredByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());
        while (this.triggeredByThread.get(Thread.currentThread().getId()).isEmpty()
                && !Thread.interrupted()) {
            // wait() releases the monitor so onConditionTriggered can run; the loop re-checks the
            // list after spurious wake-ups.
            this.wait();
        }
        // Removing the entry stops further triggers from being recorded for this thread; an
        // interrupt seen before any trigger returns an empty list.
        return this.triggeredByThread.remove(Thread.currentThread().getId());
    }

    @Override
    public synchronized Collection<Condition> waitForConditions() {
        Collection<Condition> list = this.getTriggeredConditions();
        if (!list.isEmpty()) {
            return list;
        }
        this.triggeredByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());

        while (this.triggeredByThread.get(Thread.currentThread().getId()).isEmpty()
                && !Thread.interrupted()) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // the interrupt flag is restored and the wait ends
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Empty when an interrupt ended the wait before any condition fired.
        return this.triggeredByThread.remove(Thread.currentThread().getId());
    }

    @Override
    public synchronized Collection<Condition> waitForConditions(Duration timeout) throws TimeoutException {
        // Any infinite Duration waits forever.
        if (timeout.isInfinite()) {
            return this.waitForConditions();
        }
        // Deadline in wall-clock milliseconds: a call at 1000 with a 250 ms timeout gets tEnd
        // 1250, and after a wake at 1100 with no trigger it waits the remaining 150.
        long tNow = System.currentTimeMillis();
        long tEnd = tNow + timeout.getDuration(TimeUnit.MILLISECONDS);
        Collection<Condition> list = this.getTriggeredConditions();
        if (!list.isEmpty()) {
            return list;
        }
        this.triggeredByThread.put(Thread.currentThread().getId(), new ArrayList<Condition>());

        while (this.triggeredByThread.get(Thread.currentThread().getId()).isEmpty() && tNow < tEnd
                && !Thread.interrupted()) {
            try {
                this.wait(tEnd -tNow);
            } catch (InterruptedException e) {
                // the InterruptedException is swallowed and the interrupt flag is not restored
            }
            tNow = System.currentTimeMillis();
        }
        Collection<Condition> c = this.triggeredByThread.remove(Thread.currentThread().getId());
        // An empty list means nothing fired before the deadline or an interrupt; both cases are
        // reported as a timeout.
        if (c.isEmpty()) {
            throw new TimeoutException();
        }
        return c;
    }

    @Override
    public Collection<Condition> waitForConditions(long timeout, TimeUnit unit)
            throws TimeoutException {
        // Converts the arguments to a Duration in this wait set's environment and uses the
        // Duration overload.
        return this.waitForConditions(Duration.newDuration(timeout, unit, this.getEnvironment()));
    }

    @Override
    public void attachCondition(Condition condition) {
        // Only InternalCondition objects are accepted, since they must call back
        // onConditionTriggered.
        if (condition instanceof InternalCondition) {
            if (!((InternalCondition)condition).isClosed()) {
                // Registration goes both ways: the list feeds the trigger-value poll, and the back
                // reference lets the condition push triggers.
                this.attachedConditions.add(condition);
                ((InternalCondition)condition).attachWaitSet(this);
            } else {
                throw new PreconditionNotMetExceptionImpl("Cannot detach a closed condition");
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
    }

    @Override
    public void detachCondition(Condition condition) {
        if (condition instanceof InternalCondition) {
            if (!((InternalCondition)condition).isClosed()) {
                this.attachedConditions.remove(condition);
                ((InternalCondition)condition).detachWaitSet(this);
            } else {
                throw new PreconditionNotMetExceptionImpl("Cannot detach closed condition");
            }
        } else {
            throw new PreconditionNotMetExceptionImpl("Invalid condition (created by another DDS implementation?)");
        }
    }

    @Override
    public Collection<Condition> getConditions() {
        // Returns the internal list itself, not a copy.
        return this.attachedConditions;
    }

    public synchronized void onConditionTriggered(Condition condition, Status status) {
        // Every waiting thread gets the condition, since all of them wait on the same attached
        // set; the status argument is not kept.
        for (Collection<Condition> lst : this.triggeredByThread.valueCollection()) {
            lst.add(condition);
        }
        // notifyAll rather than notify, because several threads may be waiting, each on its own
        // list.
        this.notifyAll();
    }
}
