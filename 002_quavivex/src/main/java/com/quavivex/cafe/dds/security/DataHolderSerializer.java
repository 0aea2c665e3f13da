/*
 * Reads and writes a DataHolder as seven consecutive fields: class id string, string property set,
 * binary property set, string set, two byte sequences and a sequence of 64-bit integers. Each
 * field goes through its own singleton serializer. writeValue emits the fields in exactly the
 * order readValue consumes them, so the two methods must change together.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.Serializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.Property;

public class DataHolderSerializer extends Serializer<DataHolder> {

    /**
     * Single shared instance; the class holds no state, so one object serves every caller.
     */
    private static final DataHolderSerializer instance = new DataHolderSerializer();

    private DataHolderSerializer() {
    }

    public static DataHolderSerializer GetInstance() {
        return instance;
    }

    /**
     * Each sub-read advances the buffer's reader index, so this order is the wire layout. The long
     * sequence serializer handles its own alignment.
     */
    @Override
    public DataHolder readValue(ChannelBuffer buf) {
    	String classId = StringSerializer.GetInstance().readValue(buf);
        Set<Property> stringProperties = PropertySetSerializer.GetInstance().readValue(buf);
        Set<BinaryProperty> binaryProperties = BinaryPropertySetSerializer.GetInstance().readValue(buf);
        Set<String> stringValues = StringSetSerializer.GetInstance().readValue(buf);
        byte[] binaryValue1 = BytesSerializer.GetInstance().readValue(buf);
        byte[] binaryValue2 = BytesSerializer.GetInstance().readValue(buf);
        long[] longlongsValue = LongsSerializer.GetInstance().readValue(buf);
        
        return new DataHolder(classId,
        		stringProperties,
        		binaryProperties,
        		stringValues,
        		binaryValue1,
        		binaryValue2,
        		longlongsValue);
    }

	@Override
	public void writeValue(ChannelBuffer buf, DataHolder value) {
		StringSerializer.GetInstance().writeValue(buf, value.classId);
		PropertySetSerializer.GetInstance().writeValue(buf, value.stringProperties);
		BinaryPropertySetSerializer.GetInstance().writeValue(buf, value.binaryProperties);
		StringSetSerializer.GetInstance().writeValue(buf, value.stringValues);
		BytesSerializer.GetInstance().writeValue(buf, value.binaryValue1);
		BytesSerializer.GetInstance().writeValue(buf, value.binaryValue2);
		LongsSerializer.GetInstance().writeValue(buf, value.longlongsValue);
	}
}
