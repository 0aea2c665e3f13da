package com.quavivex.cafe.protobuf.sub;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.sub.Filter;

/**
 * Filter that translates dds types to protobuf and calls the selector's filter.
 */
final class ProtobufSelectorFilter<DDS_TYPE> implements Filter<DDS_TYPE> {

    /**
     * The filter is looked up on the selector at each match, so it always uses the selector's
     * current filter.
     */
    final ProtobufSelector selector;

    ProtobufSelectorFilter(ProtobufSelector selector) {
        this.selector = selector;
    }

    /**
     * Each candidate is converted to protobuf before the filter sees it. params are passed through
     * unchanged.
     */
    private boolean matchDds(IDLEntity data, Object... params) {
        return selector.filter.match(selector.reader.protobufTypeSupport.ddsToProtobuf(data), params);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.omg.dds.sub.DataReader.Filter#match(java.lang.Object,
     * java.lang.Object[])
     */
    @Override
    public boolean match(DDS_TYPE data, Object... params) {
        // data comes from the inner reader and must be an IDLEntity.
        return matchDds((IDLEntity) data, params);

    }

}
