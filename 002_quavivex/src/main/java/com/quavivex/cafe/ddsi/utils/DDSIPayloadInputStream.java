package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The payload encapsulation header is read as two bytes of encoding kind followed by two option bytes.
 * <ul>
 * <li><b>Encapsulation Kind</b>: identifies the representation scheme.</li>
 * <li><b>Options</b>: specifies a modifier to the representation identified by the encapsulation kind.</li>
 * </ul>
 * <p>
 * Supported values for Encapsulation Kind are:
 * <ul>
 * <li><b>CDR_BE</b> (0): CORBA Common Data Representation Big-Endian</li>
 * <li><b>CDR_LE</b> (1): CORBA Common Data Representation Little-Endian</li>
 * </ul>
 * <p>
 * The option bytes are skipped.
 */
public class DDSIPayloadInputStream extends CDRInputStream
{
	// --- Constructor: ------------------------------------------------------
	/**
	 * Construct a CDRInputStream from a given CORBA-CDR buffer.
	 * 
	 * @param buffer The CORBA-CDR buffer from which the stream will be constructed.
	 */
	public DDSIPayloadInputStream(ByteBuffer buffer) throws DDSIException {
		super(buffer);
		// The four-byte header is consumed and the byte order set before anything else is read, so
		// every later read uses the declared endianness.
		readEncodingFlags();
		// Taken after the header, so the stream's start position excludes those four bytes.
		this.startPosition = this.buffer.position();
	}
	
	/**
	 * Construct a CDRInputStream from a given CORBA-CDR byte array.
	 * 
	 * @param bsarray The CORBA-CDR byte array from which the stream will be constructed.
	 */
	public DDSIPayloadInputStream(byte[] bsarray) throws Exception {
	  this(ByteBuffer.wrap(bsarray));
	}
	
	private void readEncodingFlags() throws DDSIException {
	  // The kind is always read big-endian, whatever the buffer's current order: bytes 00 01 give
	  // 1, which selects little-endian.
	  short encodingFlag = (short)((buffer.get() << 8) | (buffer.get() & 0xFF));
	  buffer.get(); // options
	  buffer.get(); // options
	
	  if(encodingFlag == DDSIPayloadOutputStream.CDR_BE) {
	    this.buffer.order(ByteOrder.BIG_ENDIAN);
	  } else if (encodingFlag == DDSIPayloadOutputStream.CDR_LE) {
	    this.buffer.order(ByteOrder.LITTLE_ENDIAN);
	  } else {
	    // Only kinds 0 and 1 are accepted; the four header bytes have already been consumed when
	    // this is thrown.
	    throw new DDSIException("Unsupported encoding flag ("+encodingFlag+") for CacheChange payload.");
	  }
	}

}
