/*
 * Encodes a content filter property as four null-terminated UTF-8 strings, followed by a 32-bit
 * count of expression parameters, each written as a 32-bit length and then its bytes and a zero
 * byte. readValue and writeValue use the same layout, with no padding between fields.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.ContentFilterProperty_t;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class ContentFilterPropertySerializer extends Serializer <ContentFilterProperty_t>{
	private static final ContentFilterPropertySerializer instance = new ContentFilterPropertySerializer();

	private ContentFilterPropertySerializer() {
	}

	public static ContentFilterPropertySerializer GetInstance() {
		return instance;
	}

	@Override
	public ContentFilterProperty_t readValue(ChannelBuffer buf) {
		ContentFilterProperty_t filterProperty=null;
		String contentFilteredTopicName=readString(buf);
		String relatedTopicName=readString(buf);
		String filterClassName=readString(buf);
		String filgterExpression=readString(buf);
		List<String> expressionParameters = new ArrayList<String>();
		int size = buf.readInt();
		// Each parameter needs at least a 4-byte length, so counts above readable bytes divided by
		// 4 are rejected. With 12 readable bytes at most 3 parameters are allowed.
		if (size < 0 || size > buf.readableBytes() / 4) {
			throw new IndexOutOfBoundsException();
		}
		for (int i = 0; i< size; i++){
			int stringSize = buf.readInt();
			// The length counts the terminating zero, so it must be at least 1. A length of 4
			// holds 3 bytes of text plus the zero.
			if (stringSize < 1 || stringSize > buf.readableBytes()) {
				throw new IndexOutOfBoundsException();
			}
			byte[] parameterBytes = new byte[stringSize - 1];
			buf.readBytes(parameterBytes);
			// Consumes the terminating zero, which is not part of the string.
			buf.readByte();
			String expression = new String(parameterBytes, StringHelper.utf8);
			expressionParameters.add(expression);
		}
		filterProperty=new ContentFilterProperty_t(contentFilteredTopicName,relatedTopicName,
				filterClassName,filgterExpression,expressionParameters);
		filterProperty.setFilgterExpression(filgterExpression);
		filterProperty.setFilterClassName(filterClassName);
		filterProperty.setRelatedTopicName(relatedTopicName);
		return filterProperty;
	}


	@Override
	public void writeValue(ChannelBuffer buf, ContentFilterProperty_t value) {
		// The four strings are written with no length prefix, each followed by a zero byte, which
		// is what readString expects.
		buf.writeBytes(value.getContentFilteredTopicName().getBytes(StringHelper.utf8));
		buf.writeByte(0);
		buf.writeBytes(value.getRelatedTopicName().getBytes(StringHelper.utf8));
		buf.writeByte(0);
		buf.writeBytes(value.getFilterClassName().getBytes(StringHelper.utf8));
		buf.writeByte(0);
		buf.writeBytes(value.getFilgterExpression().getBytes(StringHelper.utf8));
		buf.writeByte(0);
		List<String> parameters = value.getExpressionParameters();
		buf.writeInt(parameters.size());
		for(int i = 0; i<parameters.size(); i++){
			// The prefix counts UTF-8 bytes, not characters, plus the terminator, so "abc" gets 4.
			buf.writeInt(parameters.get(i).getBytes(StringHelper.utf8).length+1);
			buf.writeBytes(parameters.get(i).getBytes(StringHelper.utf8));
			buf.writeByte(0);
		}
	}
	/**
	 * Special function to read null terminated strings
	 * @param buf buffer containing the string
	 * @return string (the null termination is read but left out)
	 */
	private String readString(ChannelBuffer buf){
		int index = buf.readerIndex();
		int length = 0;
		// This scans with getByte from the reader index without moving it. If no zero byte
		// follows, getByte throws IndexOutOfBoundsException at the buffer's end.
		while(buf.getByte(index++) != 0){
			length++;
		}
		// The terminator is counted so readBytes consumes it too. For "ab" followed by a zero the
		// length is 3 and the returned string is "ab".
		length++;
		byte[] dst = new byte[length];
		buf.readBytes(dst);
		return new String(dst, 0, length - 1, StringHelper.utf8);
	}


}
