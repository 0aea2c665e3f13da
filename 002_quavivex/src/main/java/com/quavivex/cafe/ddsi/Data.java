/*
 * Holds a serialized payload buffer together with a validity flag; the one-argument constructor
 * marks the data valid, and the no-argument one leaves the payload null while still valid.
 */
package com.quavivex.cafe.ddsi;

import org.jboss.netty.buffer.ChannelBuffer;

public class Data {

	private ChannelBuffer serializedPayload = null;

	private boolean isValid = true;

	public Data() {
		super();
	}

	public Data(ChannelBuffer serializedPayload) {
		this(serializedPayload, true);
	}

	public Data(ChannelBuffer serializedPayload, boolean isValid) {
		super();
		this.serializedPayload = serializedPayload;
		this.isValid = isValid;
	}

	public ChannelBuffer getSerializedPayload() {
		return this.serializedPayload;
	}

	public boolean isValid() {
		return this.isValid;
	}
}
