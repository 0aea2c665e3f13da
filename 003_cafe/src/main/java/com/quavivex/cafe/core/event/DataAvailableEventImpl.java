package com.quavivex.cafe.core.event;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;
import com.quavivex.cafe.core.status.DataAvailableStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Data availability event for the sub package.
 * Instances of this class or its subclasses can be used to propagate dynamic
 * SubscriberImpl information associated with the Subscription.
 * This class is parametrized type of the data, and the related reader.
 */
public final class DataAvailableEventImpl<TYPE> extends DataAvailableEvent
{
    private static final long serialVersionUID = 3388490430340908410L;
    /**
     * Held by reference, not copied: getStatus returns this same object, so later changes to it
     * show through the event.
     */
    DataAvailableStatus status;

    /**
     * Creates a new data available event.
     * @param reader the reader that has new data.
     * @param status  the status related to this event
     */
    public DataAvailableEventImpl(DataReader<TYPE> reader, DataAvailableStatus status)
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
    public final DataAvailableStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final DataAvailableEvent<TYPE> clone()
    {
        // The clone gets a new status object rather than a copy of this one, so its flag starts
        // false whatever this status holds.
        return new DataAvailableEventImpl<TYPE>(this.getReader(), new DataAvailableStatusImpl());
    }

    private DataReader<TYPE> getReader()
    {
        // The cast holds because source is the reader given to super in the constructor.
        return (DataReader<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        return (DataReader<TYPE>) this.source;
    }
}
