/*
 * Reads and writes a four-byte value carried as a ChangeKinds object. The bytes are copied as they
 * are, with no byte-order conversion. ParameterListCodec registers the one shared instance for
 * several parameter ids.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.ChangeKinds;

import org.jboss.netty.buffer.ChannelBuffer;

public final class AddressCodec extends ParameterCodec {

	private static final AddressCodec instance = new AddressCodec();
	private static final int length = 4;
	private AddressCodec(){}

	public static AddressCodec getInstance() {
		return instance;
	}

	private static ChangeKinds readAddress(ChannelBuffer buffer) {
		byte[] addr = new byte[4];
		buffer.readBytes(addr);
		return new ChangeKinds(addr);
	}

	private static void writeAddress(ChannelBuffer buffer, ChangeKinds address) {
		buffer.writeBytes(address.getAddress());
	}
	
    public final void writeValue(ChannelBuffer buffer, Object value) {
        buffer.writeBytes(((ChangeKinds)value).getAddress());        
    }

    public final Object readValue(ChannelBuffer buffer) {
        // Exactly four bytes are consumed, whatever length the parameter declares, so at least
        // four must be readable.
        byte[] addr = new byte[4];
        buffer.readBytes(addr);
        return new ChangeKinds(addr);
}

}
