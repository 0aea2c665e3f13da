/*
 * Presents one received sample through the DDS Sample interface by pairing a SampleRecord with a
 * SampleInfo, and supplies a list-backed iterator over such samples. Data and source timestamp
 * come from the record, which decodes lazily; sample, view and instance states and the instance
 * handle come from the info. The publication handle is the writer handle of the record's cache
 * change.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.domain.CafeParticipantFactory;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;

public final class ReadSample<TYPE> implements Sample<TYPE> {

	private static final long serialVersionUID = -800629488518867026L;

	private SampleRecord<TYPE> sampleData;
	private SampleInfo sampleInfo;

	/**
	 * Read-only cursor: navigation goes through a ListIterator over the given list, and every
	 * mutating method throws.
	 */
	public static final class SampleIterator<ITERTYPE> implements Sample.Iterator {

		private ListIterator<Sample<ITERTYPE>> cursor;

		/**
		 * Starts before the first element, so nextIndex is 0 and hasPrevious is false.
		 */
		protected SampleIterator(List<Sample<ITERTYPE>> list) {
			this.cursor = list.listIterator();
		}

		@Override
		public final boolean hasNext() {
			return cursor.hasNext();
		}

		private Sample<ITERTYPE> nextSample() {
			return cursor.next();
		}

		@Override
		public final boolean hasPrevious() {
			return cursor.hasPrevious();
		}

		private Sample<ITERTYPE> previousSample() {
			return cursor.previous();
		}

		@Override
		public final int nextIndex() {
			return cursor.nextIndex();
		}

		@Override
		public final int previousIndex() {
			return cursor.previousIndex();
		}

		@Override
		public final void close() throws IOException {
			// Nothing to release; the list is held only by reference.
			return;
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		public final void set(Sample sample) {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		public final void add(Sample sample) {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		/**
		 * The Object overloads cast and forward to the Sample versions, so they throw too; a
		 * non-Sample argument fails with ClassCastException first.
		 */
		@Override
		public final void add(Object o) {
			add((Sample) o);
		}

		@Override
		public final void set(Object o) {
			set((Sample) o);
		}

		@Override
		public final Object previous() {
			return previousSample();
		}

		@Override
		public final Object next() {
			return nextSample();
		}
	}

	public ReadSample(final SampleRecord<TYPE> sampleData, final SampleInfo sampleInfo) {
		this.sampleData = sampleData;
		this.sampleInfo = sampleInfo;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return CafeParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final TYPE getData() {
		return sampleData.getData();
	}

	@Override
	public final SampleState getSampleState() {
		return sampleInfo.sampleState;
	}

	@Override
	public final ViewState getViewState() {
		return sampleInfo.viewState;
	}

	@Override
	public final InstanceState getInstanceState() {
		return sampleInfo.instanceState;
	}

	@Override
	public final Time getSourceTimestamp() {
		// Falls back to a fixed time of -1 when the change carries no writer timestamp.
		return sampleData.getSourceTimestamp();
	}

	@Override
	public final InstanceHandle getInstanceHandle() {
		return sampleInfo.instanceHandle;
	}

	@Override
	public final InstanceHandle getPublicationHandle() {
		// Reads through the record's cache change, so the record must have one.
		return this.sampleData.getCacheChange().getWriterInstanceHandle();
	}

	@Override
	public final int getDisposedGenerationCount() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final int getNoWritersGenerationCount() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final int getSampleRank() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final int getGenerationRank() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final int getAbsoluteGenerationRank() {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * The copy shares the same SampleRecord and SampleInfo objects rather than copying them.
	 */
	@Override
	public final Sample<TYPE> clone() {
		return new ReadSample<TYPE>(this.sampleData, this.sampleInfo);
	}


}
