/*
 * Wait set that blocks callers on its own monitor until an attached condition reports a true
 * trigger value. A condition wakes it by calling trigger, which notifies all waiters; each woken
 * waiter then re-polls every condition. Attaching and detaching also update the condition's list
 * of wait sets, so the condition knows whom to wake. The wait methods differ on interrupt: the
 * interruptible form throws, the untimed form returns a possibly empty result, and the timed form
 * keeps waiting until its deadline.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Condition;
import org.omg.dds.core.Duration;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.WaitSet;

public class WaitSetImpl extends WaitSet {
	/**
	 * Attached conditions, in attach order. Attach and detach add and remove entries here.
	 */
	private Collection<Condition> conditions;

	public WaitSetImpl() {
		super();
		this.conditions = new ArrayList<Condition>();
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return (ServiceEnvironment) DomainParticipantFactoryImpl
				.getServiceEnvironment();
	}

	private Collection<Condition> getTriggeredConditions() {
		// Polls getTriggerValue on each condition at call time and returns a new list in attach
		// order.
		final Collection<Condition> result = new ArrayList<Condition>(
				conditions.size());

		for (final Condition cond : conditions)
			if (cond.getTriggerValue())
				result.add(cond);

		return result;
	}

	/**
	 * Used by the reader listener thread. An interrupt propagates as InterruptedException instead
	 * of ending the wait with a result.
	 */
	public synchronized Collection<Condition> interruptibleWaitForConditions()
			throws InterruptedException {
		Collection<Condition> triggeredConditions = getTriggeredConditions();

		// The loop re-polls after each wake, so a notify with nothing triggered just waits again.
		while (triggeredConditions.isEmpty()) {
			wait();
			triggeredConditions = getTriggeredConditions();
		}
		return triggeredConditions;
	}

	@Override
	public synchronized Collection<Condition> waitForConditions() {
		Collection<Condition> triggeredConditions = getTriggeredConditions();

		// An interrupt, pending before or arriving during the wait, ends the loop with a possibly
		// empty result.
		while (triggeredConditions.isEmpty() && !Thread.interrupted()) {
			try {
				wait();
			} catch (final InterruptedException e) {
				// keep the interrupt status and stop waiting
				Thread.currentThread().interrupt();
				break;
			}
			triggeredConditions = getTriggeredConditions();
		}
		return triggeredConditions;
	}

	@Override
	public synchronized Collection<Condition> waitForConditions(
			final Duration timeout) throws TimeoutException {
		// An infinite duration goes to the untimed wait.
		if (timeout.isInfinite())
			return waitForConditions();
		else {
			// Example: a 500 ms timeout at time 1000 gives a deadline of 1500. A wake at 1200 with
			// nothing triggered waits again for 300 ms.
			long now = System.currentTimeMillis();
			final long deadline = now
					+ timeout.getDuration(TimeUnit.MILLISECONDS);
			Collection<Condition> triggeredConditions = getTriggeredConditions();

			while (triggeredConditions.isEmpty() && now < deadline) {
				try {
					wait(deadline - now);
				} catch (final InterruptedException e) {
					// re-check the conditions until the deadline
				}
				triggeredConditions = getTriggeredConditions();
				now = System.currentTimeMillis();
			}
			// A condition that becomes true just before the last poll is still returned. Only an
			// empty final poll causes the timeout.
			if (triggeredConditions.isEmpty())
				throw new TimeoutException();
			else
				return triggeredConditions;
		}
	}

	@Override
	public Collection<Condition> waitForConditions(final long timeout,
			final TimeUnit unit) throws TimeoutException {
		// Converts the timeout to a Duration in this wait set's environment and uses the timed
		// form.
		return waitForConditions(Duration.newDuration(timeout, unit,
				getEnvironment()));
	}

	@Override
	public void attachCondition(final Condition cond) {
		if (cond instanceof AttachableCondition) {
			if (!((AttachableCondition) cond).closed()) {
				// Gives the condition a back-reference, so its trigger calls this wait set's
				// trigger.
				conditions.add(cond);
				((AttachableCondition) cond).attachWaitSet(this);
			} else {
				throw new PreconditionNotMetExceptionImpl(
						"Cannot detach a closed condition");
			}
		} else {
			// Only AttachableCondition objects can be attached, because the wait set needs to
			// register itself with the condition.
			throw new PreconditionNotMetExceptionImpl(
					"Invalid condition (created by another DDS implementation?)");
		}
	}

	@Override
	public void detachCondition(final Condition cond) {
		if (cond instanceof AttachableCondition) {
			if(!((AttachableCondition) cond).closed()) {
				// Removes the condition here and this wait set from the condition's list of wait
				// sets.
				conditions.remove(cond);
				((AttachableCondition) cond).detachWaitSet(this);
			} else {
				throw new PreconditionNotMetExceptionImpl(
						"Cannot detach closed condition");
			}
		} else {
			throw new PreconditionNotMetExceptionImpl(
					"Invalid condition (created by another DDS implementation?)");
		}
	}

	@Override
	public Collection<Condition> getConditions() {
		// Returns the live collection, not a copy.
		return conditions;
	}

	public synchronized void trigger() {
		// Wakes every waiter on this monitor. Each one re-checks all conditions itself, so a
		// trigger with nothing true only resumes the waiting.
		notifyAll();
	}

}
