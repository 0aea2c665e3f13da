/*
 * Presents one cached sample as a Sample. The payload, source timestamp and publication handle
 * come from the CachedSample, while the sample, view and instance states and the instance handle
 * come from the SampleInfo. The nested iterator exposes a sample list read-only, and the
 * generation and rank queries throw UnsupportedOperationException.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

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

public final class SampleImpl<TYPE> implements Sample<TYPE> {
	/**
	 * Wraps the list's ListIterator. Navigation delegates to it, every mutation throws
	 * UnsupportedOperationException, and close has nothing to release.
	 */
	public static class SampleIterator<ITERTYPE> implements Sample.Iterator {
		private ListIterator<Sample<ITERTYPE>> listIterator;

		public SampleIterator(final List<Sample<ITERTYPE>> samples) {
			this.listIterator = samples.listIterator();
		}

		@Override
		public boolean hasNext() {
			return listIterator.hasNext();
		}

		public Sample<ITERTYPE> nextSample() {
			return listIterator.next();
		}

		@Override
		public boolean hasPrevious() {
			return listIterator.hasPrevious();
		}

		public Sample<ITERTYPE> previousSample() {
			return listIterator.previous();
		}

		@Override
		public int nextIndex() {
			return listIterator.nextIndex();
		}

		@Override
		public int previousIndex() {
			return listIterator.previousIndex();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		@Override
		public void set(final Sample sample) {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		@Override
		public void add(final Sample sample) {
			throw new UnsupportedOperationException("As specified in PSM");
		}

		/**
		 * The Object-typed overloads route to the Sample-typed ones, which throw, so these throw
		 * too.
		 */
		@Override
		public void add(Object e) {
			add((Sample) e);
		}

		@Override
		public void set(Object e) {
			set((Sample) e);
		}

		@Override
		public Object previous() {
			return previousSample();
		}

		/**
		 * Returns the underlying iterator's next element, which throws NoSuchElementException past
		 * the end.
		 */
		@Override
		public Object next() {
			return nextSample();
		}

		@Override
		public void close() throws IOException {
			// Nothing to release.
		}
	}

	private static final long serialVersionUID = -800629488518867026L;
	private CachedSample<TYPE> sampleData;
	private SampleInfo sampleInfo;

	/**
	 * Stores both references as given, without copying them.
	 */
	public SampleImpl(final CachedSample<TYPE> sampleData, final SampleInfo sampleInfo) {
		this.sampleData = sampleData;
		this.sampleInfo = sampleInfo;
	}

	public final CachedSample<TYPE> getSampleData() {
		return this.sampleData;
	}

	public final SampleInfo getSampleInfo() {
		return this.sampleInfo;
	}

	@Override
	public final ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public final TYPE getData() {
		return this.sampleData.getData();
	}

	@Override
	public final SampleState getSampleState() {
		return this.sampleInfo.sampleState;
	}

	@Override
	public final ViewState getViewState() {
		return this.sampleInfo.viewState;
	}

	@Override
	public final InstanceState getInstanceState() {
		return this.sampleInfo.instanceState;
	}

	@Override
	public final Time getSourceTimestamp() {
		return this.sampleData.getSourceTimestamp();
	}

	@Override
	public final InstanceHandle getInstanceHandle() {
		return this.sampleInfo.instanceHandle;
	}

	@Override
	public final InstanceHandle getPublicationHandle() {
		// The publication handle is the writer instance handle recorded on the cached sample's
		// change.
		return this.sampleData.getChange().getWriterInstanceHandle();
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
	 * Shallow copy: a new wrapper sharing the same cached sample and info objects.
	 */
	@Override
	public final Sample<TYPE> clone() {
		return new SampleImpl<TYPE>(this.sampleData, this.sampleInfo);
	}

}
