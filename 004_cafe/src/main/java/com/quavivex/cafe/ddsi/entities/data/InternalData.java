/*
 * Data that also stores a serialized inline QoS buffer, which is null after the no-argument
 * constructor; subclasses may override the getter to build the buffer instead.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;

import org.jboss.netty.buffer.ChannelBuffer;

/** Data that also carries its serialized inline QoS */
public class InternalData extends Data {
	private ChannelBuffer serializedInlineQoS;

	public InternalData() {
		super();
	}

	public InternalData(ChannelBuffer serializedInlineQoS, ChannelBuffer serializedPayload) {
		super(serializedPayload);
		this.serializedInlineQoS = serializedInlineQoS;
	}

	public ChannelBuffer getSerializedInlineQoS() {
		return serializedInlineQoS;
	}

}
