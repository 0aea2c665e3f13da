/*
 * Serializable per-sample metadata: the given sample state plus the view state, instance state and
 * handle copied once from the instance's cache entry.
 */
package com.quavivex.cafe.sub;

import java.io.Serializable;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;

public final class SampleInfo implements Serializable
{
	private static final long serialVersionUID = -80270764719817525L;

	protected SampleState sampleState;
	protected ViewState viewState;
	protected InstanceState instanceState;
	protected InstanceHandle instanceHandle;

	public SampleInfo(SampleState sampleState, KeyedReaderCache.InstanceCache<?> ic) {
		this.sampleState = sampleState;
		// Without a cache entry the sample reports a new, alive instance with a null handle.
		if (ic != null) {
    		this.viewState = ic.viewState;
    		this.instanceState = ic.instanceState;
    		this.instanceHandle = ic.getInstanceHandle();
		} else {
			this.viewState = ViewState.NEW;
			this.instanceState = InstanceState.ALIVE;
			this.instanceHandle = null;
		}
	}
}
