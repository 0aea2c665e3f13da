/*
 * Counts missed deadlines on the writer side. totalCount accumulates, totalCountChange tracks
 * growth since the last reset, and lastInstanceHandle names the most recently affected instance.
 * The fields are public and written directly by other code, and the getters only read them. The
 * copy constructor gives events an independent snapshot.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;

public final class OfferedDeadlineMissedStatusImpl extends
        OfferedDeadlineMissedStatus implements
        ResettableStatus {

    private static final long serialVersionUID = -2332443316740932855L;
    private boolean flag = false;

    public int totalCount = 0;
    public int totalCountChange = 0;
    public InstanceHandle lastInstanceHandle = null;

    public OfferedDeadlineMissedStatusImpl ( ) {
        super();
    }

    /**
     * The flag is not copied and starts false. The handle reference is shared, and a null argument
     * fails on its first getter.
     */
    public OfferedDeadlineMissedStatusImpl (OfferedDeadlineMissedStatus status) {
        totalCount = status.getTotalCount();
        totalCountChange = status.getTotalCountChange();
        lastInstanceHandle = status.getLastInstanceHandle();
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

    /**
     * Clears the flag and the delta but not totalCount. For example, after five misses and a
     * reset, totalCount is 5 and totalCountChange is 0.
     */
    @Override
    public final void reset() {
        this.flag = false;
        this.totalCountChange = 0;
    }

    @Override
    public final Class<? extends Status> getStatusClass() {
        return OfferedDeadlineMissedStatus.class;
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
    public final InstanceHandle getLastInstanceHandle()
    {
        return lastInstanceHandle;
    }

}
