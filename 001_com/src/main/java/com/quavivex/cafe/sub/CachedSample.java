/*
 * Wraps one received cache change together with its decoded value, a read state and a local
 * creation time. When no value is passed in, the constructor decodes the change's serialized
 * payload by calling a supplied static method, then clears the change's data value. Samples sort
 * by writer timestamp, falling back to creation time. Ties are broken by creation time, then by
 * sequence number for the same writer, then by identity hash.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.core.ClockImpl;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.PayloadHeaderBuffer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.omg.dds.core.Time;
import org.omg.dds.sub.SampleState;

public final class CachedSample<TYPE> implements Serializable, Comparable {
	private static final long serialVersionUID = -5104597314308042827L;

	private CacheChange change;
	private TYPE data;
	private SampleState sampleState = SampleState.NOT_READ;
	private Time sampleCreationTime;

	public CachedSample(final Method stdMethod, final CacheChange queueEntry, final TYPE data) {
		this.change = queueEntry;
		this.data = data;
		// Taken before any decoding; it is the ordering key when the change has no writer
		// timestamp, and the second tie-breaker.
		this.sampleCreationTime = ClockImpl.now();
		// Decoding runs only when the caller gave no value and both a method and a change exist;
		// otherwise the given value, possibly null, is kept.
		if (data == null && stdMethod != null && queueEntry != null) {
			if (queueEntry.getData_value() == null || !queueEntry.getData_value().isValid() ||
				queueEntry.getData_value().getSerializedPayload() == null) {
				this.data = null;
			} else {
				// Decode the serialized payload with the supplied static method, then drop the raw payload.
				PayloadHeaderBuffer in = null;
				try {
					// Rewinds the payload so decoding starts at its beginning even if it was read
					// before.
					queueEntry.getData_value().getSerializedPayload().resetReaderIndex();
					in = new PayloadHeaderBuffer(queueEntry.getData_value().getSerializedPayload().toByteBuffer());
					// The method is invoked with a null receiver, so it must be static and accept
					// a PayloadHeaderBuffer; any exception it or reflection throws is wrapped
					// below.
					this.data = (TYPE) stdMethod.invoke(null, in);
				} catch (final Exception e) {
					throw new RuntimeException("Unable to decode sample", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (final IOException e) {
							throw new RuntimeException("Decoding sample : problem closing stream");
						}
					}
				}
				// Once decoded, the raw payload is dropped, so another CachedSample built from the
				// same change finds a null data value and gets null data.
				this.change.setData_value(null);
			}
		}
	}

	protected final SampleState getSampleState() {
		return this.sampleState;
	}

	protected final void setSampleState(final SampleState sampleState) {
		this.sampleState = sampleState;
	}

	public final CacheChange getChange() {
		return this.change;
	}

	public final synchronized TYPE getData() {
		return this.data;
	}

	public final Time getSourceTimestamp() {
		// Returns a time of -1 when there is no change or the writer sent no timestamp.
		return (this.change != null) && (this.change.getWriterTimestamp() != null) ? this.change.getWriterTimestamp() : new TimeImpl(-1L);
	}

	final Time getOrderingTime() {
		return (this.change != null) && (this.change.getWriterTimestamp() != null) ? this.change.getWriterTimestamp() : this.sampleCreationTime;
	}

	private int compareOrdering(final CachedSample<TYPE> other) {
		if (System.identityHashCode(this) == System.identityHashCode(other)) {
			return 0;
		}

		int temp;

		if ((temp = this.getOrderingTime().compareTo(other.getOrderingTime())) != 0) {
			return temp;
		}

		if ((temp = this.sampleCreationTime.compareTo(other.sampleCreationTime)) != 0) {
			return temp;
		}

		// Same writer: the higher sequence number sorts later, so 7 against 5 gives 1 and 5
		// against 7 gives -1.
		if (this.change.getWriterInstanceHandle().equals(other.change.getWriterInstanceHandle())) {
			return this.change.getSequenceNumber() > other.change.getSequenceNumber() ? 1 : -1;
		}

		// Last resort between different writers with equal times; the identity hashes give each
		// pair of distinct objects a nonzero order.
		return System.identityHashCode(this) > System.identityHashCode(other) ? 1 : -1;
	}

	@Override
	public final int compareTo(final Object other) {
		// An argument that is not a CachedSample throws ClassCastException.
		return this.compareOrdering((CachedSample<TYPE>) other);
	}
}
