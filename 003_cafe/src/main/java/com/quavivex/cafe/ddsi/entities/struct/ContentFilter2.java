/*
 * Holds a content filter's name, expression, topic name, type name and parameter list as mutable
 * fields. It also has static helpers that write and read a 24-byte header block: an 8-byte
 * lead-in, then protocol version, vendor id and a 12-byte GUID prefix. The reader skips exactly
 * the 8 bytes the writer puts first, so both must change together.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

import java.nio.ByteOrder;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class ContentFilter2 {

	private String name;
	private String expression;
	private String topicName;
	private String typeName;
	private List<String> expressionParameters;

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getExpressionParameters.
	 */
	public ContentFilter2(String name,
			String expression,
			String topicName,
			String typeName,
			List<String> params) {
		this.name = name;
		this.expression = expression;
		this.topicName = topicName;
		this.typeName = typeName;
		this.expressionParameters = params;
	}

	public final String getName() {
		return name;
	}
	
	private void setName(String name) {
		this.name = name;
	}
	
	public final String getExpression() {
		return expression;
	}

	public final void setExpression(String expression) {
		this.expression = expression;
	}

	public final String getTopicName() {
		return topicName;
	}

	public final void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public final String getTypeName() {
		return typeName;
	}

	public final void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public final List<String> getExpressionParameters() {
		return expressionParameters;
	}
	
	private void setExpressionParameters(List<String> expressionParameters) {
		this.expressionParameters = expressionParameters;
	}

	/**
	 * Leaves all five fields null.
	 */
	public ContentFilter2() {
		super();
	}

	/**
	 * Expects the reader index at the lead-in. It moves past those 8 bytes, then reads 16 more
	 * into the fields and the existing guidPrefix array, which must already hold at least 12
	 * bytes.
	 */
	private static void readRtpsHeader(final RtpsHeader rv, ChannelBuffer buff) {
		int savedBeginIndex = buff.readerIndex();
		buff.readerIndex(savedBeginIndex + 8);
		rv.protocolVersionMajor = (byte) buff.readByte();
		rv.protocolVersionMinor = (byte) buff.readByte();
		rv.vendorIdHigh = (byte) buff.readByte();
		rv.vendorIdLow = (byte) buff.readByte();
		buff.readBytes(rv.guidPrefix, 0, 12);
	}

	public static void writeRtpsHeader(final RtpsHeader rv, ChannelBuffer buff) {
		// Flag bit 0 is set for a little-endian buffer and clear for big endian.
		boolean endianness = buff.order() == ByteOrder.LITTLE_ENDIAN;
		byte flags = (byte) 0;
		flags |= endianness ? (1L << 0x0) : 0;
		buff.writeByte(12);
		buff.writeByte(flags);
		// 20 counts the bytes after this field: the zero int, four version and vendor bytes and
		// the 12-byte prefix.
		buff.writeShort(20);
		buff.writeInt(0);
		buff.writeByte(rv.protocolVersionMajor);
		buff.writeByte(rv.protocolVersionMinor);
		buff.writeByte(rv.vendorIdHigh);
		buff.writeByte(rv.vendorIdLow);
		buff.writeBytes(rv.guidPrefix, 0, 12);
	}

}
