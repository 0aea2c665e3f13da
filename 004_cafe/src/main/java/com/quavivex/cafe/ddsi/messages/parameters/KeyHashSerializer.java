/*
 * Serializes a 16-byte key hash held as two longs, always most significant byte first and
 * independent of the buffer's byte order, so the bytes on the wire follow the hash order.
 */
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
		 * then 01 give keyHash1 = 0 and keyHash2 = 1.
		 */
		public KeyHash_t readValue(ChannelBuffer buf) {
		
			long keyHash1, keyHash2;
				
			keyHash1 =  ((long) buf.readUnsignedByte() << 56) +
              	  ((long) buf.readUnsignedByte() << 48) +
              	  ((long) buf.readUnsignedByte() << 40) +
              	  ((long) buf.readUnsignedByte() << 32) +
              	  ((long) buf.readUnsignedByte() << 24) +
              	  ((long) buf.readUnsignedByte() << 16) +
              	  ((long) buf.readUnsignedByte() << 8) +
              	    buf.readUnsignedByte();
				
			keyHash2 =  ((long) buf.readUnsignedByte() << 56) +
  	  			  ((long) buf.readUnsignedByte() << 48) +
  	  			  ((long) buf.readUnsignedByte() << 40) +
  	  			  ((long) buf.readUnsignedByte() << 32) +
  	  			  ((long) buf.readUnsignedByte() << 24) +
  	  			  ((long) buf.readUnsignedByte() << 16) +
  	  			  ((long) buf.readUnsignedByte() << 8) +
  	  			    buf.readUnsignedByte();
				
			return new KeyHash_t( keyHash1, keyHash2 );
			
		}

	@Override
	public void writeValue(ChannelBuffer buf, KeyHash_t value) {
		long keyHashPart = value.getKeyHash1();
		
		// Mirrors readValue by writing bits 63-56 down to 7-0 of the first long, so a write
		// followed by a read returns the same pair.
		buf.writeByte((byte) (keyHashPart >> 56));
		buf.writeByte((byte) (keyHashPart >> 48));
		buf.writeByte((byte) (keyHashPart >> 40));
		buf.writeByte((byte) (keyHashPart >> 32));
		buf.writeByte((byte) (keyHashPart >> 24));
		buf.writeByte((byte) (keyHashPart >> 16));
		buf.writeByte((byte) (keyHashPart >> 8));
		buf.writeByte((byte)  keyHashPart);
		
		// The same eight-byte sequence is repeated for the second long. A keyHash2 of 1 is written
		// as seven zero bytes and then 01.
		keyHashPart = value.getKeyHash2();
		
		buf.writeByte((byte) (keyHashPart >> 56));
		buf.writeByte((byte) (keyHashPart >> 48));
		buf.writeByte((byte) (keyHashPart >> 40));
		buf.writeByte((byte) (keyHashPart >> 32));
		buf.writeByte((byte) (keyHashPart >> 24));
		buf.writeByte((byte) (keyHashPart >> 16));
		buf.writeByte((byte) (keyHashPart >> 8));
		buf.writeByte((byte)  keyHashPart);
	}
	

}
