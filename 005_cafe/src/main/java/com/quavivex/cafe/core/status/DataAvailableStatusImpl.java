/*
 * Holds a single set/not-set flag for data availability, with no counters. getFlag and setFlag
 * read and write it, and reset clears it to false. getStatusClass reports DataAvailableStatus, so
 * callers can identify this status by its interface type.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.Status;

public final class DataAvailableStatusImpl extends
        DataAvailableStatus implements
        ResettableStatus {

    private static final long serialVersionUID = -6028993684194011546L;

    /**
     * The only state in this class. It starts false, and reset returns it to false.
     */
    private boolean flag = false;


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
        return DataAvailableStatus.class;
    }

    @Override
    public final void reset() {
        this.flag = false;
    }

}
