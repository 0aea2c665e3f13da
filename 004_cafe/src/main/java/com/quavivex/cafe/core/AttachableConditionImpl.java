/*
 * Base condition that remembers the wait sets attached to it and wakes each of them when trigger
 * is called. Subclasses supply the trigger value, and the wait sets poll it after waking.
 */
package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.ServiceEnvironment;

public abstract class AttachableConditionImpl implements AttachableCondition {
	/**
	 * This is a list, so attaching the same wait set twice stores it twice and trigger wakes it
	 * twice. A single detach removes only one entry.
	 */
	protected Collection<WaitSetImpl> waitSets;

	public AttachableConditionImpl() {
		waitSets = new ArrayList<WaitSetImpl>();
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return (ServiceEnvironment) DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public void attachWaitSet(final WaitSetImpl waitSet) {
		waitSets.add(waitSet);
	}

	@Override
	public void detachWaitSet(final WaitSetImpl waitSet) {
		waitSets.remove(waitSet);
	}

	@Override
	public void detachAllWaitSets() {
		waitSets.clear();
	}

	@Override
	public void trigger() {
		for (final WaitSetImpl waitSet : waitSets)
			waitSet.trigger();
	}

	@Override
	public boolean closed() {
		// Reports open, so WaitSetImpl accepts any subclass that does not override this.
		return false;
	}

}
