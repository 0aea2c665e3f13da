/*
 * Adapts a user filter written for protobuf values so the inner IDL reader can run it: each IDL
 * sample is converted through the owning reader's type support and passed, with unchanged
 * parameters, to the user filter.
 */
package com.quavivex.cafe.protobuf.sub;

import org.omg.CORBA.portable.IDLEntity;
import org.omg.dds.sub.Filter;

/**
 * Filter that translates dds types to protobuf and calls original filter.
 */
final class ProtobufFilterWrapper<DDS_TYPE> implements Filter<DDS_TYPE> {

    final Filter filter;

    final ProtobufDataReader reader;

    ProtobufFilterWrapper(ProtobufDataReader reader, Filter filter) {
        this.reader = reader;
        this.filter = filter;

    }
    private boolean matchDds(IDLEntity data,
            Object... params) {
        // Converts the sample again on every call; nothing is cached.
        return filter.match(reader.protobufTypeSupport.ddsToProtobuf(data), params);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.omg.dds.sub.DataReader.Filter#match(java.lang.Object,
     * java.lang.Object[])
     */
    @Override
    public boolean match(DDS_TYPE data, Object... params) {
        return matchDds((IDLEntity) data, params);

    }

}
