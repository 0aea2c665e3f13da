package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collection;

import org.omg.dds.core.ServiceEnvironment;

/**
 * Base for conditions that remember which wait sets they are attached to and notify each of them
 * on trigger().
 */
public abstract class AttachableConditionImpl implements AttachableCondition {

	/**
	 * Keeps track of the {@link WaitSetImpl}s this Condition has been attached to.
	 */
	protected Collection<WaitSetImpl> waitSets = new CopyOnWriteArrayList<WaitSetImpl>();

	/**
	 * Every admin class can access the ServiceEnvironment from the factory.
	 */
	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public void attachWaitSet(WaitSetImpl ws) {
		// This is a list, so attaching the same wait set twice stores it twice. It is then
		// triggered twice, and one detach removes only one entry.
		this.waitSets.add(ws);
	}

	@Override
	public void detachWaitSet(WaitSetImpl ws) {
		this.waitSets.remove(ws);
	}

	@Override
	public void detachAllWaitSets() {
		this.waitSets.clear();
	}
	
	@Override
	public void trigger() {
		
		// Status is null, but we could/should reference the Entity that triggered this DataReader
		// via the EventsManager.  
		for (WaitSetImpl waitSet : this.waitSets) {
			// Passes a null status, which the listener wait sets ignore.
			waitSet.trigger(this, null);
		}
		
	}

	@Override
	public boolean closed() {
		// Irrelevant?  We can only trigger 'open' conditions..
		return false;
	}

}
