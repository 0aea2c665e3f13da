/*
 * Guard condition whose trigger value is set by application code, with WaitSet bookkeeping
 * delegated to an inner BaseCondition. The inner class overrides trigger so attached WaitSets
 * receive this outer object, the one they attached, rather than the delegate.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;

public final class GuardConditionImpl extends GuardCondition implements TriggerableCondition {
    
    /**
     * Holds the flag and the WaitSet list; its trigger passes the enclosing GuardConditionImpl as
     * the condition.
     */
    final class LocalCondition extends BaseCondition
    {
        private boolean triggerValue = false;      
        private LocalCondition()
        {
        }
      
        @Override
        public final boolean getTriggerValue()
        {
            return triggerValue;
        }
              
        public final void setTriggerValue(boolean value)
        {
            triggerValue = value;
            // Only setting true notifies; setting false clears silently, and setting true twice
            // notifies attached WaitSets twice.
            if (value) {
                trigger();
            }
        }
        
        @Override
        public final void trigger() {
            for(WaitSetImpl ws : waitSets){
                // Passes a null status, since a guard condition carries none.
                ws.onConditionTriggered(GuardConditionImpl.this, null);
            }
        }
    }
    
    private LocalCondition conditionDelegate = new LocalCondition();
    
    public GuardConditionImpl()
    {

    }

    public final ServiceEnvironment getEnvironment()
    {
        return conditionDelegate.getEnvironment();
    }

    @Override
    public final boolean getTriggerValue() {
        return conditionDelegate.getTriggerValue();
    }

    @Override
    public final void setTriggerValue(boolean value) {
        conditionDelegate.setTriggerValue(value);
    }

    @Override
    public final void attachWaitSet(WaitSetImpl w) {
        conditionDelegate.attachWaitSet(w);
    }

    @Override
    public final void detachWaitSet(WaitSetImpl w) {
        conditionDelegate.detachWaitSet(w);
    }

    @Override
    public final void clearWaitSets() {
        conditionDelegate.clearWaitSets();
    }

    @Override
    public final void trigger() {
        conditionDelegate.trigger();
    }

    @Override
    public final boolean isClosed() {
        return conditionDelegate.isClosed();
    }
}
