/*
 * Records liveliness counters for a reader: running totals of alive and not-alive writers, the
 * change in each since the last reset, and the handle of the last publication seen. The counters
 * are public fields that other code assigns directly, and the getters only read them back. reset
 * clears the flag and the two change counters but keeps the totals and the handle. The copy
 * constructor snapshots any LivelinessChangedStatus through its getters, which is how the event
 * clone duplicates a status.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.Status;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/*************************************************************
 * Instances of this class or its subclasses can be used to propagate dynamic
 * communication status changes associated with the Subscription.
 *************************************************************/
public final class LivelinessChangedStatusImpl extends LivelinessChangedStatus
        implements ResettableStatus
{
    private static final long serialVersionUID = 7842209711411370503L;
    private boolean flag = false;

    public int aliveCount = 0;
    public int notAliveCount = 0;
    public int aliveCountChange = 0;
    public int notAliveCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;

    public LivelinessChangedStatusImpl()
    {
    }

    public LivelinessChangedStatusImpl(LivelinessChangedStatus aStatus)
    {
        // Every value is read through the source's getters, so any implementation can be copied.
        // The flag is not among them and stays false. A null argument throws NullPointerException
        // on the first getter call.
        this.aliveCount = aStatus.getAliveCount();
        this.notAliveCount = aStatus.getNotAliveCount();
        this.aliveCountChange = aStatus.getAliveCountChange();
        this.notAliveCountChange = aStatus.getNotAliveCountChange();
        this.lastPublicationHandle = aStatus.getLastPublicationHandle();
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
        return LivelinessChangedStatus.class;
    }

    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final int getAliveCount()
    {
        return aliveCount;
    }

    @Override
    public final int getNotAliveCount()
    {
        return notAliveCount;
    }

    @Override
    public final int getAliveCountChange()
    {
        return aliveCountChange;
    }

    @Override
    public final int getNotAliveCountChange()
    {
        return notAliveCountChange;
    }

    @Override
    public final InstanceHandle getLastPublicationHandle()
    {
        return lastPublicationHandle;
    }

    @Override
    public final void reset()
    {
        // For example, aliveCount 3 with aliveCountChange 1 becomes aliveCount 3 with
        // aliveCountChange 0. The next read then shows only changes assigned after this call.
        this.flag = false;
        this.aliveCountChange = 0;
        this.notAliveCountChange = 0;
    }

}
