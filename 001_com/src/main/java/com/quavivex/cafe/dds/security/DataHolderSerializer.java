/*
 * Encodes a DataHolder as seven fields in a fixed order: class id string, string property set,
 * binary property set, string set, two byte arrays and a long array, each through a shared codec
 * instance. readValue consumes them in exactly the order writeValue emits them, so any change to
 * one method must be mirrored in the other or every later field is misread.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.BinaryProperty;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.Property;

public class DataHolderSerializer extends ParameterCodec<DataHolder> {
	private static final DataHolderSerializer instance = new DataHolderSerializer();
	
	private DataHolderSerializer(){}


	public static DataHolderSerializer GetInstance(){
		return instance;
	}

	@Override
	public DataHolder readValue(ChannelBuffer in) {
		String classId = StringCodec.getInstance().readString(in);
		Set<Property> stringProperties = 
				PropertySetSerializer.GetInstance().readValue(in);
		Set<BinaryProperty> binaryProperties = 
				BinaryPropertySetSerializer.GetInstance().readValue(in);
		Set<String> stringValues = StringSetSerializer.GetInstance().readValue(in);
		byte[] binaryValue1 = BytesSerializer.GetInstance().readValue(in);
		byte[] binaryValue2 = BytesSerializer.GetInstance().readValue(in);
		long[] longlongValue = LongsSerializer.GetInstance().readValue(in);
		// Constructor arguments are positional, and binaryValue1 and binaryValue2 share a type, so
		// swapping them would still compile and silently exchange the two fields.
		return new DataHolder(classId, stringProperties, binaryProperties, stringValues, binaryValue1, binaryValue2, longlongValue);
	}

	@Override
	public void writeValue(ChannelBuffer out, DataHolder value) {
		StringCodec.getInstance().writeString(out, value.classId);
		PropertySetSerializer.GetInstance().writeValue(out, value.stringProperties);
		BinaryPropertySetSerializer.GetInstance().writeValue(out, value.binaryProperties);
		StringSetSerializer.GetInstance().writeValue(out, value.stringValues);
		// A null array in either byte field, or in the long field below, is written as count 0 and
		// comes back as an empty array, not null.
		BytesSerializer.GetInstance().writeValue(out, value.binaryValue1);
		BytesSerializer.GetInstance().writeValue(out, value.binaryValue2);
		LongsSerializer.GetInstance().writeValue(out, value.longlongsValue);
	}

}
