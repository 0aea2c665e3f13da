/*
 * Tracks how a reader is matched with writers: total matches so far, the number matched now, the
 * change in each since the last reset, and the handle of the last publication matched. The counts
 * are public fields written directly by other code and read back unchanged by the getters. reset
 * clears only the flag and the two change counters. The copy constructor snapshots any
 * SubscriptionMatchedStatus, as the event clone does.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

public final class SubscriptionMatchedStatusImpl extends SubscriptionMatchedStatus
        implements ResettableStatus
{
    private static final long serialVersionUID = -6325145191254821303L;

    private boolean flag = false;
    
    public int totalCount = 0;
    public int totalCountChange = 0;
    public int currentCount = 0;
    public int currentCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;

    public SubscriptionMatchedStatusImpl()
    {
    }

    public SubscriptionMatchedStatusImpl(SubscriptionMatchedStatus aStatus)
    {
        // Reads all four counters and the handle through the getters. The flag is not copied and
        // starts false. A null argument throws NullPointerException on this first call.
        this.totalCount = aStatus.getTotalCount();
        this.totalCountChange = aStatus.getTotalCountChange();
        this.currentCount = aStatus.getCurrentCount();
        this.currentCountChange = aStatus.getCurrentCountChange();
        this.lastPublicationHandle = aStatus.getLastPublicationHandle();
    }

    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final boolean getFlag()
    {
        return flag;
    }

    @Override
    public final void setFlag(boolean aFlag)
    {
        this.flag = aFlag;
    }

    @Override
    public final Class<? extends Status> getStatusType()
    {
        return SubscriptionMatchedStatus.class;
    }

    @Override
    public final int getTotalCount()
    {
        return this.totalCount;
    }

    @Override
    public final int getTotalCountChange()
    {
        return this.totalCountChange;
    }

    @Override
    public final int getCurrentCount()
    {
        return this.currentCount;
    }

    @Override
    public final int getCurrentCountChange()
    {
        return this.currentCountChange;
    }

    @Override
    public final InstanceHandle getLastPublicationHandle()
    {
        return this.lastPublicationHandle;
    }

    @Override
    public final void reset()
    {
        // Change counters drop to zero while the counts stay: totalCount 6, totalCountChange 2,
        // currentCount 3, currentCountChange 1 becomes 6, 0, 3, 0.
        this.flag = false;
        this.totalCountChange = 0;
        this.currentCountChange = 0;
    }

}
