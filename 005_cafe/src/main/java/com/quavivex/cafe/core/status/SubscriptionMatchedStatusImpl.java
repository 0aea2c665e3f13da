/*
 * Tracks matches between a reader and publications. totalCount and currentCount are absolute
 * counts, the two Change fields are deltas since the last reset, and lastPublicationHandle names
 * the latest matched publication. The counters are public and written by other code, and the
 * getters return them as stored. The copy constructor gives an event its own snapshot, which can
 * be edited without touching the source.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

public final class SubscriptionMatchedStatusImpl extends 
    SubscriptionMatchedStatus implements
         ResettableStatus {
    private static final long serialVersionUID = -6325145191254821303L;
    private boolean flag = false;

    /**
     * Public and written directly by the owner. They start at zero, and the handle starts null.
     */
    public int totalCount = 0;
    public int totalCountChange = 0;
    public int currentCount = 0;
    public int currentCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;

    public SubscriptionMatchedStatusImpl ( ) {
        super();
    }
    
    /**
     * Copies all four counters and the handle reference, but the flag stays false. A null argument
     * throws on the first getter.
     */
    public SubscriptionMatchedStatusImpl (SubscriptionMatchedStatus status) {
        totalCount = status.getTotalCount();
        totalCountChange = status.getTotalCountChange();
        currentCount = status.getCurrentCount();
        currentCountChange = status.getCurrentCountChange();
        lastPublicationHandle = status.getLastPublicationHandle();
    }
    
    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final boolean getFlag() {
        return this.flag;
    }

    @Override
    public final void setFlag(final boolean flag) {
        this.flag = flag;

    }

    @Override
    public final Class<? extends Status> getStatusClass() {
        return SubscriptionMatchedStatus.class;
    }
    

    @Override
    public final int getTotalCount()
    {
        return totalCount;
    }

    @Override
    public final int getTotalCountChange()
    {
        return totalCountChange;
    }

    @Override
    public final int getCurrentCount()
    {
        return currentCount;
    }

    @Override
    public final int getCurrentCountChange()
    {
        return currentCountChange;
    }

    @Override
    public final InstanceHandle getLastPublicationHandle()
    {
        return lastPublicationHandle;
    }

    /**
     * Only the flag and the two deltas are cleared. For example, totalCount 4 with
     * totalCountChange 2 becomes totalCount 4 and totalCountChange 0, and currentCount and the
     * handle are kept.
     */
    @Override
    public final void reset() {
        flag = false;
        totalCountChange = 0;
        currentCountChange = 0;
    }

}
