/*
 * Reads and writes a ContentFilter2 as four zero-terminated UTF-8 strings, in order name,
 * expression, topic name and type name, followed by a 4-byte parameter count and each parameter as
 * a length-prefixed, zero-terminated string. readStructData and writeStructData rely on the same
 * field order, so the two must change together.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilter2;
import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

public final class StructCodec extends ParameterCodec {
	
	private static final StructCodec INSTANCE = new StructCodec();

	private StructCodec() {
		super();
	}

	public static StructCodec getInstance() {
		return INSTANCE;
	}
	
    private static ContentFilter2 readStructData(ChannelBuffer cdata)
    {
    	// readCString consumes the terminating null but leaves it out of each of these four strings.
    	String className  = readCString(cdata);
    	String filter     = readCString(cdata);
    	String topic      = readCString(cdata);
    	String type       = readCString(cdata);
    	List<String> parameters = new ArrayList<>();
    	int len = cdata.readInt();
    	for (int i = 0; i < len; i++)
		{
        	// Each parameter uses the StringCodec layout: a count that includes the terminating
        	// zero, checked the same way before the bytes are read.
        	int nbBytes = cdata.readInt() - 1;
        	if (nbBytes < 0 || nbBytes >= cdata.readableBytes())
        	{
        		throw new IndexOutOfBoundsException("Invalid string length: " + nbBytes);
        	}
        	byte[]bytes = new byte[nbBytes];
        	cdata.readBytes(bytes);
        	// Skip the terminating null character
        	cdata.readByte();
    		parameters.add(new String(bytes, TextUtils.UTF8));
		}
    	
    	ContentFilter2 structData = new ContentFilter2(className, filter, topic, type, parameters);
    	structData.setTypeName(type);
    	structData.setTopicName(topic);
    	structData.setExpression(filter);
    	return structData;
    }

    private static void writeStructData(ChannelBuffer cdata, ContentFilter2 value)
    {
    	// The first four strings carry no length prefix, only a trailing zero, which is what
    	// readCString scans for on the read side.
    	cdata.writeBytes(value.getName().getBytes(TextUtils.UTF8));
    	cdata.writeByte(0);
    	cdata.writeBytes(value.getExpression().getBytes(TextUtils.UTF8));
    	cdata.writeByte(0);
    	cdata.writeBytes(value.getTopicName().getBytes(TextUtils.UTF8));
    	cdata.writeByte(0);
    	cdata.writeBytes(value.getTypeName().getBytes(TextUtils.UTF8));
    	cdata.writeByte(0);
    	List<String> params = value.getExpressionParameters();
    	cdata.writeInt(params.size());
    	for (int i = 0; i < params.size(); i++)
		{
    		byte[] paramBytes = params.get(i).getBytes(TextUtils.UTF8);
    		cdata.writeInt(paramBytes.length + 1);
        	cdata.writeBytes(paramBytes);
        	cdata.writeByte(0);
		}
    }
    
    private static String readCString(ChannelBuffer cdata)
    {
    	// The scan uses getByte, which leaves the reader index in place; it stops at the first
    	// zero byte, and with none before the buffer's end getByte throws. Example: bytes
    	// 'a','b',0 give size 3, all three are read, and "ab" is returned.
    	int index = cdata.readerIndex();
    	int size = 0;
    	while (cdata.getByte(index++) != 0) size++;
    	// This reads the null character as well.
    	size++;
    	byte[] buffer = new byte[size];
    	cdata.readBytes(buffer);
    	return new String(buffer, 0, size - 1, TextUtils.UTF8);
    }

    @Override
    public final void writeValue(ChannelBuffer cdata, Object value) {
    	writeStructData(cdata, (ContentFilter2) value);
	}

    @Override
    public final Object readValue(ChannelBuffer cdata) {
    	return readStructData(cdata);
	}

}
