/*
 * Encodes a DataInfo as five 32-bit words followed by a string, as a stateless singleton. Only
 * version, flags and internals carry data; the middle three words are written as zero and
 * discarded on read. The string part is delegated to StringCodec.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.entities.data.DataInfo;

import org.jboss.netty.buffer.ChannelBuffer;

public final class InfoCodec extends ParameterCodec {
	private static final InfoCodec instance = new InfoCodec();

	private InfoCodec() {
	}

	public static InfoCodec getInstance() {
		return instance;
	}

	private static DataInfo readInfo(ChannelBuffer buffer) {
		DataInfo value = new DataInfo();
		value.version = buffer.readUnsignedInt();
		value.flags = buffer.readUnsignedInt();
		buffer.readUnsignedInt();
		buffer.readUnsignedInt();
		buffer.readUnsignedInt();
		value.internals = StringCodec.getInstance().readString(buffer);
		return value;
	}

	private static void writeInfo(ChannelBuffer buffer, DataInfo value) {
		buffer.writeInt((int) value.version);
		buffer.writeInt((int) value.flags);
		buffer.writeInt(0);
		buffer.writeInt(0);
		buffer.writeInt(0);
		StringCodec.getInstance().writeString(buffer, value.internals);
	}

	@Override
	public void writeValue(ChannelBuffer buffer, Object value) {
		DataInfo di = (DataInfo)value;
		// The casts keep the low 32 bits, so a version of 0xFFFFFFFF becomes int -1 with the same
		// bit pattern on the wire.
		buffer.writeInt((int) di.version);
		buffer.writeInt((int) di.flags);
		// The three zero words keep the layout at five ints before the string, matching the three
		// words skipped on read.
		buffer.writeInt(0);
		buffer.writeInt(0);
		buffer.writeInt(0);
		StringCodec.getInstance().writeString(buffer, di.internals);
	}

	@Override
	public Object readValue(ChannelBuffer buffer) {
		DataInfo value = new DataInfo();
		// readUnsignedInt returns a long, so 0xFFFFFFFF reads back as 4294967295 rather than -1.
		value.version = buffer.readUnsignedInt();
		value.flags = buffer.readUnsignedInt();
		// These words are read only to advance past them; their values are dropped.
		buffer.readUnsignedInt();
		buffer.readUnsignedInt();
		buffer.readUnsignedInt();
		value.internals = StringCodec.getInstance().readString(buffer);
		return value;
	}
}
