package com.quavivex.cafe.protobuf.pub;

import com.quavivex.cafe.core.event.OfferedDeadlineMissedEventImpl;
import com.quavivex.cafe.core.event.PublicationMatchedEventImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.event.LivelinessLostEvent;
import org.omg.dds.core.event.OfferedDeadlineMissedEvent;
import org.omg.dds.core.event.OfferedIncompatibleQosEvent;
import org.omg.dds.core.event.PublicationMatchedEvent;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.DataWriterListener;

/**
 * Listener attached to the underlying DDS DataWriter that forwards
 * its status events to a listener of the protobuf-typed DataWriter,
 * reporting the protobuf DataWriter as the event source.
 *
 * @see DataWriter
 *
 * @param <PROTOBUF_TYPE> the protobuf data type of the forwarded events
 * @param <DDS_TYPE> the DDS data type of the received events
 */
public final class ProtobufDataWriterListener<PROTOBUF_TYPE, DDS_TYPE> implements DataWriterListener<DDS_TYPE> {
	
	protected ServiceEnvironment environment;
	protected DataWriterListener<PROTOBUF_TYPE> writerListener;
	protected DataWriter<PROTOBUF_TYPE> writer;

	/**
	 * All three arguments are stored as given; writerListener must be non-null before a forwarding
	 * callback runs, since those callbacks call it without a check.
	 */
	public ProtobufDataWriterListener(ServiceEnvironment environment, DataWriterListener<PROTOBUF_TYPE> writerListener, DataWriter<PROTOBUF_TYPE> writer) {
		this.environment = environment;
		this.writerListener = writerListener;
		this.writer = writer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onOfferedDeadlineMissed(OfferedDeadlineMissedEvent<DDS_TYPE> event) {
		// The event is rebuilt with the protobuf writer as its source, so the user listener sees
		// its own writer and not the DDS one; only the DDS status is carried over.
		// Exceptions thrown by the user listener are not caught here and propagate to whoever
		// invoked this callback.
		writerListener.onOfferedDeadlineMissed( new OfferedDeadlineMissedEventImpl(this.writer, event.getStatus()) );		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onOfferedIncompatibleQos(OfferedIncompatibleQosEvent<DDS_TYPE> event) {
		/* Not implemented */
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onLivelinessLost(LivelinessLostEvent<DDS_TYPE> event) {
		/* Not implemented */
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onPublicationMatched(PublicationMatchedEvent<DDS_TYPE> event) {
		// Same rewrapping as for deadline misses: the status passes through unchanged and the
		// source becomes the protobuf writer.
		writerListener.onPublicationMatched( new PublicationMatchedEventImpl(this.writer, event.getStatus()) );		
	}

	/**
	 * Get the service environment that is associated with this listener.
	 *
	 * @return the {@code ServiceEnvironment} that is associated with this
	 *         listener.
	 */
	private ServiceEnvironment getEnvironment() {
		return this.environment;
	}
}
