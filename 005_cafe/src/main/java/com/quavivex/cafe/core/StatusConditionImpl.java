/*
 * Condition tied to an entity whose trigger value depends on which statuses are enabled and which
 * of the entity's statuses are flagged. The parent must implement StatusManager and hold
 * ResettableStatus values, since the queries cast both. notifyWaitSets forwards a status to
 * attached WaitSets only when its class is enabled, and the dispatchers read getTriggeredStatuses
 * for statuses already pending.
 */
package com.quavivex.cafe.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.sub.StatusManager;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.StatusCondition;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

/**
 * A StatusCondition can be installed on WaitSets to enable synchronations
 * between applications and received Status.
 * 
 * @param <ENTITY> - the type of the associated Entity.
 */
public final class StatusConditionImpl<ENTITY extends Entity<?, ?>> 
extends BaseCondition
implements StatusCondition<ENTITY>{
    
    /** the parent Entity.*/
    private final ENTITY parent;
    /** the enabled Statuses.*/
    private Set<Class<? extends Status>> enabledStatuses = new HashSet<Class<? extends Status>>();
    
    /**
     * The six status types that may be enabled; any other class passed to setEnabledStatuses is
     * rejected.
     */
    private static List<Class<? extends Status>> supportedStatuses = 
        new ArrayList<Class<? extends Status>>();
    static{
        supportedStatuses.add(DataAvailableStatus.class);
        supportedStatuses.add(SubscriptionMatchedStatus.class);
        supportedStatuses.add(PublicationMatchedStatus.class);
        supportedStatuses.add(LivelinessChangedStatus.class);
        supportedStatuses.add(OfferedDeadlineMissedStatus.class);
        supportedStatuses.add(RequestedDeadlineMissedStatus.class);
    }
    
    /**
     * No statuses are enabled until setEnabledStatuses is called, so the condition never triggers
     * before then.
     */
    public StatusConditionImpl(ENTITY parent){
        this.parent = parent;
    }

    /**
     * @see org.omg.dds.core.modifiable.Modifiable#getEnvironment()
     */
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final synchronized Set<Class<? extends Status>> getEnabledStatuses() {
        return enabledStatuses;
    }

    /**
     * The enabled set is cleared first, so a throw partway leaves only the classes before the bad
     * one: for DataAvailable, an unsupported class, then SubscriptionMatched, only DataAvailable
     * stays enabled.
     */
    @Override
    public final synchronized void setEnabledStatuses(Collection<Class<? extends Status>> statuses) {
        enabledStatuses.clear();
        for(Class<? extends Status> clazz : statuses){
            if(supportedStatuses.contains(clazz)){
                enabledStatuses.add(clazz);
            }
            else{
                throw new UnsupportedOperationException("Unsupported status : "+clazz.getName());
            }
        }
        
    }
    public final synchronized void setEnabledStatuses(Class<? extends Status>... statuses){
        setEnabledStatuses(Arrays.asList(statuses));
    }

    @Override
    public final ENTITY getParent() {
        return parent;
    }

    /**
     * True as soon as one status in the parent's manager has its flag set and its class enabled;
     * an empty manager or enabled set gives false.
     */
    @Override
    public final synchronized boolean getTriggerValue() {
        //forall statuses in manager, true if status.getFlag() == true && enabled contains status
        for(Status st : ((StatusManager) parent).values()){
            ResettableStatus sts = (ResettableStatus) st;
            if(sts.getFlag() && enabledStatuses.contains(sts.getStatusClass())){
                return true;
            }
        }
        
        return false;
    }
    /**
     * Same test as getTriggerValue but collects every match, in the order the manager's values are
     * iterated.
     */
    public final synchronized Collection<Status> getTriggeredStatuses(){
        Collection<Status> result = new ArrayList<Status>();
        for(Status st : ((StatusManager) parent).values()){
            ResettableStatus sts = (ResettableStatus) st;
            if(sts.getFlag() && enabledStatuses.contains(sts.getStatusClass())){
                result.add(st);
            }
        }
        return result;
    }
    
    /**
     * Gets the first triggered status.
     * @return the first found triggered status.
     */
    private synchronized Status firstTriggeredStatus() {
        for(Status st : ((StatusManager) parent).values()){
            ResettableStatus sts = (ResettableStatus) st;
            if(sts.getFlag() && enabledStatuses.contains(sts.getStatusClass())){
                return st;
            }
        }
        return null;
    }
    
    /**
     * A status whose class is not enabled is dropped here, so attached WaitSets never hear of it.
     */
    public final void notifyWaitSets(Status status){
        ResettableStatus sts = (ResettableStatus) status;
        if(enabledStatuses.contains(sts.getStatusClass())){
            for(WaitSetImpl ws : waitSets){
                ws.onConditionTriggered(this, status);
            }
        }
    }
}
