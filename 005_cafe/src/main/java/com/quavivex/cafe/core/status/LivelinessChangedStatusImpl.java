/*
 * Stores liveliness counters for a reader as public mutable fields, plus a set/not-set flag. Other
 * code writes the fields directly, and the getters simply return them. The copy constructor takes
 * a snapshot of another status. reset clears the flag and both change counters but keeps the
 * absolute counts, so aliveCount and notAliveCount keep accumulating across resets.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.Status;

public final class LivelinessChangedStatusImpl extends
        LivelinessChangedStatus implements
        ResettableStatus {

    private static final long serialVersionUID = 7842209711411370503L;

    private boolean flag = false;

    /**
     * Public so the owner can update the counts without setters. All counts start at zero and the
     * handle starts null until first assigned.
     */
    public int aliveCount = 0;
    public int notAliveCount = 0;
    public int aliveCountChange = 0;
    public int notAliveCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;

    public LivelinessChangedStatusImpl ( ) {
        super();
    }
    
    /**
     * Copies the four counters and the handle but not the flag, which stays false. Only the handle
     * reference is copied, so both statuses point to the same InstanceHandle. A null argument
     * throws NullPointerException at the first getter.
     */
    public LivelinessChangedStatusImpl (LivelinessChangedStatus status) {
        aliveCount = status.getAliveCount();
        notAliveCount = status.getNotAliveCount();
        aliveCountChange = status.getAliveCountChange();
        notAliveCountChange = status.getNotAliveCountChange();
        lastPublicationHandle = status.getLastPublicationHandle();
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
        return LivelinessChangedStatus.class;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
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
    
    
    /**
     * Example: with aliveCount 3 and aliveCountChange 2, after reset aliveCount is still 3 and
     * aliveCountChange is 0. lastPublicationHandle is also kept.
     */
    @Override
    public final void reset() {
        flag = false;
        aliveCountChange = 0;
        notAliveCountChange = 0;
    }
}
