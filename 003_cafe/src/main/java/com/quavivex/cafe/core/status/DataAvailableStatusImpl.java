/*
 * Holds only a boolean flag for the data-available status. With no counters to clear, reset just
 * returns the flag to its initial false. The environment is taken from the static factory shared
 * by the status classes, and getStatusType reports the abstract DataAvailableStatus class rather
 * than this implementation class.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.Status;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/*************************************************************
 * Instances of this class or its subclasses can be used to propagate dynamic
 * sub information associated with the Subscription.
 *************************************************************/
public final class DataAvailableStatusImpl extends DataAvailableStatus
        implements ResettableStatus
{
    private static final long serialVersionUID = -6028993684194011546L;
    /**
     * Starts false; only setFlag can raise it, and reset lowers it again.
     */
    private boolean flag = false;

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
        return DataAvailableStatus.class;
    }

    @Override
    public final void reset()
    {
        this.flag = false;
    }

}
