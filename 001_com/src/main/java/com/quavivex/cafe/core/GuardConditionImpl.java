/*
 * A guard condition whose trigger value the application sets directly; wait sets are notified only
 * when it is set to true. Because it extends GuardCondition, AbstractCondition's wait-set
 * bookkeeping is reached through an inner TriggerState object to which every method delegates.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.GuardCondition;
import org.omg.dds.core.ServiceEnvironment;

public final class GuardConditionImpl extends GuardCondition implements com.quavivex.cafe.core.InternalCondition {
    /**
     * Holds the flag and the attached wait sets on behalf of the outer object.
     */
    final class TriggerState extends AbstractCondition {
        private boolean triggerValue;

        private TriggerState() {
            this.triggerValue = false;
        }

        @Override
        public final boolean getTriggerValue() {
            return this.triggerValue;
        }

        public final void setTriggerValue(boolean value) {
            this.triggerValue = value;
            // Setting false only clears the flag; no wait set is notified.
            if (value) {
                this.trigger();
            }
        }

        @Override
        public final void trigger() {
            for (WaitSetImpl ws : this.waitSets) {
                // Passes the outer GuardConditionImpl rather than this helper, so wait sets record
                // the object the application attached.
                ws.onConditionTriggered(GuardConditionImpl.this, null);
            }
        }
    }

    private TriggerState triggerState;

    public GuardConditionImpl() {
        this.triggerState = new TriggerState();
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return this.triggerState.getEnvironment();
    }

    @Override
    public final boolean getTriggerValue() {
        return this.triggerState.getTriggerValue();
    }

    @Override
    public final void setTriggerValue(boolean value) {
        this.triggerState.setTriggerValue(value);
    }

    @Override
    public final void attachWaitSet(WaitSetImpl ws) {
        this.triggerState.attachWaitSet(ws);
    }

    @Override
    public final void detachWaitSet(WaitSetImpl ws) {
        this.triggerState.detachWaitSet(ws);
    }

    @Override
    public final void clearWaitSets() {
        this.triggerState.clearWaitSets();
    }

    @Override
    public final void trigger() {
        this.triggerState.trigger();
    }

    @Override
    public final boolean isClosed() {
        return this.triggerState.isClosed();
    }
}
