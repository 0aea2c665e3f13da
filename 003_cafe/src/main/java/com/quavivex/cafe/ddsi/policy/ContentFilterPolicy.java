/*
 * Holds a DataReader filter as a content-filter QoS policy whose policy class is ContentFilter.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.ContentFilter;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.sub.DataReader;

public final class ContentFilterPolicy extends AbstractPolicy implements ContentFilter {
    private static final long serialVersionUID = -5612187798852747280L;
    /**
     * Package-private and null by default; getFilter returns this same reference.
     */
    DataReader.Filter<?> filter = null;

    @Override
    public final DataReader.Filter<?> getFilter() {
        return filter;
    }

    @Override
    public final ContentFilter withFilter(DataReader.Filter<?> filter) {
        ContentFilterPolicy copy = new ContentFilterPolicy();
        copy.filter = filter;
        return copy;
    }

    @Override
    public final void readFrom(ChannelBuffer source) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int getPolicyId() {
        return 0;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return ContentFilter.class;
    }

}
