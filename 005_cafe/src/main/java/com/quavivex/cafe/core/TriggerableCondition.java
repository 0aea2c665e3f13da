package com.quavivex.cafe.core;

import org.omg.dds.core.Condition;

/**
 * This interface models conditions which can notify WaitSets.
 */
public interface TriggerableCondition extends Condition {
    /**
     * Attach a WaitSet to the condition.
     * 
     * @param w - a non-null Waitset.
     */
    public void attachWaitSet(WaitSetImpl w);
    /**
     * Detches a waitSet from the notification list.
     * @param w - a WaitSet
     */
    public void detachWaitSet(WaitSetImpl w);
    /**
     * Clears the notification list.
     */
    public void clearWaitSets();
    /**
     * Notifies the attached/Associated WaitSets of the trigger state by invoking
     * {@link WaitSetImpl#onConditionTriggered(Condition, org.omg.dds.core.status.Status)} for every attached WaitSet.
     */
    public void trigger();
    /**
     * Retrieves the Closed (or not) state.
     * @return - true if the condition is closed, false otherwise.
     */
    public boolean isClosed();
}
