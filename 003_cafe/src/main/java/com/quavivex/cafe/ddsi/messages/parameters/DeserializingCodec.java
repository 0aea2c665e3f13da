/*
 * Decodes and encodes any WireSerializable type. Each instance is bound to one concrete class.
 * Reading builds a fresh object reflectively and lets it fill itself with readFrom; writing calls
 * the value's own writeTo.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.messages.WireSerializable;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

public final class DeserializingCodec extends ParameterCodec {
	private static final Logger LOG = com.quavivex.cafe.ddsi.utils.LoggerHolder.LOG;

	/**
	 * The type to instantiate on read. It needs an accessible no-argument constructor, or
	 * newInstance fails.
	 */
	Class<? extends WireSerializable> messageClass;

	public DeserializingCodec(Class<? extends WireSerializable> messageClass) {
		this.messageClass = messageClass;
	}

	private WireSerializable readMessage(ChannelBuffer buffer) {
		try {
			final WireSerializable newMessage = messageClass.newInstance();
			newMessage.readFrom(buffer);
			return newMessage;
		} catch (Exception e) {
			// Any failure, during construction or readFrom, is logged rather than rethrown, so the
			// buffer may be left partly consumed.
			LOG.error("Unable to instanciate class {} to deserialize it from a buffer: {}",
					messageClass.getName(), e);
		}
		// Callers receive null when deserialization failed.
		return null;
	}

	private static void writeMessage(ChannelBuffer buffer, WireSerializable value) {
		value.writeTo(buffer);
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		((WireSerializable)value).writeTo(buffer);
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		return readMessage(buffer);
	}
}
