package com.quavivex.cafe.ddsi.messages.header;

import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;

import org.jboss.netty.buffer.ChannelBuffer;

public class MessageHeader {
	
	
	public static final int VendorDimension = 2; 
	public static final int GuidPrefixDimension = 12;
	
	/**
	 * Reads the header fields in a fixed order: two version bytes, two vendor bytes, then 12 guid
	 * prefix bytes. ctx.sourceGuidPrefix must already hold at least 12 bytes.
	 */
	public static void read(ChannelBuffer buffer,ReceiverContextImpl ctx) {		
		ctx.sourceVersionMajor = buffer.readByte();			    // Protocol Version Number (major) 
		ctx.sourceVersionMinor = buffer.readByte();	            // Protocol Version Number (minor)
		ctx.sourceVendorIdMajor = buffer.readByte();            // Vendor Id number         ( Major )
		ctx.sourceVendorIdMinor = buffer.readByte();            // Vendor Id number         ( Minor )
		buffer.readBytes(ctx.sourceGuidPrefix, 0, GuidPrefixDimension); // Source Guid Prefix Number
	}
	
	/**
	 * Must write the fields in exactly the order read consumes them, or a peer misplaces every
	 * field after the first change.
	 */
	public static void write(ChannelBuffer buffer,ReceiverContextImpl ctx) {		
		buffer.writeByte(ctx.sourceVersionMajor);			    // Protocol Version Number (major) 
		buffer.writeByte(ctx.sourceVersionMinor);	            // Protocol Version Number (minor)
		buffer.writeByte(ctx.sourceVendorIdMajor);              // Vendor Id number         ( Major )
		buffer.writeByte(ctx.sourceVendorIdMinor);            // Vendor Id number         ( Minor )
		buffer.writeBytes(ctx.sourceGuidPrefix, 0, GuidPrefixDimension); // Source Guid Prefix Number
	}

}
