/*
 * Formats bytes as hex dumps for logging. Each line shows up to 16 bytes as two-digit hex with an
 * extra gap after every 8, followed by their printable ASCII form, with '.' for any other byte.
 * The ChannelBuffer variant adds a header with identity hashes and indices, then dumps the backing
 * array through the byte-range variant.
 */
package com.quavivex.cafe.ddsi.utils;

import org.jboss.netty.buffer.ChannelBuffer;

public class BufferHelper {

	final static char TAB_BYTE_HEX[] = new char[] { 
			'0', '1', '2', '3',
			'4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
        };

	

	public static String BufferToReadableString(ChannelBuffer buffer){

		StringBuilder sb = new StringBuilder(300);
		sb.append(buffer.getClass().getSimpleName());
		sb.append('@');
		sb.append(System.identityHashCode(buffer));
		sb.append( " (array=@" );
		sb.append(System.identityHashCode(buffer.array()));
		sb.append( " offset=" );
		sb.append(buffer.arrayOffset());
		sb.append( " ridx=" );
		sb.append(buffer.readerIndex());
		sb.append( " readable=" );
		sb.append(buffer.readableBytes());
		sb.append( " cap=" );
		sb.append(buffer.capacity());
		sb.append( "):\n");
		// Bytes of the backing array that come before the readable region (array offset plus
		// reader index) are dumped as a separate first block, so already-read data stays visible.
		if(buffer.arrayOffset()+buffer.readerIndex()>0) {
			sb.append(BufferToReadableString(buffer.array(),0,buffer.arrayOffset()+buffer.readerIndex()));
			sb.append('\n');
		}
		sb.append(BufferToReadableString(buffer.array(),buffer.arrayOffset()+buffer.readerIndex(),buffer.readableBytes()));
		return sb.toString();
		
	}
	
	public static String BufferToReadableString(byte[] data,int offset,int size) {
		// A size that would run past the end of the array is cut down to what remains, and zero
		// bytes yield an empty string.
		if(size>data.length-offset)size =  data.length-offset;
		if(size==0)return "";
		
		StringBuilder hexString = new StringBuilder(50);
		StringBuilder asciiString = new StringBuilder(18);
		StringBuilder sbuffer = new StringBuilder(((size / 8)+1)*(hexString.capacity()+asciiString.capacity()+1));
		
		for(int i = offset;i < offset+size;i++){
			// The byte is sign-extended to int, so the mask keeps only the high nibble. For -1,
			// 0xFFFFFFFF >>> 4 gives 0x0FFFFFFF, which masks to 15 and prints as 'f'.
			hexString.append(TAB_BYTE_HEX[ (data[i] >>> 4) & 0x0F ]);
			hexString.append(TAB_BYTE_HEX[ (data[i]) & 0x0F ]);
			hexString.append(' ');
			
			if(data[i] >31 && data[i] <127)
				asciiString.append((char)data[i]);
			else
				asciiString.append('.');

			if (i!=offset){
				// Boundaries are counted from offset, not from index 0. With offset 3, the group
				// gap follows index 10 and the line ends after index 18, that is, after 8 and 16
				// bytes.
				if ((i+1)%8==offset%8) {
					hexString.append(' ');
					asciiString.append(' ');
				}
					
				if ((i+1)%16==offset%16) {
					sbuffer.append(hexString.toString() + asciiString.toString() + "\n");
					hexString.setLength(0);
					asciiString.setLength(0);
				}		
			}

		}
		
			
		// A last partial line gets three spaces for each missing byte, plus extra gap spaces,
		// before it is appended.
		if (size%16!=0) {
			for (int j = 0; j < 16-(size%16); j++){
				hexString.append("   ");
				asciiString.append(' ');
				if (j%8==0){
					hexString.append(' ');
					asciiString.append(' ');
				}
				
			}
			sbuffer.append(hexString.toString() + asciiString.toString() + "\n");
		}

		return sbuffer.toString();
	}

	/**
	 * Uses the same printable mapping as the dump, starting at index 0, with size capped at the
	 * array length.
	 */
	public static String getASCIIString(byte[] data,int size){
		if(size > data.length) size = data.length;
		if(size == 0) return "";
		StringBuilder asciiString = new StringBuilder(18);

		for(int i = 0; i < size; i++){
			if(data[i] > 31 && data[i] < 127)
					asciiString.append((char)data[i]);
				else
					asciiString.append('.');
			}
		return asciiString.toString();
		}

}
