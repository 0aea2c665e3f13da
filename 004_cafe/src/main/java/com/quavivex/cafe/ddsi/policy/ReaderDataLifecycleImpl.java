/*
 * Holds the reader data lifecycle policy: two auto-purge delays and an invalid-sample visibility
 * kind. Each with* method copies the current instance through the private constructor, changes one
 * field and leaves the receiver untouched. By contrast, read() overwrites fields in place from a
 * buffer. write() emits the fields in the same order that read() expects: two durations, then the
 * visibility kind as an enum.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.EnumSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.ReaderDataLifecycle;

public class ReaderDataLifecycleImpl extends QoSPolicyImpl implements
		ReaderDataLifecycle {
	/**
	 * The wire values are the ordinals: NO_INVALID_SAMPLES is 0, MINIMUM_INVALID_SAMPLES is 1 and
	 * ALL_INVALID_SAMPLES is 2, and read() maps them back case by case.
	 */
	public enum InvalidSampleVisibilityKind {
	    NO_INVALID_SAMPLES,
	    MINIMUM_INVALID_SAMPLES,
	    ALL_INVALID_SAMPLES
	};
	
	private static final long serialVersionUID = -499056920780169396L;

	Duration autoPurgeNoWriterSamplesDelay;
	Duration autoPurgeDisposedSamplesDelay;
	InvalidSampleVisibilityKind invalidSampleVisibility;

	public ReaderDataLifecycleImpl() {
		autoPurgeNoWriterSamplesDelay = Duration.infiniteDuration(getEnvironment());
		autoPurgeDisposedSamplesDelay = Duration.infiniteDuration(getEnvironment());
		invalidSampleVisibility = InvalidSampleVisibilityKind.MINIMUM_INVALID_SAMPLES;
	}

	/**
	 * Copies field references, so the new instance shares the same Duration objects as qos.
	 */
	private ReaderDataLifecycleImpl(ReaderDataLifecycleImpl qos) {
		autoPurgeNoWriterSamplesDelay = qos.getAutoPurgeNoWriterSamplesDelay();
		autoPurgeDisposedSamplesDelay = qos.getAutoPurgeDisposedSamplesDelay();
		invalidSampleVisibility = qos.getInvalidSampleVisibility();
	}

	@Override
	public Duration getAutoPurgeNoWriterSamplesDelay() {
		return autoPurgeNoWriterSamplesDelay;
	}

	@Override
	public Duration getAutoPurgeDisposedSamplesDelay() {
		return autoPurgeDisposedSamplesDelay;
	}

	public InvalidSampleVisibilityKind getInvalidSampleVisibility() {
		return invalidSampleVisibility;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(
			Duration autoPurgeNoWriterSamplesDelay) {
		ReaderDataLifecycleImpl result = new ReaderDataLifecycleImpl(this);
		result.autoPurgeNoWriterSamplesDelay = autoPurgeNoWriterSamplesDelay;
		return result;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeNoWriterSamplesDelay(
			long autoPurgeNoWriterSamplesDelay, TimeUnit unit) {
		ReaderDataLifecycleImpl result = new ReaderDataLifecycleImpl(this);
		result.autoPurgeNoWriterSamplesDelay = Duration.newDuration(autoPurgeNoWriterSamplesDelay, unit,getEnvironment());
		return result;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(
			Duration autoPurgeDisposedSamplesDelay) {
		ReaderDataLifecycleImpl result = new ReaderDataLifecycleImpl(this);
		result.autoPurgeDisposedSamplesDelay = autoPurgeDisposedSamplesDelay;
		return result;
	}

	@Override
	public ReaderDataLifecycle withAutoPurgeDisposedSamplesDelay(
			long autoPurgeDisposedSamplesDelay, TimeUnit unit) {
		ReaderDataLifecycleImpl result = new ReaderDataLifecycleImpl(this);
		result.autoPurgeDisposedSamplesDelay = Duration.newDuration(autoPurgeDisposedSamplesDelay,unit,getEnvironment());
		return result;
	}

	public ReaderDataLifecycle withInvalidSampleVisibility(
			InvalidSampleVisibilityKind invalidSampleVisibility) {
		ReaderDataLifecycleImpl result = new ReaderDataLifecycleImpl(this);
		result.invalidSampleVisibility = invalidSampleVisibility;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// Reads the parameter length from the two bytes just before the reader index. The caller
		// must therefore have consumed the parameter header and left the index at the start of the
		// value.
		short paramLength = buffer.getShort(buffer.readerIndex( ) - 2);
		autoPurgeNoWriterSamplesDelay = DurationSerializer.GetInstance().readValue(buffer);
		autoPurgeDisposedSamplesDelay = DurationSerializer.GetInstance().readValue(buffer);

		// Only a 20-byte value carries the visibility kind; for any other length the field keeps
		// whatever value it already had.
		if (paramLength == 20) {
			int invalidSampleVisibilityKind = EnumSerializer.read(buffer);
			
			switch (invalidSampleVisibilityKind) {
				case 0:
					invalidSampleVisibility = InvalidSampleVisibilityKind.NO_INVALID_SAMPLES;
					break;
				case 2:
					invalidSampleVisibility = InvalidSampleVisibilityKind.ALL_INVALID_SAMPLES;
					break;
				// Unknown codes fall back to MINIMUM_INVALID_SAMPLES, the same as code 1.
				case 1:
				default:
					invalidSampleVisibility = InvalidSampleVisibilityKind.MINIMUM_INVALID_SAMPLES;
					break;
			}
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		DurationSerializer.GetInstance().writeValue(buffer,autoPurgeNoWriterSamplesDelay);
		DurationSerializer.GetInstance().writeValue(buffer,autoPurgeDisposedSamplesDelay);
		
		// Always written, so the output includes the visibility field that read() accepts only
		// when the length is 20.
		EnumSerializer.write(buffer,invalidSampleVisibility.ordinal());
	}

	@Override
	public int PID() {
		return PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return ReaderDataLifecycle.class;
	}
}
