/*
 * Implements a guard condition whose trigger value is set by the application. The flag and the
 * attached wait sets live in an inner AbstractCondition, and every public method delegates to that
 * inner object.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;

public final class GuardConditionImpl extends GuardCondition implements TriggerCondition {

	/**
	 * Holds the flag and the list of attached wait sets; its private constructor means only the
	 * outer object creates it.
	 */
	final class GuardConditionState extends AbstractCondition {
	
		private boolean triggerValue=false;

		private GuardConditionState() {
		}
		
		@Override
		public final boolean getTriggerValue() {
			return triggerValue;
		}

		public final void  setTriggerValue(boolean value){
			triggerValue = value;
			// Only a change to true notifies wait sets; setting false just clears the flag.
			if(value)
				this.trigger();			
		}

		@Override
		public final void trigger() {
			for(WaitSetImpl ws:this.waitSets){
				// Passes the outer object, so identity checks in a wait set match the condition it
				// attached, and null as the status because a guard carries none.
				ws.onConditionTriggered(GuardConditionImpl.this, null);
			}
		}

	}

	private GuardConditionState conditionState = new GuardConditionState();

	@Override
	public final ServiceEnvironment getEnvironment() {
		return conditionState.getEnvironment();
	}

	@Override
	public final boolean getTriggerValue() {
		return conditionState.getTriggerValue();
	}
	
	@Override
	public final void setTriggerValue(boolean value) {
		conditionState.setTriggerValue(value);
	}

	@Override
	public final void attachWaitSet(WaitSetImpl wsio) {
		conditionState.attachWaitSet(wsio);
	}

	@Override
	public final void detachWaitSet(WaitSetImpl wsio) {
		conditionState.detachWaitSet(wsio);
	}

	@Override
	public final void close() {
		conditionState.close();		
	}

	@Override
	public final void trigger() {
		conditionState.trigger();		
	}

	@Override
	public final boolean isClosed() {
		return conditionState.isClosed();
	}
}
