/*
 * A content-filter QoS policy that only carries a DataReader filter in memory. Read and write
 * always throw UnsupportedOperationException, getParameterId returns 0, and withFilter builds a
 * fresh policy instead of changing this one.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.DataReader;

/**
 * Placeholder content filter policy; it cannot be read from or written to
 * the wire.
 */
public final class ContentFilterPolicy extends BaseQosPolicy implements
		ContentFilter {

	private static final long serialVersionUID = -5612187798852747280L;

	/*
	 * The filter is not serialized with the policy.
	 */
	transient DataReader.Filter<?> filter = null;

	@Override
	public final DataReader.Filter<?> getFilter() {
		return filter;
	}

	@Override
	public final ContentFilter withFilter(DataReader.Filter<?> filter) {

		// The receiver is left unchanged; the new instance holds only the given filter, which may
		// be null.
		ContentFilterPolicy newPolicy = new ContentFilterPolicy();
		newPolicy.filter = filter;
		return newPolicy;
	}

	@Override
	public final void read(ChannelBuffer buffer) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final void write(ChannelBuffer buffer) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final int getParameterId() {
		return 0x0;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return ContentFilter.class;
	}
}
