/*
 * Wraps a DDS sample iterator so that callers walk protobuf samples. Moves and index queries go
 * straight to the wrapped iterator. Each sample it returns is converted by the given reader's
 * toProtobufSample when it is fetched. remove, set and add always throw.
 */
package com.quavivex.cafe.protobuf.sub;

import java.io.IOException;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.sub.Sample;

/**
 * Iterates over DDS samples, converting each one to a protobuf sample
 * as it is returned.
 */
public final class ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity> implements Sample.Iterator<PROTOBUF_TYPE> {
	private Sample.Iterator<DDS_TYPE> sampleIterator;
	/**
	 * Used only for its toProtobufSample conversion, not for reading.
	 */
	private ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> converter;

	public ProtobufSampleIterator( final Sample.Iterator<DDS_TYPE> sampleIterator, ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> converter ) {
		this.sampleIterator = sampleIterator;
		this.converter = converter;	
	}

	@Override
	public final boolean hasNext() {
		return sampleIterator.hasNext();
	}

	public final Sample<PROTOBUF_TYPE> nextSample() {
		// Conversion runs on every fetch, so visiting the same position twice, by next and then
		// previous, converts that DDS sample again.
		return converter.toProtobufSample( sampleIterator.next() );
	}

	@Override
	public final boolean hasPrevious() {
		return sampleIterator.hasPrevious();
	}

	public final Sample<PROTOBUF_TYPE> previousSample() {
		return converter.toProtobufSample( sampleIterator.previous() );
	}

	@Override
	public final int nextIndex() {
		return sampleIterator.nextIndex();
	}

	@Override
	public final int previousIndex() {
		return sampleIterator.previousIndex();
	}

	/**
	 * Both previous and next route through previousSample and nextSample, so the two entry points
	 * share one conversion path.
	 */
	@Override
	public final Sample<PROTOBUF_TYPE> previous() {
		return previousSample();
	}

	@Override
	public final Sample<PROTOBUF_TYPE> next() {
		return nextSample();
	}

	/**
	 * Closing closes the DDS iterator; the iterator cannot change the samples, as in the PSM.
	 */
	@Override
	public final void close() throws IOException {
		sampleIterator.close();
	}

	@Override
	public final void remove() {
		// Thrown whatever the iterator's position.
		throw new UnsupportedOperationException("As specified in PSM");
	}

	@Override
	public final void set(Sample<PROTOBUF_TYPE> sample) {
		throw new UnsupportedOperationException("As specified in PSM");
	}

	@Override
	public final void add(Sample<PROTOBUF_TYPE> sample) {
		throw new UnsupportedOperationException("As specified in PSM");
	}
}
