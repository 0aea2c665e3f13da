package com.quavivex.cafe.core;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.dds.core.ServiceEnvironment;

import com.quavivex.cafe.domain.CafeParticipantFactory;

/**
 * Base implementation of a condition.
 * This abstract class provides the listening service
 * through a list of WaitSets which needs to be notified when
 * {@link TriggerableCondition#trigger()} is invoked
 * .
 * The only thing subclasses of <code>BaseCondition</code> have to do is implement the
 * query operation {@link TriggerableCondition#getTriggerValue()}
 */
public abstract class BaseCondition implements TriggerableCondition {
    
    /** the attached WaitSets.*/
    protected Collection<WaitSetImpl> waitSets = new CopyOnWriteArrayList<WaitSetImpl>();

    /**
     * Returns the ServiceEnvironment.
     * @return the Environment.
     */
    public ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }

    /**
     * Attach a WaitSet to the condition.
     * 
     * @param w - a non-null Waitset.
     */
    public final void attachWaitSet(WaitSetImpl w) {
        // waitSets is a list, so attaching the same WaitSet twice makes trigger() notify it
        // twice.
        waitSets.add(w);
    }
    
    /**
     * Detaches a waitSet from the notification list.
     * @param w - a WaitSet
     */
    public final void detachWaitSet(WaitSetImpl w){
        waitSets.remove(w);
    }
    
    /**
     * Clears the notification list.
     */
    public final void clearWaitSets(){
        waitSets.clear();
    }
    
    /**
     * Notifies the attached/Associated WaitSets of the trigger state by invoking
     * {@link WaitSetImpl#onConditionTriggered(org.omg.dds.core.Condition, org.omg.dds.core.status.Status)} for every WaitSet in list.
     */
    public void trigger(){
        // Passes a null status, so receivers must accept null. The dispatchers skip null statuses.
        for(WaitSetImpl ws : waitSets){
            ws.onConditionTriggered(this, null);
        }
    }
    
    @Override
    public boolean isClosed() {
        // Never closed, so WaitSetImpl never rejects this condition for being closed.
        return false;
    }

}
