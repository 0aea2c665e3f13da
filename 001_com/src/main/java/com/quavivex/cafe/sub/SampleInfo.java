/*
 * Captures a sample's state together with its instance's view state, instance state and handle at
 * construction, so later changes to the instance do not alter it. Classes in the same package read
 * the fields directly.
 */
package com.quavivex.cafe.sub;

import java.io.Serializable;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;

public final class SampleInfo implements Serializable {

	private static final long serialVersionUID = -80270764719817525L;
	protected SampleState sampleState;
	protected ViewState viewState;
	protected InstanceState instanceState;
	protected InstanceHandle instanceHandle;

	/**
	 * A null instance gives NEW, ALIVE and a null handle.
	 */
	public SampleInfo(final SampleState sampleState, final ReaderHistoryCache.ReaderInstance<?> instance) {
		this.sampleState = sampleState;
		if (instance != null) {
			this.viewState = instance.viewState;
			this.instanceState = instance.instanceState;
			this.instanceHandle = instance.getHandle();
		} else {
			this.viewState = ViewState.NEW;
			this.instanceState = InstanceState.ALIVE;
			this.instanceHandle = null;
		}
	}
}
