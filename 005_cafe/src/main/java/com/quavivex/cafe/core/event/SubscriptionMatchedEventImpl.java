/*
 * Describes a subscription-matched notification by pairing a DataReader with its
 * SubscriptionMatchedStatus. Both are stored by the constructor and returned by getSource and
 * getStatus, and getEnvironment defers to CafeParticipantFactory. clone keeps the same reader and
 * builds an independent copy of the status, so counter changes on one event do not show in the
 * other.
 */
package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.domain.CafeParticipantFactory;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;

public final class SubscriptionMatchedEventImpl<TYPE> extends SubscriptionMatchedEvent<TYPE>{

    private static final long serialVersionUID = 2375756281547788321L;

    SubscriptionMatchedStatus status;

    public SubscriptionMatchedEventImpl(DataReader<TYPE> source, SubscriptionMatchedStatus status)
    {
        super(source);
        this.status=status;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();

    }

    @Override
    public final SubscriptionMatchedStatus getStatus()
    {
        return status;
    }

    @Override
    public final SubscriptionMatchedEvent<TYPE> clone() {
        // The copy carries all four counters and the publication handle but not the flag. A
        // non-null status is required.
        return new  SubscriptionMatchedEventImpl<TYPE>(getReader(), (SubscriptionMatchedStatus)  new SubscriptionMatchedStatusImpl(status));
    }

    @SuppressWarnings("unchecked")
    private DataReader<TYPE> getReader() {
        // The cast holds because the constructor accepts only a DataReader<TYPE> as the source.
        return (DataReader<TYPE>) source;
    }

    @Override
    public final Entity getSource() {
        return getReader();
    }

}
