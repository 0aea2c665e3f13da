/*
 * Holds a flag and two delays for a writer's instance lifecycle, true and two infinite durations
 * by default, and encodes them as a boolean, three zero bytes and two DurationCodec durations. The
 * only public with method, withAutDisposeUnregisteredInstances, copies all fields through the
 * private constructor and changes the flag, while readFrom updates this instance. Whether readFrom
 * takes the delays depends on a short read from just before the buffer's reader position, so the
 * caller must already have read those bytes.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.WriterDataLifecycle;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;

public class WriterDataLifecyclePolicy extends AbstractPolicy implements WriterDataLifecycle {
	private static final long serialVersionUID = 4041392486014481733L;
    boolean autDisposeUnregisteredInstances;
    Duration autoPurgeSuspendedSamplesDelay;
    Duration autoUnregisterInstanceDelay = Duration.infiniteDuration(getEnvironment());
	
	public WriterDataLifecyclePolicy() {
		autDisposeUnregisteredInstances = true;
		autoPurgeSuspendedSamplesDelay = Duration.infiniteDuration(getEnvironment());
		autoUnregisterInstanceDelay = Duration.infiniteDuration(getEnvironment());
	}
	
	/**
	 * Relies on the private getters to copy both delays; the Duration objects are shared, not
	 * rebuilt.
	 */
	private WriterDataLifecyclePolicy(WriterDataLifecyclePolicy other) {
		autDisposeUnregisteredInstances = other.isAutDisposeUnregisteredInstances();
		autoPurgeSuspendedSamplesDelay = other.getAutoPurgeSuspendedSamplesDelay();
		autoUnregisterInstanceDelay = other.getAutoUnregisterInstanceDelay();
	}
	
    @Override
	public boolean isAutDisposeUnregisteredInstances() {
		return autDisposeUnregisteredInstances;
	}

	/**
	 * @return the autoPurgeSuspendedSamplesDelay
	 */
	private Duration getAutoPurgeSuspendedSamplesDelay() {
		return autoPurgeSuspendedSamplesDelay;
	}


	/**
	 * @return the autoUnregisterInstanceDelay
	 */
	private Duration getAutoUnregisterInstanceDelay() {
		return autoUnregisterInstanceDelay;
	}

	@Override
	public WriterDataLifecycle withAutDisposeUnregisteredInstances(
			boolean value) {
		WriterDataLifecyclePolicy w = new WriterDataLifecyclePolicy(this);
		w.autDisposeUnregisteredInstances = value;
		return w;
	}

	private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(
			Duration value) {
		WriterDataLifecyclePolicy w = new WriterDataLifecyclePolicy(this);
		w.autoPurgeSuspendedSamplesDelay = value;
		return w;
	}

	private WriterDataLifecycle withAutoPurgeSuspendedSamplesDelay(long delay, TimeUnit unit) {
		WriterDataLifecyclePolicy w = new WriterDataLifecyclePolicy(this);
		w.autoPurgeSuspendedSamplesDelay = Duration.newDuration(delay, unit, getEnvironment());
		return w;
	}
	
	private WriterDataLifecycle withAutoUnregisterInstanceDelay(Duration value) {
		WriterDataLifecyclePolicy w = new WriterDataLifecyclePolicy(this);
		w.autoUnregisterInstanceDelay = value;
		return w;
	}

	private WriterDataLifecycle withAutoUnregisterInstanceDelay(long delay, TimeUnit unit) {
		WriterDataLifecyclePolicy w = new WriterDataLifecyclePolicy(this);
		w.autoUnregisterInstanceDelay = Duration.newDuration(delay, unit, getEnvironment());
		return w;
	}
		
	@Override
	public final void readFrom(ChannelBuffer is) {
		// Peeks, without moving the reader index, at the two bytes directly before it, so this
		// must run after the caller has consumed them.
		short id = is.getShort(is.readerIndex() - 2);
		autDisposeUnregisteredInstances = BooleanCodec.getInstance().readBoolean(is);
		// Skips the three bytes writeTo emits after the boolean so that the next read lines up.
		is.skipBytes(3);
		// When the peeked short is not 0x14 the delays are not read and keep their current values.
		if(id == 0x14) {
			autoPurgeSuspendedSamplesDelay = DurationCodec.getInstance().readDuration(is);
			autoUnregisterInstanceDelay = DurationCodec.getInstance().readDuration(is);
		}
	}

	@Override
	public final void writeTo(ChannelBuffer os) {
		BooleanCodec.getInstance().writeBoolean(os, autDisposeUnregisteredInstances);
		os.writeByte(0);
		os.writeByte(0);
		os.writeByte(0);
		// Both delays are always written, in the order readFrom reads them: the purge delay, then
		// the unregister delay.
		DurationCodec.getInstance().writeDuration(os, autoPurgeSuspendedSamplesDelay);
		DurationCodec.getInstance().writeDuration(os, autoUnregisterInstanceDelay);
	}

	@Override
	public final int getPolicyId() {
		return 0x8003;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return WriterDataLifecycle.class;
	}
}
