package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.KeyHash_t;

import org.jboss.netty.buffer.ChannelBuffer;

public class KeyHashSerializer extends Serializer<KeyHash_t> {

	private static final KeyHashSerializer instance = new KeyHashSerializer();

	private KeyHashSerializer() {
	}

	public static KeyHashSerializer GetInstance() {
		return instance;
	}
	
		/**
		 * Reads 16 bytes as two big-endian longs, ignoring the buffer's byte order. Unsigned bytes
		 * prevent sign extension, so the shifted parts never overlap. Example: fifteen zero bytes
		 * then 01 give l1 = 0 and l2 = 1.
		 */
		public KeyHash_t readValue(ChannelBuffer buf) {
		
			long l1, l2;
				
			l1 =  ((long) buf.readUnsignedByte() << 56) +
              	  ((long) buf.readUnsignedByte() << 48) +
              	  ((long) buf.readUnsignedByte() << 40) +
              	  ((long) buf.readUnsignedByte() << 32) +
              	  ((long) buf.readUnsignedByte() << 24) +
              	  ((long) buf.readUnsignedByte() << 16) +
              	  ((long) buf.readUnsignedByte() << 8) +
              	    buf.readUnsignedByte();
				
			l2 =  ((long) buf.readUnsignedByte() << 56) +
  	  			  ((long) buf.readUnsignedByte() << 48) +
  	  			  ((long) buf.readUnsignedByte() << 40) +
  	  			  ((long) buf.readUnsignedByte() << 32) +
  	  			  ((long) buf.readUnsignedByte() << 24) +
  	  			  ((long) buf.readUnsignedByte() << 16) +
  	  			  ((long) buf.readUnsignedByte() << 8) +
  	  			    buf.readUnsignedByte();
				
			return new KeyHash_t( l1, l2 );
			
		}

	/**
	 * Writes the high byte first for both halves, mirroring readValue, so a round trip keeps both
	 * longs unchanged.
	 */
	@Override
	public void writeValue(ChannelBuffer buf, KeyHash_t value) {
		long l = value.getKeyHash1();
		
		buf.writeByte((byte) (l >> 56));
		buf.writeByte((byte) (l >> 48));
		buf.writeByte((byte) (l >> 40));
		buf.writeByte((byte) (l >> 32));
		buf.writeByte((byte) (l >> 24));
		buf.writeByte((byte) (l >> 16));
		buf.writeByte((byte) (l >> 8));
		buf.writeByte((byte)  l);
		
		l = value.getKeyHash2();
		
		buf.writeByte((byte) (l >> 56));
		buf.writeByte((byte) (l >> 48));
		buf.writeByte((byte) (l >> 40));
		buf.writeByte((byte) (l >> 32));
		buf.writeByte((byte) (l >> 24));
		buf.writeByte((byte) (l >> 16));
		buf.writeByte((byte) (l >> 8));
		buf.writeByte((byte)  l);
	}
	

}
