package com.quavivex.cafe.core.event;

import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReader;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Subscription matched event for the sub package.
 * Instances of this class or its subclasses can be used to propagate dynamic
 * communication status changes associated with the Subscription.
 * This class is parametrized type of the data, and the related reader. 
 */
public final class SubscriptionMatchedEventImpl<TYPE> extends SubscriptionMatchedEvent
{
    private static final long serialVersionUID = 2375756281547788321L;
    /**
     * Held by reference; getStatus returns this exact object, so later changes to it show through
     * the event.
     */
    SubscriptionMatchedStatus status;

    public SubscriptionMatchedEventImpl(DataReader<TYPE> reader, SubscriptionMatchedStatus status)
    {
        super(reader);
        this.status = status;
    }

    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final SubscriptionMatchedStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final SubscriptionMatchedEvent<TYPE> clone()
    {
        // The clone shares the reader but owns a status copy, so resetting one leaves the other's
        // counts alone. A null status makes this throw NullPointerException.
        return new SubscriptionMatchedEventImpl<TYPE>(this.getReader(), 
                new SubscriptionMatchedStatusImpl(this.status));
    }

    private DataReader<TYPE> getReader()
    {
        // The cast holds because source is the reader given to super.
        return (DataReader<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        return (DataReader<TYPE>)this.source;
    }
}
