/*
 * Holds one received cache change on the reader side with its read state and a creation time
 * stamped when the record is built. getData decodes the serialized payload on first call through
 * the given static decode method and caches the result. The timestamps feed compareTo, which
 * orders records by writer timestamp and falls back to creation time.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.core.DdsiTime;
import com.quavivex.cafe.ddsi.core.FixedTime;
import com.quavivex.cafe.ddsi.utils.EncapsulatedCdrPayload;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.omg.dds.core.Time;
import org.omg.dds.sub.SampleState;

public final class SampleRecord<TYPE> implements Serializable, Comparable{

	private static final long serialVersionUID = -5104597314308042827L;

	/**
	 * Transient, so after deserialization it is null and getData returns only whatever data the
	 * record already held.
	 */
	private final transient Method decodeMethod;
	private CacheChange change;
	private SampleState sampleState;
	private TYPE data;
	private Time sampleCreationTime;

	public SampleRecord(Method decodeMethod, CacheChange change, TYPE data) {
		this.sampleState = SampleState.NOT_READ;
		this.decodeMethod = decodeMethod;
		this.change = change;
		this.data = data;
		// Local creation time, used as the timestamp fallback and the ordering tie-breaker.
		this.sampleCreationTime = DdsiTime.now();
	}

	protected final SampleState getSampleState() {
		return sampleState;
	}

	protected final void setSampleState(SampleState sampleState) {
		this.sampleState = sampleState;
	}

	protected final CacheChange getCacheChange() {
		return this.change;
	}

	/**
	 * Synchronized so concurrent callers decode at most once; a missing payload returns null
	 * without caching, and decode failures are wrapped in RuntimeException.
	 */
	public synchronized final TYPE getData(){
		if(data == null){
			if((decodeMethod != null) && (change != null)){
				EncapsulatedCdrPayload payload = null;
				try{
					if(change.getData_value() == null){
						return null;
					}
					if(change.getData_value().getSerializedPayload()== null){
						return null;
					}
					// Rewinds the payload buffer so decoding starts at its beginning even if it
					// was read before.
					change.getData_value().getSerializedPayload().resetReaderIndex();
					payload = new EncapsulatedCdrPayload(change.getData_value().getSerializedPayload().toByteBuffer());
					// invoke with a null target requires a static method taking the payload.
					data = (TYPE)decodeMethod.invoke(null, payload);
				} catch (Exception e){
					throw new RuntimeException("Unable to decode sample", e);
				}finally{
					if(payload != null){
						try {
							payload.close();
						} catch (IOException e) {
							throw new RuntimeException("Decoding sample : problem closing stream");
						}
					}
				}
			}
		}
		return data;
	}

	public final Time getSourceTimestamp() {
		if(this.change != null && this.change.getWriterTimestamp() != null){
			return this.change.getWriterTimestamp();
		}
		return new FixedTime(-1L);
	}

	/**
	 * Unlike getSourceTimestamp, falls back to the creation time so ordering compares real times.
	 */
	final Time getTimestamp(){
		if(this.change != null && this.change.getWriterTimestamp() != null){
			return this.change.getWriterTimestamp();
		}
		return sampleCreationTime;
	}

	private int compareSamples(SampleRecord<TYPE> pOldSample) {

		int result;

		result = this.getTimestamp().compareTo(pOldSample.getTimestamp());
		if (result != 0) {
			return result;
		}
		result = this.sampleCreationTime.compareTo(pOldSample.sampleCreationTime);
		if (result != 0) {
			return result;
		}

		// Equal on both keys still returns 1, e.g. two records with the same writer timestamp and
		// creation time each compare greater than the other.
		return 1;
	}

	@Override
	public final int compareTo(Object o) {
		return this.compareSamples((SampleRecord)o);
	}

}
