/*
 * Counts deadlines a writer failed to meet: a cumulative total, the change since the last reset,
 * and the handle of the last instance involved. The counters are public fields assigned directly
 * from outside, and the getters only read them. The environment comes from the static factory, and
 * getStatusType reports the abstract API class rather than this implementation.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

public final class OfferedDeadlineMissedStatusImpl extends OfferedDeadlineMissedStatus
        implements ResettableStatus
{
    private static final long serialVersionUID = -2332443316740932855L;
    private boolean flag = false;

    public int totalCount = 0;
    public int totalCountChange = 0;
    public InstanceHandle lastInstanceHandle = null;

    public OfferedDeadlineMissedStatusImpl()
    {
    }

    public OfferedDeadlineMissedStatusImpl(OfferedDeadlineMissedStatus aStatus)
    {
        // Copies the total, the change and the handle through the source's getters. The flag is
        // not copied and starts false; a null argument throws NullPointerException here.
        this.totalCount = aStatus.getTotalCount();
        this.totalCountChange = aStatus.getTotalCountChange();
        this.lastInstanceHandle = aStatus.getLastInstanceHandle();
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
    public final void reset()
    {
        // Only the change counter is cleared, so history survives: totalCount 7 with
        // totalCountChange 2 becomes 7 and 0.
        this.flag = false;
        this.totalCountChange = 0;
    }

    @Override
    public final Class<? extends Status> getStatusType()
    {
        return OfferedDeadlineMissedStatus.class;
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
    public final InstanceHandle getLastInstanceHandle()
    {
        return this.lastInstanceHandle;
    }

}
