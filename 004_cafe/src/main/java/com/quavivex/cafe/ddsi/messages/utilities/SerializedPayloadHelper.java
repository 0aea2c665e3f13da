/*
 * Classifies encapsulation codes and moves serialized payload bytes in and out of Netty buffers.
 * Among codes 0 to 3, bit 0 set means little endian and bit 1 set means parameter list, so code 3
 * is a little-endian parameter list.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class SerializedPayloadHelper {
	
	protected static final int CDR_BE = 0x0000;
	protected static final int CDR_LE = 0x0001;
	protected static final int PL_CDR_BE = 0x0002;
	protected static final int PL_CDR_LE = 0x0003;   
	
    public static final String SerializedPayload = "SerializedPayload";

    /**
     * Returns the code unchanged when it is 0 to 3 and returns 4 for anything else, so both 7 and
     * -1 give 4.
     */
    public static int getEncapsulationType(int type) {
		int encapsulation = 0x0004;
		switch (type) {
		case CDR_BE:
			encapsulation = CDR_BE;
			break;
		case CDR_LE:
			encapsulation = CDR_LE;
			break;
		case PL_CDR_BE:
			encapsulation = PL_CDR_BE;
			break;
		case PL_CDR_LE:
			encapsulation = PL_CDR_LE;
			break;			
		}

		return encapsulation;
	}

    public static boolean isBigEndianEncapsulationType(int type) {
		boolean encapsulation = true;
		switch (type) {
		case CDR_BE:
		case PL_CDR_BE:
			break;
		default:
			encapsulation = false;
		}
		
		return encapsulation;
	}
    
    public static boolean isLittleEndianEncapsulationType(int type) {
		boolean encapsulation = true;
		switch (type) {
		case CDR_LE:
		case PL_CDR_LE:
			break;
		default:
			encapsulation = false;
		}
		
		return encapsulation;
	}

    public static boolean isPL_EncapsulationType(int type) {
		boolean isPL_CDR = true;
		switch (type) {
		case PL_CDR_BE:
		case PL_CDR_LE:
			break;
		default:
			isPL_CDR = false;
		}
		
		return isPL_CDR;
	}
    
    ///--------------------------------------------------------------------------------------------------------
    /// The payload is wrapped as-is; its endianness is not interpreted here.
    ///--------------------------------------------------------------------------------------------------------
    
    public static ChannelBuffer readPayLoad(ChannelBuffer buffer, int size) {
    	
    	// The reader index moves first, so the start of the view is rebuilt as the new index minus
    	// size. With reader index 10, size 4 and array offset 0, the index ends at 14 and the view
    	// covers array positions 10 to 13. The view shares the backing array, so the buffer must
    	// be array-backed.
    	buffer.readerIndex(buffer.readerIndex() + size);
    	
    	return ChannelBuffers.wrappedBuffer(buffer.order(), buffer.array(), buffer.readerIndex()-size + buffer.arrayOffset(), size);
    }

    public static void writePayLoad(ChannelBuffer buffer, ChannelBuffer payLoad){
    	buffer.writeBytes(payLoad);
    }
}
