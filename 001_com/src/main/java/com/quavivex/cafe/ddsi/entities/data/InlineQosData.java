/*
 * Data that also carries a separately serialized inline QoS buffer next to the payload handled by
 * Data. The no-argument constructor leaves that buffer null.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;

import org.jboss.netty.buffer.ChannelBuffer;

public class InlineQosData extends Data
{
	private ChannelBuffer serializedInlineQoS;
	
	public InlineQosData() {
		super();
	}
	public InlineQosData(ChannelBuffer serializedInlineQoS, ChannelBuffer serializedData) {
		super(serializedData);
		this.serializedInlineQoS = serializedInlineQoS;
	}
	
	public InlineQosData (ChannelBuffer serializedInlineQoS, ChannelBuffer serializedData, boolean key) {
		super(serializedData, key);
		this.serializedInlineQoS = serializedInlineQoS;
	}
	
	public ChannelBuffer getSerializedInlineQoS() {
		return serializedInlineQoS;
	}
	
}
