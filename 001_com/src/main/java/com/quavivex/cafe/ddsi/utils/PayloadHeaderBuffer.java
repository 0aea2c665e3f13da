/*
 * Reads a four-byte payload header from the wrapped buffer's current position before any data. The
 * first two bytes form a big-endian flag: 0 selects big-endian order and 1 little-endian for later
 * reads, and any other value throws DDSIException. The last two bytes are skipped, and
 * startPosition then records the position just after the header.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.DDSIException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PayloadHeaderBuffer extends CdrBuffer {	

	public PayloadHeaderBuffer(ByteBuffer buffer) throws DDSIException {
		super(buffer);
		// Only the second byte is masked, keeping its sign bits out of the high byte; bytes 00 01
		// give flag 1.
		short encodingFlag = (short)( ((this.buffer.get() << 8) | this.buffer.get() & 0xff));
		this.buffer.get();
		this.buffer.get();		
		if (encodingFlag == 0) {
			this.buffer.order(ByteOrder.BIG_ENDIAN);
		} else if (encodingFlag == 1) {
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			throw new DDSIException("Unsupported encoding flag (" + encodingFlag + ") for CacheChange payload.");
		}
		startPosition = this.buffer.position();
	}
	
	private PayloadHeaderBuffer(byte[] bytes) throws Exception {
		this(ByteBuffer.wrap(bytes));
	}
	
	private void applyEncodingFlag() throws DDSIException {
		final short encodingFlag = (short)((this.buffer.get() << 8 | this.buffer.get() & 0xff));
		this.buffer.get();
		this.buffer.get();
		if (encodingFlag == 0) {
			this.buffer.order(ByteOrder.BIG_ENDIAN);
		} else if (encodingFlag == 1) {
			this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			throw new DDSIException("Unsupported encoding flag (" + encodingFlag + ") for CacheChange payload.");
		}
	}
	
}
