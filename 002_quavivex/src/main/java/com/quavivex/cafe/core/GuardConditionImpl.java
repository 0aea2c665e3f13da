/*
 * GuardCondition whose trigger state is set by application code and is reported to attached wait
 * sets. All of its work goes through an inner Delegate, which reuses the wait-set list kept by
 * AttachableConditionImpl.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;

public class GuardConditionImpl extends GuardCondition implements
		AttachableCondition {
	
	private class Delegate extends AttachableConditionImpl {

		private boolean triggerValue = false;
		
		public boolean getTriggerValue() {
			return this.triggerValue;
		}
		
		public void setTriggerValue(boolean value) {
			this.triggerValue = value;
			// Only a transition to true notifies wait sets. Setting false just clears the value.
			if (this.triggerValue) {
				this.trigger();
			}
		}
		
		public void trigger() {
			for (WaitSetImpl waitSet : this.waitSets) {
				// Passes the outer GuardConditionImpl rather than the delegate, so wait sets see
				// the condition they actually attached.
				waitSet.trigger(GuardConditionImpl.this, null);
			}
		}
	}

	private Delegate delegate = new Delegate();
	
	public ServiceEnvironment getEnvironment() {
		return this.delegate.getEnvironment();
	}
	
	public boolean getTriggerValue() {
		return this.delegate.getTriggerValue();
	}
	
	public void setTriggerValue(boolean value) {
		this.delegate.setTriggerValue(value);
	}
	
	public void attachWaitSet(WaitSetImpl ws) {
		this.delegate.attachWaitSet(ws);
	}
	
	public void detachWaitSet(WaitSetImpl ws) {
		this.delegate.detachWaitSet(ws);
	}
	
	public void detachAllWaitSets() {
		this.delegate.detachAllWaitSets();
	}
	
	public void trigger() {
		this.delegate.trigger();
	}
	
	public boolean closed() {
		return this.delegate.closed();
	}
}
