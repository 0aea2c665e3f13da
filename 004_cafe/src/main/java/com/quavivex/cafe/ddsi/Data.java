/*
 * Holds one serialized payload as a Netty ChannelBuffer; the no-argument constructor leaves it
 * null.
 */
package com.quavivex.cafe.ddsi;

import org.jboss.netty.buffer.ChannelBuffer;

public class Data
{
	private ChannelBuffer serializedPayload;
	public Data() {
		
	}

    public Data(ChannelBuffer serializedPayload) {
        this.serializedPayload = serializedPayload;
    }

    public ChannelBuffer getSerializedPayload()
	{
		return serializedPayload;
	}

}
