/*
 * Holds a 128-bit instance key hash as two signed longs: keyHash1 holds bytes 0 to 7 and keyHash2
 * holds bytes 8 to 15, each read most significant byte first. The constructors fill the pair from
 * two longs, a 16-byte array or a stream, and getKeyHash and toString write it back out in the
 * same big-endian order. equals, hashCode and compareTo look only at the two longs, so handles
 * built from the same bytes by different constructors match. The all-zero pair, which the
 * no-argument constructor gives, counts as nil.
 */
package com.quavivex.cafe.ddsi;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class KeyHash_t extends DDSIInstanceHandle {

	private static final long serialVersionUID = -5284135467958592033L;
	
	private long keyHash1;
	private long keyHash2;
	
	public KeyHash_t() {
		this(0L,0L);
	}
	
	public KeyHash_t(long keyHash1, long keyHash2) {
		this.keyHash1 = keyHash1;
		this.keyHash2 = keyHash2;
	}
	
	// Needs at least 16 bytes: a shorter array throws ArrayIndexOutOfBoundsException, and bytes
	// past index 15 are ignored. Every byte but the first is masked with 0xff so its sign does not
	// spread into higher bits. The first needs no mask, because shifting by 56 drops its
	// sign-extension bits. For example, bytes 00 00 00 00 00 00 00 01 in slots 0 to 7 give
	// keyHash1 = 1.
	public KeyHash_t(byte[] keyhash) {
		keyHash1 = 
				((((long) keyhash[0]) << 56) +
				 (((long) (keyhash[1] & 0xff)) << 48) +
				 (((long) (keyhash[2] & 0xff)) << 40) + 
				 (((long) (keyhash[3] & 0xff)) << 32) +
				 (((long) (keyhash[4] & 0xff)) << 24) +
				 ((keyhash[5] & 0xff) << 16) +
				 ((keyhash[6] & 0xff) << 8) +
				 (keyhash[7] & 0xff << 0));
		
		this.keyHash2 =
				((((long)keyhash[8]) << 56) +
				 (((long)(keyhash[9] & 0xff)) << 48) +
				 (((long)(keyhash[10] & 0xff)) << 40) +
				 (((long)(keyhash[11] & 0xff)) << 32) +
				 (((long)(keyhash[12] & 0xff)) << 24) +
				 ((keyhash[13] & 0xff) << 16) +
				 ((keyhash[14] & 0xff) << 8) +
				 (keyhash[15] & 0xff << 0));
	}
	
	// Reads up to 16 bytes, eight per long, and stops once available() reports 0. Bytes not read
	// stay zero at the low end, so four available bytes AB CD EF 01 give keyHash1 =
	// 0xABCDEF0100000000 and keyHash2 = 0.
	public KeyHash_t(InputStream strm) throws IOException {
		int shift = 56;
		this.keyHash1 = 0;
		
		// Do an endianness correction, take first byte as MSB.
		while (strm.available() > 0 && shift >= 0) {
			this.keyHash1 = this.keyHash1 + (((long)strm.read()) << shift);
			shift = shift-8;
		}
		
		shift = 56;
		this.keyHash2 = 0;
		while (strm.available() > 0 && shift >= 0) {
			this.keyHash2 = this.keyHash2 + (((long)strm.read()) << shift);
			shift = shift-8;
		}
		
	}

	public void setKeyHash(long keyHash1, long keyHash2) {
		this.keyHash1 = keyHash1;
		this.keyHash2 = keyHash2;
	}
	
	@Override
	public long getKeyHash1() {
		return this.keyHash1;
	}

	@Override
	public long getKeyHash2() {
		return this.keyHash2;
	}

	// Mixes the four 32-bit halves, starting with the high half of keyHash1, using the
	// multiply-by-31 step, so equal handles hash alike.
	@Override
	public int hashCode() {
		int h = (int)(keyHash1 >> 32);
		h = h * 31 + (int)keyHash1;
		h = h * 31 + (int)(keyHash2 >> 32);
		h = h * 31 + (int)keyHash2;
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof KeyHash_t) {
			KeyHash_t ih = (KeyHash_t) obj;
			return (this.keyHash1 == ih.keyHash1 && this.keyHash2 == ih.keyHash2); 
		} else {
			return false;
		}
	}
	
	public byte[] getKeyHash() {
		byte[] result = new byte[16];
		// Convert big-endian
		result[0] = (byte)(this.keyHash1 >> 56);
		result[1] = (byte)(this.keyHash1 >> 48);
		result[2] = (byte)(this.keyHash1 >> 40);
		result[3] = (byte)(this.keyHash1 >> 32);
		result[4] = (byte)(this.keyHash1 >> 24);
		result[5] = (byte)(this.keyHash1 >> 16);
		result[6] = (byte)(this.keyHash1 >> 8);
		result[7] = (byte)this.keyHash1;
		
		result[8] = (byte)(this.keyHash2 >> 56);
		result[9] = (byte)(this.keyHash2 >> 48);
		result[10] = (byte)(this.keyHash2 >> 40);
		result[11] = (byte)(this.keyHash2 >> 32);
		result[12] = (byte)(this.keyHash2 >> 24);
		result[13] = (byte)(this.keyHash2 >> 16);
		result[14] = (byte)(this.keyHash2 >> 8);
		result[15] = (byte)this.keyHash2;
		return result;
	}
	
	public String toString() {
		return String.format("InstanceHandle:hash:[%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x]",
				(byte)(this.keyHash1 >> 56),
				(byte)(this.keyHash1 >> 48),
				(byte)(this.keyHash1 >> 40),
				(byte)(this.keyHash1 >> 32),
				
				(byte)(this.keyHash1 >> 24),
				(byte)(this.keyHash1 >> 16),
				(byte)(this.keyHash1 >> 8),
				(byte)this.keyHash1,
				
				(byte)(this.keyHash2 >> 56),
				(byte)(this.keyHash2 >> 48),
				(byte)(this.keyHash2 >> 40),
				(byte)(this.keyHash2 >> 32),
				
				(byte)(this.keyHash2 >> 24),
				(byte)(this.keyHash2 >> 16),
				(byte)(this.keyHash2 >> 8),
				(byte)this.keyHash2);

	}
	
	// Orders by keyHash1 and then by keyHash2 as signed longs, so a hash whose first byte is 0x80
	// or above sorts before one that starts with 0x00.
	@Override
	public int compareTo(InstanceHandle o) {
		if (o instanceof KeyHash_t) {
			KeyHash_t impl = (KeyHash_t) o;

			if (this.keyHash1 == impl.keyHash1) {
				if (this.keyHash2 == impl.keyHash2) {
					return 0;
				} else if (this.keyHash2 < impl.keyHash2) {
					return -1;
				} else {
					return 1;
				}
			} else if (this.keyHash1 < impl.keyHash1){
				return -1;
			} else {
				return 1;
			}
		} else {
			throw new RuntimeException("Unable to compare to with a non-Cafe InstanceHandle");
		}
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public boolean isNil() {
		return (this.keyHash1 == 0 && this.keyHash2 == 0);
	}
}
