/*
 * Tracks matches between a writer and subscriptions. totalCount and currentCount are absolute
 * counts, the two Change fields are deltas since the last reset, and lastSubscriptionHandle
 * identifies the latest match. The counters are public and assigned by other code, and the getters
 * return them unchanged. The copy constructor lets an event hand out a snapshot that can be
 * changed separately.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;

public final class PublicationMatchedStatusImpl extends
        PublicationMatchedStatus implements
        ResettableStatus {

    private static final long serialVersionUID = -6325145191254821303L;

    private boolean flag = false;

    /**
     * Mutated directly by other code. Each value starts at zero, or null for the handle.
     */
    public int totalCount = 0;
    public int totalCountChange = 0;
    public int currentCount = 0;
    public int currentCountChange = 0;
    public InstanceHandle lastSubscriptionHandle = null;

    public PublicationMatchedStatusImpl ( ) {
        super();
    }
    
    /**
     * Copies all four counters and the handle reference but leaves the flag false. A null argument
     * fails on the first getter call.
     */
    public PublicationMatchedStatusImpl (PublicationMatchedStatus status) {
        totalCount = status.getTotalCount();
        totalCountChange = status.getTotalCountChange();
        currentCount = status.getCurrentCount();
        currentCountChange = status.getCurrentCountChange();
        lastSubscriptionHandle = status.getLastSubscriptionHandle();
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
        return PublicationMatchedStatus.class;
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
    public final InstanceHandle getLastSubscriptionHandle()
    {
        return lastSubscriptionHandle;
    }


    /**
     * Only the flag and the two deltas are cleared. For example, currentCount 2 with
     * currentCountChange 1 becomes currentCount 2 and currentCountChange 0, while totalCount and
     * the handle are untouched.
     */
    @Override
    public final void reset() {
        flag = false;
        totalCountChange = 0;
        currentCountChange = 0;
    }
    
}
