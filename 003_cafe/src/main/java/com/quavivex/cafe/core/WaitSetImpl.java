/*
 * Blocks threads until attached conditions trigger. Before blocking, each wait method polls the
 * attached conditions and returns at once with those already triggered. Otherwise the waiting
 * thread registers an empty list under its thread id in waitingThreads. Conditions call
 * onConditionTriggered, which appends the condition to every registered list and wakes all
 * waiters. Each waiter leaves once its own list is non-empty.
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

	private Collection<Condition> conditions = new ArrayList<Condition>();
	/**
	 * Keyed by thread id so several threads can wait at once, each collecting its own list of
	 * conditions.
	 */
	private TLongObjectMap<Collection<Condition>> waitingThreads = new TLongObjectHashMap<Collection<Condition>>();
	
	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	private Collection<Condition> getTriggeredConditions(){
		Collection<Condition> result = new ArrayList<Condition>(conditions.size());
		for(Condition c:conditions){
			if(c.getTriggerValue())
				result.add(c);
		}
		return result;
	}
	/**
	 * Unlike waitForConditions, this lets an interrupt during wait() escape as
	 * InterruptedException. An interrupt seen at the loop check instead ends the wait with the
	 * list possibly empty.
	 */
	public final synchronized Collection<Condition> awaitTriggeredConditions()
			throws InterruptedException {
		final Collection<Condition> triggered = getTriggeredConditions();
		if(triggered.isEmpty()){
			waitingThreads.put(Thread.currentThread().getId(), new ArrayList<Condition>());
			while(waitingThreads.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()){
				this.wait();
			}
			return waitingThreads.remove(Thread.currentThread().getId());
		}
		return triggered;
	}

	@Override
	public synchronized Collection<Condition> waitForConditions() {
		final Collection<Condition> triggered = getTriggeredConditions();
		if(triggered.isEmpty()){
			waitingThreads.put(Thread.currentThread().getId(), new ArrayList<Condition>());
			while(waitingThreads.get(Thread.currentThread().getId()).isEmpty() && !Thread.interrupted()){
				try {
					this.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the exception cleared, then returns
					// whatever was collected, which may be nothing.
					Thread.currentThread().interrupt();
					break;
				}
			}
			return waitingThreads.remove(Thread.currentThread().getId());
		}
		return triggered;
		
	}

	@Override
	public synchronized Collection<Condition> waitForConditions(Duration maxWait)
			throws TimeoutException {
		if(maxWait.isInfinite())
			return waitForConditions();
		final long t0=System.currentTimeMillis();
		long tNow=t0;
		// Example: maxWait of 500 ms at t0 = 1000 gives tEnd = 1500, and a wakeup at 1200 with
		// nothing collected waits again for 300 ms. A zero duration skips the loop and throws
		// TimeoutException at once if nothing was triggered.
		final long tEnd = tNow + maxWait.getDuration(TimeUnit.MILLISECONDS);
		
		final Collection<Condition> triggered = getTriggeredConditions();
		if(triggered.isEmpty()){
			waitingThreads.put(Thread.currentThread().getId(), new ArrayList<Condition>());
			// The tNow < tEnd check keeps the argument to wait positive, since wait(0) would block
			// with no time limit.
			while(waitingThreads.get(Thread.currentThread().getId()).isEmpty() && tNow<tEnd && !Thread.interrupted()){
				try {
					this.wait(tEnd-tNow);
				} catch (InterruptedException e) {
				}
				tNow=System.currentTimeMillis();
			}
			Collection<Condition> result = waitingThreads.remove(Thread.currentThread().getId());
			if(result.isEmpty())
				throw new TimeoutException();
			return result;
		}
		return triggered;
	}

	@Override
	public Collection<Condition> waitForConditions(long timeout, TimeUnit unit)
			throws TimeoutException {
		return waitForConditions(Duration.newDuration(timeout, unit, getEnvironment()));
	}

	@Override
	public void attachCondition(Condition condition) {
		// Only TriggerCondition instances can attach, because the condition must be able to call
		// back onConditionTriggered; closed conditions are refused.
		if (condition instanceof TriggerCondition) {
			if (((TriggerCondition) condition).isClosed())
				throw new PreconditionNotMetExceptionImpl(
						"Cannot detach a closed condition");
			this.conditions.add(condition);
			((TriggerCondition) condition).attachWaitSet(this);
		} else
			throw new PreconditionNotMetExceptionImpl(
					"Invalid condition (created by another DDS implementation?)");
	}

	@Override
	public void detachCondition(Condition condition) {
		if (condition instanceof TriggerCondition) {
			if (((TriggerCondition) condition).isClosed())
				throw new PreconditionNotMetExceptionImpl(
						"Cannot detach closed condition");
			this.conditions.remove(condition);
			((TriggerCondition) condition).detachWaitSet(this);
		} else
			throw new PreconditionNotMetExceptionImpl(
					"Invalid condition (created by another DDS implementation?)");

	}

	@Override
	public Collection<Condition> getConditions() {
		// Returns the wait set's own list, not a copy.
		return this.conditions;
	}

	/**
	 * A condition that triggers twice before a waiter wakes appears twice in that waiter's list.
	 * With no thread waiting, nothing is recorded, and later waits rely on polling
	 * getTriggerValue.
	 */
	public synchronized void onConditionTriggered(Condition c, Status value) {
		for (Collection<Condition> tc : this.waitingThreads.valueCollection())
			tc.add(c);
		this.notifyAll();
	}

}
