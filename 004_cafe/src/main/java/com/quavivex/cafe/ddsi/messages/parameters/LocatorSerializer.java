/*
 * Delegates both directions to Locator, so the wire layout is defined by Locator.readLocator and
 * Locator.write.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.Locator;

import org.jboss.netty.buffer.ChannelBuffer;

public class LocatorSerializer extends Serializer<Locator>{
	private static final LocatorSerializer instance = new LocatorSerializer();

	private LocatorSerializer() {
	}

	public static LocatorSerializer GetInstance() {
		return instance;
	}

	@Override
	public Locator readValue(ChannelBuffer buf) {
		return Locator.readLocator(buf);
	}

	@Override
	public void writeValue(ChannelBuffer buf, Locator value) {
		value.write(buf);
	}
}
