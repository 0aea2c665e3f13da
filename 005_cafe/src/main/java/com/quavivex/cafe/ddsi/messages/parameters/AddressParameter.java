/*
 * Singleton codec for a fixed 4-byte address: it reads exactly four bytes into an AddressBytes and
 * writes back the array that AddressBytes returns.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.struct.AddressBytes;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Used to de/serialize a 4-byte address.
 */
public final class AddressParameter extends ParameterCodec {

    private final static AddressParameter instance = new AddressParameter();
    private final static int length = 4;

    private AddressParameter() {
        // empty
    }

    public static AddressParameter getInstance() {
        return instance;
    }

    private static AddressBytes readAddress(ChannelBuffer data) {
        byte[] b = new byte[AddressParameter.length];
        data.readBytes(b);
        return new AddressBytes(b);
    }

    private static void writeAddress(ChannelBuffer data, AddressBytes value) {
        data.writeBytes(value.getAddress());
    }

    @Override
    public final void writeValue(ChannelBuffer data, Object value) {
        // Writes the array as it is, with no length prefix, so the array's size alone decides how
        // many bytes go out.
        AddressBytes real = (AddressBytes) value;
        data.writeBytes(real.getAddress());
    }

    @Override
    public final Object readValue(ChannelBuffer data) {
        // Always takes four bytes, so only 4-byte addresses survive a write and read round trip.
        byte[] b = new byte[AddressParameter.length];
        data.readBytes(b);
        return new AddressBytes(b);
    }
}
