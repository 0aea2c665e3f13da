/*
 * Frames a parameter value as a 2-byte length followed by the value, padded with zero bytes to a
 * multiple of four. readParameter and writeParameter wrap the subclass hooks readValue and
 * writeValue with this header and padding; the subclasses extend the raw type, so their hooks take
 * and return Object.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class ParameterCodec<T> {
    public final T readParameter(ChannelBuffer cdata)
    {
    	final T value;
        
        final int valueStart = readHeaderStart(cdata);
        value = readValue(cdata);
        // If readValue consumed fewer bytes than the declared length, the rest is skipped here; if
        // it consumed as many or more, nothing is skipped.
        skipPadding(cdata, valueStart);
        
        return value;
    }
    
    public abstract T readValue(ChannelBuffer cdata);
    
    private static int readHeaderStart(ChannelBuffer cdata)
    {
        // Skip the length; skipPadding reads it back from here
        cdata.readShort();
        return cdata.readerIndex();
    }

    private static void skipPadding(ChannelBuffer cdata, int startIndex)
    {
        // Skip what the value left unread of the declared length
        int idx = cdata.readerIndex();
        int length = cdata.getUnsignedShort(startIndex - 2);
        int pad = idx - startIndex;
        int i;
        
        for(i=0; i<(length-pad); i++)
            cdata.readByte();
    }

    public final void writeParameter(ChannelBuffer cdata, T value)
    {
        int valueStart = writeHeaderStart(cdata);
        writeValue(cdata, value);
        writePadding(cdata, valueStart);
    }
	
    public abstract void writeValue(ChannelBuffer cdata, T value);

	private static int writeHeaderStart(ChannelBuffer cdata)
	{
		int idx = 0;
		// Length placeholder, set by writePadding
		cdata.writeShort(0);
		idx = cdata.writerIndex();
		return idx;
	}

	private static void writePadding(ChannelBuffer cdata, int startIndex)
    {
        // Align to 4
        int idx = cdata.writerIndex();
        int length = idx - startIndex;
        // Example: a 5-byte value gets 3 zero bytes and a stored length of 8; an 8-byte value gets
        // none.
        int pad = (length % 4 > 0) ? (4 - length % 4) : 0;
        int i;
        
        for(i=0; i<pad; i++)
            cdata.writeByte(0);
        
        // Write length
        cdata.setShort(startIndex - 2, length+pad);
    }
}
