package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.Filter;

/**
 * Defines a content filter for DataReader. Note that combinations of a filter,
 * sample_states, view_states, and instance_states determine what is available
 * on the DataReader. These are orthogonal.
 */
public class ContentFilterImpl extends QoSPolicyImpl implements ContentFilter {
	private static final long serialVersionUID = -5612187798852747280L;
	/**
	 * Stays null until withFilter supplies a filter on a new instance.
	 */
	Filter<?> filter = null;

	/**
	 * {@inheritDoc }
	 */
	@Override
	public Filter<?> getFilter() {
		return filter;
	}

	/**
	 * {@inheritDoc }
	 * The filter is not copied.
	 */
	@Override
	public ContentFilter withFilter(Filter<?> filter) {
		// A new instance is returned, so this one is left unchanged.
		ContentFilterImpl result = new ContentFilterImpl();
		result.filter = filter;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		// This policy has no wire form here. read and write always throw, and PID() returns 0.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void write(ChannelBuffer buffer) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int PID() {
		return 0;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return ContentFilter.class;
	}
}
