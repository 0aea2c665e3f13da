/*
 * Holds a content filter's name, class, topic, expression and parameter list, and carries two
 * static helpers for a small submessage body that may hold a timestamp. writeFilterBody emits a
 * one-byte id of 9, a flags byte, a two-byte length and then the time when present. readFilterBody
 * parses that same layout back into the header's timestamp field.
 */
package com.quavivex.cafe.ddsi.entities.struct;

import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.TimeParameter;

import java.nio.ByteOrder;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FilterExpression {

	private String filterName;
	private String filterClass;
	private String topicName;
	private String filterExpression;
	private List<String> expressionParameters;

	/**
	 * The parameter list is kept by reference, so later changes made by the caller show through
	 * getExpressionParameters.
	 */
	public FilterExpression(final String filterName, final String filterClass, final String topicName, final String filterExpression,
			final List<String> expressionParameters) {
		super();
		this.filterName = filterName;
		this.filterClass = filterClass;
		this.topicName = topicName;
		this.filterExpression = filterExpression;
		this.expressionParameters = expressionParameters;
	}

	public final String getFilterName() {
		return this.filterName;
	}

	private void setFilterName(final String filterName) {
		this.filterName = filterName;
	}

	public final String getFilterClass() {
		return this.filterClass;
	}

	public final void setFilterClass(final String filterClass) {
		this.filterClass = filterClass;
	}

	public final String getTopicName() {
		return this.topicName;
	}

	public final void setTopicName(final String topicName) {
		this.topicName = topicName;
	}

	public final String getFilterExpression() {
		return this.filterExpression;
	}

	public final void setFilterExpression(final String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public final List<String> getExpressionParameters() {
		return this.expressionParameters;
	}

	private void setExpressionParameters(final List<String> expressionParameters) {
		this.expressionParameters = expressionParameters;
	}


	public FilterExpression() {
		super();
	}


	private static void readFilterBody(final RtpsHeader message, final ChannelBuffer messageBuffer) {
		// getByte(1) reads at absolute index 1, not relative to the reader index, so the body must
		// start at buffer index 0 for its flags to be found.
		final byte flags = messageBuffer.getByte(1);
		// skip id, flags and length
		messageBuffer.readerIndex(messageBuffer.readerIndex() + 4);
		if ((flags & 0x2) == 0) {
			message.timestamp = TimeParameter.readTime(messageBuffer);
		} else {
			message.timestamp = null;
		}
	}


	public static void writeFilterBody(final RtpsHeader message, final ChannelBuffer messageBuffer) {

		final boolean littleEndian = messageBuffer.order() == ByteOrder.LITTLE_ENDIAN;

		// Flag bit 0 records the buffer's byte order, e.g. a big-endian buffer with a timestamp
		// writes flags 0 and length 8, and a little-endian one without writes flags 3 and length
		// 0.
		byte flags = 0;
		flags |= littleEndian ? 1 : 0;
		flags |= message.timestamp == null ? 2 : 0; // set when no timestamp follows

		messageBuffer.writeByte(9);
		messageBuffer.writeByte(flags);
		// The length is 8 with a timestamp and 0 without, written in the buffer's own byte order.
		messageBuffer.writeShort(message.timestamp != null ? 8 : 0);
		if (message.timestamp != null) {

			TimeParameter.writeTime(messageBuffer, message.timestamp);
		}

	}
}
