/*
 * Formats bytes as a hex dump with 16 bytes per line: two hex digits per byte, then an ASCII
 * column where non-printable bytes show as '.'. The Netty overload first prints a header with
 * identity hashes, array offset, reader index, readable count and capacity. It then dumps the
 * bytes before the read position apart from the readable ones.
 */
package com.quavivex.cafe.ddsi.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class BufferHelper {
	public static String BufferToReadableString(ChannelBuffer buffer) {
		StringBuilder sb = new StringBuilder(300);
		sb.append(buffer.getClass().getSimpleName());
		sb.append('@');
		sb.append(System.identityHashCode(buffer));
		sb.append(" (array=@");
		
		sb.append(System.identityHashCode(buffer.array()));
		sb.append(" offset=");
		sb.append(buffer.arrayOffset());
		sb.append(" ridx=");
		sb.append(buffer.readerIndex());
		sb.append(" readable=");
		sb.append(buffer.readableBytes());
		sb.append(" cap=");
		sb.append(buffer.capacity());
		sb.append("):\n");
		
		// Bytes before the read position (array offset plus reader index) form a separate block,
		// printed only when there are any.
		if ((buffer.arrayOffset() + buffer.readerIndex()) >0 ) {
			sb.append(BufferToReadableString(buffer.array(), 0,buffer.arrayOffset() + buffer.readerIndex()));
			sb.append('\n');
		}
		
		sb.append(BufferToReadableString(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(),buffer.readableBytes()));
		
		return sb.toString();
	}

	public static String BufferToReadableString(byte[] data, int offset, int length) {
		// Clamps the length to the end of the array; with data length 10, offset 4 and length 20,
		// the length becomes 6.
		if (length>(data.length-offset)) length = data.length-offset;
		if (length==0) return "";
		StringBuilder hexResult = new StringBuilder(50);	
		StringBuilder asciiResult = new StringBuilder(18);
		StringBuilder result = new StringBuilder((length/8+1)*(hexResult.capacity() + asciiResult.capacity()+1)); // meaningless buffer size! 
		
		
		for (int i = offset; i < offset+length; i++) {
			hexResult.append(TAB_BYTE_HEX[(data[i] >>> 4) & 0x0F]);
			hexResult.append(TAB_BYTE_HEX[data[i] & 0x0F]);
			hexResult.append(' ');
			// Only 0x20 to 0x7e print as characters; bytes are signed, so values of 0x80 and above
			// are negative and become '.'.
			if ((data[i]>0x1f) && (data[i]<0x7f)) {
				asciiResult.append((char)data[i]);
			} else {
				asciiResult.append('.');			
			}
			if (i==offset) {
			} else {
				// Boundaries are taken modulo 8 and 16 relative to offset, so groups start at
				// offset. With offset 3, (10+1)%8 == 3 puts the gap after the eighth byte.
				if (((i+1)%8)==(offset%8)) {
					// 8-byte block
					hexResult.append(' ');
					asciiResult.append(' ');
				}
				// 16-byte line
				if (((i+1)%16)==(offset%16)) {
					result.append(hexResult.toString()+asciiResult.toString()+"\n");
					hexResult.setLength(0);
					asciiResult.setLength(0);
				} 
			}
		}
		// Pads the last partial line with three spaces per missing byte, plus group gaps, so its
		// ASCII column lines up with full lines.
		if (length%16!=0) {
			for (int i=0; i<(16-(length%16)); i++) {
				hexResult.append("   ");
				asciiResult.append(' ');
				if (i%8==0) {
					hexResult.append(' ');
					asciiResult.append(' ');				
				}
			}
			result.append(hexResult.toString()+asciiResult.toString()+"\n");
		}
		return result.toString();
	}
	
	static final char[] TAB_BYTE_HEX = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Uses the same printable mapping as the dump, without hex, starting at index 0 and clamped to
	 * the array length.
	 */
	public static String getASCIIString(byte[] data, int length) {
		// Redefine length
		if (length>data.length) length=data.length;
		if (length==0) return "";
		
		StringBuilder asciiResult = new StringBuilder(18);
		for (int i = 0; i < length; i++) {
			if ((data[i]>0x1f) && (data[i]<0x7f)) {
				asciiResult.append((char)data[i]);
			} else {
				asciiResult.append('.');			
			}
			
		}
		return asciiResult.toString();
	}
}
