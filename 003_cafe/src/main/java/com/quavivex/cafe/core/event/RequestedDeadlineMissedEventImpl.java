package com.quavivex.cafe.core.event;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.sub.DataReader;
import com.quavivex.cafe.core.status.RequestedDeadlineMissedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/*************************************************************
 * Instances of this class or its subclasses can be used to propagate dynamic
 * sub information associated with the Subscription.
 * This class is parametrized type of the data, and the related reader. 
 *************************************************************/
public final class RequestedDeadlineMissedEventImpl<TYPE> extends RequestedDeadlineMissedEvent 
{
    private static final long serialVersionUID = 9075276953099964375L;

    /**
     * Held by reference; getStatus returns this exact object, so later changes to it show through
     * the event.
     */
    RequestedDeadlineMissedStatus status;
    
    /**
     * Creates a new requested deadline missed event.
     * @param reader   the reader that has missed the deadline.
     * @param status   the status related to this event
     */
    public RequestedDeadlineMissedEventImpl(DataReader<TYPE> reader, RequestedDeadlineMissedStatus status)
    {
        super(reader);
        this.status = status;
    }
    
    @Override
    public final ServiceEnvironment getEnvironment()
    {
        // No environment is kept in the event. Each call asks the factory, so the result follows
        // whatever the factory returns at that moment.
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final RequestedDeadlineMissedStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final RequestedDeadlineMissedEvent<TYPE> clone()
    {
        // The clone shares the reader but owns a status copy with its own counters. A null status
        // makes this throw NullPointerException.
        return new RequestedDeadlineMissedEventImpl<TYPE>( this.getReader(), new RequestedDeadlineMissedStatusImpl(this.status));
    }

    private DataReader<TYPE> getReader()
    {
        // The cast holds because source is the reader given to super.
        return (DataReader<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        return (DataReader<TYPE>) this.source;
    }

}
