package com.quavivex.cafe.protobuf.sub;

import com.quavivex.cafe.sub.SampleImpl;

import java.util.ArrayList;
import java.util.ListIterator;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.sub.Sample;

/**
 * Iterates over DDS samples, converting each one to a protobuf sample
 * as it is returned.
 */
public final class ProtobufSampleIterator<PROTOBUF_TYPE, DDS_TYPE extends IDLEntity> extends SampleImpl.SampleIterator {
	private ListIterator<Sample<DDS_TYPE>> sampleIterator;
	private ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> converter;

	public ProtobufSampleIterator( final Sample.Iterator<DDS_TYPE> sampleIterator, ProtobufDataReader<PROTOBUF_TYPE, DDS_TYPE> converter ) {
		// The superclass receives an empty list only to satisfy its constructor. All navigation
		// methods are overridden to use the DDS iterator instead.
		super( new ArrayList<Sample<PROTOBUF_TYPE>>() );
		this.sampleIterator = sampleIterator;
		this.converter = converter;	
	}

	@Override
	public final boolean hasNext() {
		return sampleIterator.hasNext();
	}

	@Override
	public final Sample<PROTOBUF_TYPE> nextSample() {
		// Conversion happens on each call, so stepping back and forth over one sample converts it
		// again each time.
		return converter.toProtobufSample( sampleIterator.next() );
	}

	@Override
	public final boolean hasPrevious() {
		return sampleIterator.hasPrevious();
	}

	@Override
	public final Sample<PROTOBUF_TYPE> previousSample() {
		return converter.toProtobufSample( sampleIterator.previous() );
	}

	@Override
	public final int nextIndex() {
		// Indices come from the DDS iterator and match positions in the DDS sample sequence.
		return sampleIterator.nextIndex();
	}

	@Override
	public final int previousIndex() {
		return sampleIterator.previousIndex();
	}

	@Override
	public final Object previous() {
		return previousSample();
	}

	/**
	 * The untyped next and previous delegate to the typed methods, so both paths return converted
	 * samples.
	 */
	@Override
	public final Object next() {
		return nextSample();
	}
}
