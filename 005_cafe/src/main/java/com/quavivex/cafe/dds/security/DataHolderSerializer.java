/*
 * Serializes a DataHolder as seven consecutive fields: class id string, string-property set,
 * binary-property set, string set, two byte arrays and a long array, each delegated to the
 * matching shared codec. readValue and writeValue must keep the same field order, because nothing
 * on the wire marks where one field ends except each codec's own length or count prefix. Null sets
 * and arrays are written as empty, so they come back empty rather than null.
 */
package com.quavivex.cafe.dds.security;

import java.util.Set;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.Property;

public class DataHolderSerializer extends ParameterCodec<DataHolder> {

    private static final DataHolderSerializer instance = new DataHolderSerializer();

    private DataHolderSerializer() {
    }

    public static DataHolderSerializer GetInstance() {
        return instance;
    }

    @Override
    public DataHolder readValue(ChannelBuffer buffer) {
        String classId = StringParameter.getInstance().readString(buffer);
        Set<Property> stringProperties = PropertySetSerializer.GetInstance().readValue(buffer);
        Set<BinaryProperty> binaryProperties = BinaryPropertySetSerializer.GetInstance().readValue(buffer);
        Set<String> stringValues = StringSetSerializer.GetInstance().readValue(buffer);
        // Both byte arrays share one format, so swapping these two reads would silently exchange
        // binaryValue1 and binaryValue2.
        byte[] binaryValue1 = BytesSerializer.GetInstance().readValue(buffer);
        byte[] binaryValue2 = BytesSerializer.GetInstance().readValue(buffer);
        long[] longlongsValue = LongsSerializer.GetInstance().readValue(buffer);
        return new DataHolder(classId, stringProperties, binaryProperties, stringValues, binaryValue1, binaryValue2, longlongsValue);
    }

    @Override
    public void writeValue( ChannelBuffer buffer, DataHolder val ) {
        StringParameter.getInstance().writeString(buffer, val.classId);
        PropertySetSerializer.GetInstance().writeValue(buffer, val.stringProperties);
        BinaryPropertySetSerializer.GetInstance().writeValue(buffer, val.binaryProperties);
        StringSetSerializer.GetInstance().writeValue(buffer, val.stringValues);
        BytesSerializer.GetInstance().writeValue(buffer, val.binaryValue1);
        BytesSerializer.GetInstance().writeValue(buffer, val.binaryValue2);
        LongsSerializer.GetInstance().writeValue(buffer, val.longlongsValue);
    }

}
