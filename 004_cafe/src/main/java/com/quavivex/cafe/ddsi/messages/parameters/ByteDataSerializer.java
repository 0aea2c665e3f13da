/*
 * Reads and writes raw byte arrays, with no length field of its own written.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public class ByteDataSerializer extends Serializer<byte[]> {
	
		private static final ByteDataSerializer instance = new ByteDataSerializer();

		private ByteDataSerializer() {
		}

		public static ByteDataSerializer GetInstance() {
			return instance;
		}

		@Override
		public byte[] readValue(ChannelBuffer buf) {
			byte[] value;
			// The length is the unsigned 16-bit value in the two bytes just before the reader
			// index, so the caller must have just read that length field. A prefix of 8 reads 8
			// bytes.
			int length=buf.getUnsignedShort(buf.readerIndex()-2);
			value =  new byte[length];
			buf.readBytes(value);
			return value;
		}

		@Override
		public void writeValue(ChannelBuffer buf, byte[] value) {
			for (int i=0; i<value.length; i++) {
				buf.writeByte(value[i]);
			}
		}
	

}
