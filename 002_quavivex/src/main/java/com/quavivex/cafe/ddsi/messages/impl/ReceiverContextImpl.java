/*
 * Holds per-message receiver state: source version, vendor and GUID prefix, destination prefix,
 * reply locators, timestamp and peer principal. Info sub-messages update it, and entity
 * sub-messages read the source prefix from it. The copy constructor gives a new context its own
 * prefix and locator arrays. diffInSource and diffInDestination compare two contexts field by
 * field.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Arrays;

import org.omg.dds.core.Time;

public class ReceiverContextImpl {
	public byte sourceVersionMajor = DDSIConfiguration.SOURCE_VERSION_MAJOR;
	public byte sourceVersionMinor = DDSIConfiguration.SOURCE_VERSION_MINOR;
	public byte sourceVendorIdMajor;
	public byte sourceVendorIdMinor;

	/**
	 * Twelve zero bytes by default. The copy constructor writes into this array, while the
	 * four-argument constructor replaces it with the caller's array without copying.
	 */
	public byte[] sourceGuidPrefix = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public byte[] destGuidPrefix = null;
	public Locator[] unicastReplyLocatorList;
	public Locator[] multicastReplyLocatorList;
	public Time timestamp = null;
	public String peerPrincipalName = null;

	public ReceiverContextImpl(){}
	
	public ReceiverContextImpl(byte[] vendorId, byte[] sourceGuidPrefix,
			byte[] destGuidPrefix) {
		this(vendorId, sourceGuidPrefix, destGuidPrefix, null);

	}

	public ReceiverContextImpl(byte[] vendorId, byte[] sourceGuidPrefix,
			byte[] destGuidPrefix, Time timestamp) {
		// A vendor id shorter than two bytes is ignored, which leaves both vendor bytes at zero.
		if (vendorId != null && vendorId.length >= 2) {
			this.sourceVendorIdMajor = vendorId[0];
			this.sourceVendorIdMinor = vendorId[1];
		}
		this.sourceGuidPrefix = sourceGuidPrefix;
		this.destGuidPrefix = destGuidPrefix;
		if (timestamp != null)
			this.timestamp = timestamp;
	}

	public ReceiverContextImpl(ReceiverContextImpl ctx){
		this.sourceVersionMajor = ctx.sourceVersionMajor;
		this.sourceVersionMinor = ctx.sourceVersionMinor;
		this.sourceVendorIdMajor = ctx.sourceVendorIdMajor;
		this.sourceVendorIdMinor = ctx.sourceVendorIdMinor;
		// Both prefixes are copied element by element, so the source context's prefix arrays must
		// hold at least 12 bytes.
		if (ctx.destGuidPrefix != null ){
			
			this.destGuidPrefix = new byte[12];
			
			for( int i = 0; i < 12 ; i ++){
				this.sourceGuidPrefix[i] = ctx.sourceGuidPrefix[i];
				this.destGuidPrefix[i] = ctx.destGuidPrefix[i]; 
			}
		} else{
			for( int i = 0; i < 12 ; i ++){
				this.sourceGuidPrefix[i] = ctx.sourceGuidPrefix[i];
			}
		}
		
		if ( ctx.unicastReplyLocatorList  != null ){
			this.unicastReplyLocatorList = new Locator[ctx.unicastReplyLocatorList.length];
			// Only the array is new. The Locator objects, like the timestamp and principal name
			// below, are shared with the source context.
			System.arraycopy( ctx.unicastReplyLocatorList , 0 , this.unicastReplyLocatorList , 
					0 , ctx.unicastReplyLocatorList.length );
		}
		
		if ( ctx.multicastReplyLocatorList  != null ){
			this.multicastReplyLocatorList = new Locator[ctx.multicastReplyLocatorList.length];
			System.arraycopy( ctx.multicastReplyLocatorList , 0 , this.multicastReplyLocatorList , 
					0 , ctx.multicastReplyLocatorList.length );
		}
		this.timestamp = ctx.timestamp;
		this.peerPrincipalName = ctx.peerPrincipalName;
	}
	
	public boolean diffInSource( ReceiverContextImpl ctx ){
		if (!Arrays.equals(this.sourceGuidPrefix, ctx.sourceGuidPrefix))
			return true;
		if ( this.sourceVersionMajor != ctx.sourceVersionMajor ||
				this.sourceVersionMinor != ctx.sourceVersionMinor)
			return true;
		if (this.sourceVendorIdMajor != ctx.sourceVendorIdMajor ||
				this.sourceVendorIdMinor != ctx.sourceVendorIdMinor)
			return true;
		return false;
	}
	
	public boolean diffInDestination( ReceiverContextImpl ctx ){
		// A null destination prefix on the other context counts as no difference.
		if( ctx.destGuidPrefix != null ){
		if (!Arrays.equals(this.destGuidPrefix, ctx.destGuidPrefix))
			return true;
		else return false;
		}
		else return false;
	}

}
