/*
 * An instance handle that holds a 128-bit key hash in two longs: the first 8 bytes go in keyHash1
 * and the last 8 in keyHash2, both big-endian. It can be built from the two longs, a 16-byte array
 * or a stream, and turned back into 16 bytes or a hex string. Equality, hashing and ordering use
 * both halves, and the all-zero hash counts as nil.
 */
package com.quavivex.cafe.ddsi;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

public class KeyHash_t extends DDSIInstanceHandle {

	private static final long serialVersionUID = -5284135467958592033L;
	private long keyHash1;
	private long keyHash2;
	
	public KeyHash_t(){
		this(0L,0L);
	}
	
	public KeyHash_t(long keyHash1, long keyHash2){
		this.keyHash1 = keyHash1;
		this.keyHash2 = keyHash2;
	}
	/**
	 * Big-endian decode; needs at least 16 bytes. Bytes 0 and 8 are left unmasked because shifting
	 * by 56 pushes their sign-extended bits out. Every other byte is masked with 255 so a negative
	 * byte adds only its 8 bits, e.g. 0xFF adds 255, not -1.
	 */
	public KeyHash_t(byte[] keyHash16){
		this.keyHash1 = ((long)keyHash16[0]<<56) + ((long)(keyHash16[1] & 255) << 48) +
			      ((long)(keyHash16[2] & 255) << 40) +
			      ((long)(keyHash16[3] & 255) << 32) +
			      ((long)(keyHash16[4] & 255) << 24) +
			      ((keyHash16[5] & 255) << 16) +
			      ((keyHash16[6] & 255) <<  8) +
			      ((keyHash16[7] & 255));
		this.keyHash2 = ((long)keyHash16[8]<<56) + ((long)(keyHash16[9] & 255) << 48) +
			      ((long)(keyHash16[10] & 255) << 40) +
			      ((long)(keyHash16[11] & 255) << 32) +
			      ((long)(keyHash16[12] & 255) << 24) +
			      ((keyHash16[13] & 255) << 16) +
			      ((keyHash16[14] & 255) <<  8) +
			      ((keyHash16[15] & 255));

	}
	/**
	 * Reads up to eight bytes per half, most significant first, and stops when available() reports
	 * none left. E.g. 12 available bytes fill keyHash1 and only the top four bytes of keyHash2.
	 */
	public KeyHash_t(InputStream fromStream) throws IOException{
		this.keyHash1 = 0;
		for (int i = 24 + 32; fromStream.available()>0 && i >= 0; i -= 8) {
            this.keyHash1 += ((long) fromStream.read()) << (i);
        }
		this.keyHash2 = 0;
		for (int i = 24 + 32; fromStream.available()>0 && i >= 0; i -= 8) {
            this.keyHash2 += ((long) fromStream.read()) << (i);
        }
	}
	/**
	 * Handles are mutable, but hashCode and equals depend on these values, so changing one that is
	 * already used as a map key breaks lookups.
	 */
	public void setKeyHash(long keyHash1, long keyHash2){
		this.keyHash1=keyHash1;
		this.keyHash2=keyHash2;	
	}
	@Override
	public long getKeyHash1() {
		return this.keyHash1;
	}
	
	@Override
	public long getKeyHash2() {
		return this.keyHash2;
	}
	
	@Override
	public int hashCode() {
    // Folds the four 32-bit words, high word of keyHash1 first, with multiplier 31, so handles
    // that are equal also hash alike.
    int result = (int) (keyHash1 >> 32);
    result = 31 * result + (int) keyHash1;
    result = 31 * result + (int) (keyHash2 >> 32);
    result = 31 * result + (int) keyHash2;
    return result;
	}
	
	@Override
	public boolean equals(Object otherObj) {
	  // Only another KeyHash_t can be equal; other DDSIInstanceHandle types compare false even
	  // with the same hash values.
	  if (otherObj instanceof KeyHash_t) {
	    KeyHash_t other = (KeyHash_t) otherObj;
	    if(this.keyHash1 == other.keyHash1 && this.keyHash2 == other.keyHash2 ){			
	      return true;
	    }
	  }
	  return false;
	}
	/**
	 * Inverse of the byte-array constructor; returns a new 16-byte big-endian array on each call.
	 */
	public byte[] getKeyHash(){
		byte[] wr = new byte[16];
		wr[0] = (byte)(keyHash1 >>56);
		wr[1] = (byte)(keyHash1 >>48);
		wr[2] = (byte)(keyHash1 >>40);
		wr[3] = (byte)(keyHash1 >>32);
		wr[4] = (byte)(keyHash1 >>24);
		wr[5] = (byte)(keyHash1 >>16);
		wr[6] = (byte)(keyHash1 >>8);
		wr[7] = (byte)(keyHash1 >>0);
		wr[8] = (byte)(keyHash2 >>56);
		wr[9] = (byte)(keyHash2 >>48);
		wr[10] = (byte)(keyHash2 >>40);
		wr[11] = (byte)(keyHash2 >>32);
		wr[12] = (byte)(keyHash2 >>24);
		wr[13] = (byte)(keyHash2 >>16);
		wr[14] = (byte)(keyHash2 >>8);
		wr[15] = (byte)(keyHash2 >>0);
		return wr;
	}
	@Override
	public String toString() {
		// Prints the same 16 bytes as getKeyHash in lowercase hex. %02x formats a Byte as
		// unsigned, so each byte shows as exactly two digits.
		return String.format("InstanceHandle:hash:[%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x]",
							 (byte)(keyHash1 >> 56),(byte)(keyHash1 >> 48),(byte)(keyHash1 >> 40),(byte)(keyHash1 >> 32),
							 (byte)(keyHash1 >> 24),(byte)(keyHash1 >> 16),(byte)(keyHash1 >> 8),(byte)keyHash1,
							 (byte)(keyHash2 >> 56),(byte)(keyHash2 >> 48),(byte)(keyHash2 >> 40),(byte)(keyHash2 >> 32),
							 (byte)(keyHash2 >> 24),(byte)(keyHash2 >> 16),(byte)(keyHash2 >> 8),(byte)keyHash2);
	}
	@Override
	public int compareTo(InstanceHandle other) {
		// Signed ordering: keyHash1 decides and keyHash2 breaks ties. Because longs compare
		// signed, a hash whose first byte is 0x80 or above sorts before one starting with 0x00.
		if(other instanceof KeyHash_t){
			KeyHash_t otherKeyHash_t = (KeyHash_t)other;
			if(this.keyHash1==otherKeyHash_t.keyHash1){
				if(this.keyHash2==otherKeyHash_t.keyHash2){
					return 0;
				}else if(this.keyHash2<otherKeyHash_t.keyHash2) return -1;
					else return 1;				
			}
			else if(this.keyHash1<otherKeyHash_t.keyHash1) return -1;
				 else return 1;
			
		}
		// Any other InstanceHandle implementation is rejected with a RuntimeException rather than
		// ordered.
		throw new RuntimeException("Unable to compare to with a non-Cafe InstanceHandle");
	}

  @Override
  public ServiceEnvironment getEnvironment() {
    // Reports the factory's shared environment instead of holding one of its own.
    return DDSIParticipantFactory.getServiceEnvironment();
  }

  @Override
  public boolean isNil() {
    // Nil means both halves are zero, as the no-argument constructor produces.
    if ((this.keyHash1 == 0) && (this.keyHash2 == 0)) return true;
    return false;
  }

}
