/*
 * Guard condition whose trigger value is set directly by application code. The class already
 * extends GuardCondition, so the wait-set bookkeeping and the flag live in an inner
 * AttachableConditionImpl subclass that every method forwards to. Setting true wakes every
 * attached wait set; setting false only clears the flag.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;

public class GuardConditionImpl extends GuardCondition implements AttachableCondition {

	/**
	 * Holds the flag and the attached wait sets on behalf of the outer guard condition.
	 */
	private class Delegate extends AttachableConditionImpl {
		private boolean triggerValue = false;

		@Override
		public boolean getTriggerValue() {
			return triggerValue;
		}

		public void setTriggerValue(final boolean value) {
			// The flag is stored before trigger, so woken wait sets that re-poll getTriggerValue
			// already see true.
			triggerValue = value;
			if (value) {
				trigger();
			}
		}
	}

	/**
	 * One delegate per guard condition, created with the object.
	 */
	private Delegate delegate = new Delegate();

	@Override
	public ServiceEnvironment getEnvironment() {
		return delegate.getEnvironment();
	}

	@Override
	public boolean getTriggerValue() {
		return delegate.getTriggerValue();
	}

	@Override
	public void setTriggerValue(final boolean value) {
		delegate.setTriggerValue(value);
	}

	@Override
	public void attachWaitSet(final WaitSetImpl waitSet) {
		delegate.attachWaitSet(waitSet);
	}

	@Override
	public void detachWaitSet(final WaitSetImpl waitSet) {
		delegate.detachWaitSet(waitSet);
	}

	@Override
	public void detachAllWaitSets() {
		delegate.detachAllWaitSets();
	}

	@Override
	public void trigger() {
		delegate.trigger();
	}

	@Override
	public boolean closed() {
		return delegate.closed();
	}

}
