/*
 * Wraps a data reader and a liveliness-changed status as an event for listeners. The constructor
 * hands the reader to the superclass as the event source and keeps the given status. getStatus
 * returns that same object, and the environment always comes from the static factory. clone builds
 * a new event on the same reader with a field-by-field copy of the status, so counts later
 * assigned on one copy do not reach the other.
 */
package com.quavivex.cafe.core.event;

import org.omg.dds.core.Entity;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.sub.DataReader;
import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

/**
 * Liveliness changed event for the sub package.
 * Instances of this class or its subclasses can be used to propagate dynamic
 * communication status changes associated with the Subscription.
 */
public final class LivelinessChangedEventImpl<TYPE> extends LivelinessChangedEvent
{
    private static final long serialVersionUID = -3386843122462666421L;
    LivelinessChangedStatus status;

    public LivelinessChangedEventImpl(DataReader<TYPE> reader, LivelinessChangedStatus status)
    {
        super(reader);
        // The status is kept by reference, so changes made to it after construction show through
        // getStatus.
        this.status = status;
    }

    @Override
    public final ServiceEnvironment getEnvironment()
    {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final LivelinessChangedStatus getStatus()
    {
        return this.status;
    }

    @Override
    public final LivelinessChangedEvent<TYPE> clone()
    {
        return new LivelinessChangedEventImpl<TYPE>(this.getReader(), 
                new LivelinessChangedStatusImpl(this.status));
    }

    private DataReader<TYPE> getReader()
    {
        return (DataReader<TYPE>) this.source;
    }

    @Override
    public final Entity getSource()
    {
        // The stored source is cast back to a reader; the cast is unchecked because TYPE is erased
        // at run time.
        return (DataReader<TYPE>) this.source;
    }
}
