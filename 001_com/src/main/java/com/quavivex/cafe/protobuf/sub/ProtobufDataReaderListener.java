package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.core.event.DataAvailableEventImpl;
import com.quavivex.cafe.core.event.LivelinessChangedEventImpl;
import com.quavivex.cafe.core.event.RequestedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.SubscriptionMatchedEventImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.event.LivelinessChangedEvent;
import org.omg.dds.core.event.RequestedDeadlineMissedEvent;
import org.omg.dds.core.event.RequestedIncompatibleQosEvent;
import org.omg.dds.core.event.SampleLostEvent;
import org.omg.dds.core.event.SampleRejectedEvent;
import org.omg.dds.core.event.SubscriptionMatchedEvent;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;

/**
 * Listener attached to the underlying DDS DataReader that forwards
 * its status events to a listener of the protobuf-typed DataReader,
 * reporting the protobuf DataReader as the event source.
 *
 * @see DataReader
 *
 * @param <PROTOBUF_TYPE> the protobuf data type of the forwarded events
 * @param <DDS_TYPE> the DDS data type of the received events
 */
public final class ProtobufDataReaderListener<PROTOBUF_TYPE, DDS_TYPE> implements DataReaderListener<DDS_TYPE> {
	protected ServiceEnvironment environment;
	protected DataReaderListener<PROTOBUF_TYPE> readerListener;
	protected DataReader<PROTOBUF_TYPE> reader;

	/**
	 * readerListener must be non-null before any forwarding callback fires, since each one calls
	 * it without a check.
	 */
	public ProtobufDataReaderListener(DataReaderListener<PROTOBUF_TYPE> readerListener, DataReader<PROTOBUF_TYPE> reader) {
		this.readerListener = readerListener;
		this.reader = reader;
	}

	@Override
	public final void onRequestedDeadlineMissed(RequestedDeadlineMissedEvent<DDS_TYPE> event) {
		// Each forwarding callback builds a fresh event whose source is the protobuf reader and
		// whose status is taken unchanged from the DDS event. The user listener therefore only
		// ever sees the protobuf reader.
		readerListener.onRequestedDeadlineMissed( new RequestedDeadlineMissedEventImpl(reader, event.getStatus()) );		
	}

	@Override
	public final void onRequestedIncompatibleQos(RequestedIncompatibleQosEvent<DDS_TYPE> event) {
		/* Not implemented... */
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final void onSampleRejected(SampleRejectedEvent<DDS_TYPE> event) {
		/* Not implemented... */
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final void onLivelinessChanged(LivelinessChangedEvent<DDS_TYPE> event) {
		// Liveliness changes are forwarded with the DDS status untouched; only the event source is
		// swapped.
		readerListener.onLivelinessChanged( new LivelinessChangedEventImpl(reader, event.getStatus()) );		
	}

	@Override
	public final void onDataAvailable(DataAvailableEvent<DDS_TYPE> event) {
		// The forwarded event carries only the status, not samples. A listener that reads through
		// the event source reads from the protobuf reader.
		readerListener.onDataAvailable( new DataAvailableEventImpl(reader, event.getStatus()) );				
	}

	@Override
	public final void onSubscriptionMatched(SubscriptionMatchedEvent<DDS_TYPE> event) {
		// Exceptions from the user listener are not caught here and propagate to the caller of
		// this callback.
		readerListener.onSubscriptionMatched( new SubscriptionMatchedEventImpl(reader, event.getStatus()) );		
	}

	@Override
	public final void onSampleLost(SampleLostEvent<DDS_TYPE> event) {
		/* Not implemented... */
		throw new UnsupportedOperationException("Not implemented");
	}
}
