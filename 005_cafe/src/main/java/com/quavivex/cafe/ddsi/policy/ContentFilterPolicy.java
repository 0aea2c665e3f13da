package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.DataReader;

/**
 * Wraps a DataReader.Filter. Each withFilter call yields a new instance, leaving this one
 * unchanged.
 */
public final class ContentFilterPolicy extends QosPolicyBase implements ContentFilter {
	
	private static final long serialVersionUID = -5612187798852747280L;
	
	/**
	 * Null by default, which means no filter.
	 */
	DataReader.Filter<?> filter = null;
	
	/**
	 * Gets the filter of this <code>ContentFilterPolicy</code>.
     * 
     * @return the filter, or <code>null</code> if none is set.
     */
	@Override
	public final DataReader.Filter<?> getFilter() {
		return filter;
	}

	/**
     * Creates a new <code>ContentFilterPolicy</code> with the given
     * <code>filter</code>.
     * 
     * @param filter
     *              the <code>DataReader.Filter</code> to apply
     *              
     * @return
     *              the resulting <code>ContentFilter</code>
     */
	@Override
	public final ContentFilter withFilter(DataReader.Filter<?> filter) {
		ContentFilterPolicy policy;
		policy = new ContentFilterPolicy();
		
		// Stores the caller's filter by reference, not a copy. Passing null gives the same state
		// as the default.
		policy.filter = filter;
		return policy; 
	}

	@Override
	public final void readFrom(final ChannelBuffer buffer) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public final void writeTo(final ChannelBuffer buffer) {
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final int getPolicyId() {
		// None
		return 0;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return ContentFilter.class;
	}
	
}
