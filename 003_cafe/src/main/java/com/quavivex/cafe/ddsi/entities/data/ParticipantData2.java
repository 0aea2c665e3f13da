/*
 * Holds the description of a domain participant (GUID, protocol version, vendor ID, four locator
 * lists, builtin endpoint masks, lease duration, liveliness count, user data and version info) and
 * converts it to and from an encapsulated parameter list. readPayload parses a received payload
 * into the public fields. getSerializedPayload writes those fields back in a fixed order that ends
 * in a sentinel, but only while statusInfo is unset. Key hash and inline QoS handling come from
 * DiscoveredKeyedData and DiscoveredData.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.SpdpParticipantReader;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.Bytes2Codec;
import com.quavivex.cafe.ddsi.messages.parameters.DeserializingCodec;
import com.quavivex.cafe.ddsi.messages.parameters.DurationCodec;
import com.quavivex.cafe.ddsi.messages.parameters.GuidParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.InfoCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntCodec2;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec2;
import com.quavivex.cafe.ddsi.messages.parameters.StructValueCodec;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public final class ParticipantData2 extends DiscoveredKeyedData
{
    private static final Logger LOG = LoggerHolder.LOG ;

    public int availableBuiltinEndpoints = 0 ;
    public int availableCmBuiltinEndpoints = 0 ;
    /**
     * Starts as the unknown prefix with entity ID 0 and is replaced when a PID_PARTICIPANT_GUID
     * parameter is decoded.
     */
    public Guid participantGUID = new Guid(Guid.UNKNOWN_PREFIX,0) ;

    public boolean expectsInlineQos = true ;

    /**
     * These stay null until the constructor or readPayload sets them, and getSerializedPayload
     * writes nothing for a null list. Once readPayload gets past the encapsulation header, it
     * replaces all four with arrays, which are empty where no locator of that kind arrived.
     */
    public Locator[] metatrafficMulticastLocatorList = null ;
    public Locator[] metatrafficUnicastLocatorList = null ;
    public Locator[] defaultMulticastLocatorList = null ;
    public Locator[] defaultUnicastLocatorList = null ;

    public int manualLivelinessCount = 0 ;
    public Duration leaseDuration = null ;

    public SpdpParticipantReader.ParticipantLeaseExpiry participantRemover = null ;

    public UserDataPolicy userData = null ;
    /**
     * Filled only from the vendor-specific parameter 0x8007 in readPayload.
     */
    public DataInfo participantVersionInfo = null ;

    public ParticipantData2()
    {
    }

    public ParticipantData2(Guid participantGUID,
	    byte[] protocolVersion,
	    int availableBuiltinEndpoints,
	    int availableCmBuiltinEndpoints,
	    boolean expectsInlineQos,
	    byte[] vendorId,
	    Locator[] metatrafficMulticastLocatorList,
	    Locator[] metatrafficUnicastLocatorList,
	    Locator[] defaultMulticastLocatorList,
	    Locator[] defaultUnicastLocatorList,
	    int manualLivelinessCount,
	    Duration leaseDuration
	    )
    {
	// Stores each argument as given; key hash, status info, user data and version info keep their
	// defaults.
	this.participantGUID = participantGUID ;
	this.protocolVersion = protocolVersion ;
	this.availableBuiltinEndpoints = availableBuiltinEndpoints ;
	this.availableCmBuiltinEndpoints = availableCmBuiltinEndpoints ;
	this.expectsInlineQos = expectsInlineQos ;
	this.vendorId = vendorId ;
	this.metatrafficMulticastLocatorList = metatrafficMulticastLocatorList ;
	this.metatrafficUnicastLocatorList = metatrafficUnicastLocatorList ;
	this.defaultMulticastLocatorList = defaultMulticastLocatorList ;
	this.defaultUnicastLocatorList = defaultUnicastLocatorList ;
	this.manualLivelinessCount = manualLivelinessCount ;
	this.leaseDuration = leaseDuration ;
    }

    public final void readPayload(ChannelBuffer in)
    {
	// A null buffer, or one with nothing readable, returns with every field unchanged.
	if( in == null ) return ;

	// Rewinds to the marked reader index so parsing starts at the two-byte encapsulation kind.
	in.resetReaderIndex() ;
	ChannelBuffer buffer ;
	int parameterId ;
	int parameterLength ;
	// Locator parameters may repeat, so each kind is gathered in a list and turned into an array
	// after parsing.
	List<Locator> metatrafficUnicastLocator = new ArrayList<Locator>();
	List<Locator> metatrafficMulticastLocator = new ArrayList<Locator>();
	List<Locator> defaultUnicastLocator = new ArrayList<Locator>();
	List<Locator> defaultMulticastLocator = new ArrayList<Locator>();

	if( in.readableBytes() > 0 )
	{
	    byte encapsulationKindHigh = in.readByte() ;
	    byte encapsulationKindLow = in.readByte() ;

	    // Only kinds with a zero high byte are handled; any other kind is logged and the payload
	    // ignored.
	    if( encapsulationKindHigh != 0 )
	    {
		LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
			String.format("0x%02X%02X",encapsulationKindHigh,encapsulationKindLow)) ;
		return ;
	    }

	    // Even low bytes select big-endian and odd ones little-endian. The view wraps the same
	    // backing array, starting two bytes past the current reader index to skip the two-byte
	    // options field after the kind, so the input must be array-backed. Example: kind 0x0003
	    // read from offset 0 gives a little-endian view starting at offset 4.
	    switch( encapsulationKindLow )
	    {
	    case 1 :
		buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
			in.array(), in.arrayOffset() + in.readerIndex() + 2, in.readableBytes() -2) ;
		break ;
	    case 0 :
		buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
			in.array(), in.arrayOffset() + in.readerIndex() + 2, in.readableBytes() -2) ;
		break ;
	    case 3 :
		buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
			in.array(), in.arrayOffset() + in.readerIndex() + 2, in.readableBytes() -2) ;
		break ;
	    case 2 :
		buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
			in.array(), in.arrayOffset() + in.readerIndex() + 2, in.readableBytes() -2) ;
		break ;
	    default :
		LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
			String.format("0x%02X%02X",encapsulationKindHigh,encapsulationKindLow)) ;
	    return ;
	    }
	}
	else
	    return ;

	try
	{
	    // The first ID is read before the loop and the next one at the end of each pass. The loop
	    // ends on PID_SENTINEL or when nothing is left to read.
	    parameterId = buffer.readUnsignedShort() ;
	    // 0x0001 is PID_SENTINEL
	    while( parameterId != 0x0001 && buffer.readableBytes() > 0 )
	    {
		// Each known ID is handed to its codec, which reads the rest of that parameter from
		// buffer. The two vendor-specific IDs are decoded whatever vendorId says.
		switch (parameterId) {
		case 0x0015: // PID_PROTOCOL_VERSION
		    protocolVersion = Bytes2Codec.getInstance().readParameter(buffer);
		    break;
		case 0x0016: // PID_VENDORID
		    vendorId = Bytes2Codec.getInstance().readParameter(buffer);
		    break;
		case 0x0043: // PID_EXPECTS_INLINE_QOS
		    expectsInlineQos = BooleanCodec.getInstance().readParameter(buffer);
		    break;
		case 0x0050: // PID_PARTICIPANT_GUID
		    participantGUID = GuidParameterCodec.getInstance().readParameter(buffer);
		    break;
		case 0x0058: // PID_BUILTIN_ENDPOINT_SET
		    availableBuiltinEndpoints = IntCodec2.getInstance().readParameter(buffer);
		    break;
		case 0x8000: // vendor-specific CM builtin endpoint set
		    availableCmBuiltinEndpoints = IntCodec2.getInstance().readParameter(buffer);
		    break;
		case 0x0032: // PID_METATRAFFIC_UNICAST_LOCATOR
		    metatrafficUnicastLocator.add(StructValueCodec.getInstance().readParameter(buffer));
		    break;
		case 0x0033: // PID_METATRAFFIC_MULTICAST_LOCATOR
		    metatrafficMulticastLocator.add(StructValueCodec.getInstance().readParameter(buffer));
		    break;
		case 0x0031: // PID_DEFAULT_UNICAST_LOCATOR
		    defaultUnicastLocator.add(StructValueCodec.getInstance().readParameter(buffer));
		    break;
		case 0x0048: // PID_DEFAULT_MULTICAST_LOCATOR
		    defaultMulticastLocator.add(StructValueCodec.getInstance().readParameter(buffer));
		    break;
		case 0x0002: // PID_PARTICIPANT_LEASE_DURATION
		    leaseDuration = DurationCodec.getInstance().readParameter(buffer);
		    break;
		case 0x0034: // PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT
		    manualLivelinessCount = IntegerCodec2.getInstance().readParameter(buffer);
		    break;
		case 0x8007: // vendor-specific version info
		    participantVersionInfo = InfoCodec.getInstance().readParameter(buffer);
		    break;
		case 0x002c: // PID_USER_DATA
		    userData = (UserDataPolicy) new DeserializingCodec(UserDataPolicy.class).readParameter(buffer);
		    break;
		default: {
		    LOG.trace(String.format("Unrecognized parameter %04x, skipping it !", parameterId));
		    // Unknown parameters are skipped by their two-byte length; for example, length 8 moves
		    // the reader index 8 bytes past the length field.
		    parameterLength = buffer.readUnsignedShort();
		    buffer.readerIndex(buffer.readerIndex() + parameterLength);
		}
		}
		parameterId = buffer.readUnsignedShort() ;
	    }
	}
	catch (IndexOutOfBoundsException e)
	{
	    // A truncated or malformed list keeps every field decoded before the failure, and the
	    // locator arrays below are still set from what was gathered.
	    LOG.warn("Problem decoding Participant Data from buffer") ;
	    if( LOG.isDebugEnabled() )
	    {
		LOG.debug("Buffer : {}", BufferHelper.BufferToReadableString(buffer)) ;
		e.printStackTrace();
	    }
	}

	// The zero-length array only gives toArray the element type, so each call returns a fresh
	// array sized to its list.
	Locator[] temp = new Locator[0] ;
	metatrafficUnicastLocatorList = metatrafficUnicastLocator.toArray(temp) ;
	metatrafficMulticastLocatorList = metatrafficMulticastLocator.toArray(temp) ;
	defaultUnicastLocatorList = defaultUnicastLocator.toArray(temp) ;
	defaultMulticastLocatorList = defaultMulticastLocator.toArray(temp) ;
    }

    @Override
	public final ChannelBuffer getSerializedPayload()
    {

	// A payload is built only when statusInfo is -1; with status info set, null is returned.
	if( statusInfo == -1)
	{
	    DynamicChannelBuffer buffer = new DynamicChannelBuffer(100) ;
	    // The encapsulation kind has high byte 0 and low byte 3 or 2, matching the little- or
	    // big-endian order of the buffer the parameters go into, so readPayload picks the same
	    // order back.
	    buffer.writeByte(0) ;
	    if( buffer.order() == ByteOrder.LITTLE_ENDIAN )
		buffer.writeByte(3) ;
	    else
		buffer.writeByte(2) ;
	    // Two-byte options field, which readPayload skips.
	    buffer.writeShort(0) ;
	    // These four parameters are written in every payload, before any locator.
	    buffer.writeShort(0x0015) ; // PID_PROTOCOL_VERSION
	    Bytes2Codec.getInstance().writeParameter(buffer, protocolVersion) ;
	    buffer.writeShort(0x0050) ; // PID_PARTICIPANT_GUID
	    GuidParameterCodec.getInstance().writeParameter(buffer, participantGUID) ;
	    buffer.writeShort(0x0016) ; // PID_VENDORID
	    Bytes2Codec.getInstance().writeParameter(buffer, vendorId) ;
	    buffer.writeShort(0x0043) ; // PID_EXPECTS_INLINE_QOS
	    BooleanCodec.getInstance().writeParameter(buffer, expectsInlineQos) ;

	    // Each locator in a list becomes its own parameter; a null list writes none and only logs
	    // at trace level.
	    if( metatrafficUnicastLocatorList != null )
	    {
		for(Locator loc : metatrafficUnicastLocatorList)
		{
		    buffer.writeShort(0x0032) ; // PID_METATRAFFIC_UNICAST_LOCATOR
		    StructValueCodec.getInstance().writeParameter(buffer,loc) ;
		}
	    }
	    else
	    {
		LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_UNICAST_LOCATORS");
	    }

	    if( metatrafficMulticastLocatorList != null )
	    {
		for(Locator loc : metatrafficMulticastLocatorList)
		{
		    buffer.writeShort(0x0033) ; // PID_METATRAFFIC_MULTICAST_LOCATOR
		    StructValueCodec.getInstance().writeParameter(buffer,loc) ;
		}
	    }
	    else
	    {
		LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_MULTICAST_LOCATORS");
		
	    }

	    if( defaultUnicastLocatorList != null )
	    {
		for(Locator loc : defaultUnicastLocatorList)
		{
		    buffer.writeShort(0x0031) ; // PID_DEFAULT_UNICAST_LOCATOR
		    StructValueCodec.getInstance().writeParameter(buffer,loc) ;
		}
	    }
	    else
	    {
		LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_UNICAST_LOCATORS");
	    }

	    if( defaultMulticastLocatorList != null )
	    {
		for(Locator loc : defaultMulticastLocatorList)
		{
		    buffer.writeShort(0x0048) ; // PID_DEFAULT_MULTICAST_LOCATOR
		    StructValueCodec.getInstance().writeParameter(buffer,loc) ;
		}
	    }
	    else
	    {
		LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_MULTICAST_LOCATORS");
	    }
	    
	    buffer.writeShort(0x0058) ; // PID_BUILTIN_ENDPOINT_SET
	    IntCodec2.getInstance().writeParameter(buffer, availableBuiltinEndpoints) ;

	    // The CM endpoint set is left out when it is zero, and a reader then keeps its default of
	    // 0.
	    if (availableCmBuiltinEndpoints != 0) {
		buffer.writeShort(0x8000) ; // vendor-specific CM builtin endpoint set
		IntCodec2.getInstance().writeParameter(buffer, availableCmBuiltinEndpoints) ;
	    }
	    
	    // Lease duration is optional, while the manual liveliness count below is written every
	    // time.
	    if( leaseDuration != null )
	    {
		buffer.writeShort(0x0002) ; // PID_PARTICIPANT_LEASE_DURATION
		DurationCodec.getInstance().writeParameter(buffer, leaseDuration) ;
	    }

	    buffer.writeShort(0x0034) ; // PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT
	    IntegerCodec2.getInstance().writeParameter(buffer, manualLivelinessCount) ;
	    
	    if (userData != null) {
		buffer.writeShort(0x002c); // PID_USER_DATA
		new DeserializingCodec(UserDataPolicy.class).writeParameter(buffer,userData);
	    }

	    // Sentinel
	    buffer.writeShort(1) ;
	    buffer.writeShort(0) ; // Length: 0

	    // The list ends with PID_SENTINEL (ID 1, length 0), which is where readPayload's loop
	    // stops.
	    return buffer ;
	}
	else
	    return null ;
    }

    @Override
	public final String toString()
    {
	// Prints the GUID, then every locator followed by a space, in the order metatraffic multicast,
	// metatraffic unicast, default multicast, default unicast; null lists are skipped.
	StringBuffer buffer = new StringBuffer(participantGUID.toString()).append(" locators: ") ;

	if( metatrafficMulticastLocatorList != null ) {
	    for(int i = 0 ; i < metatrafficMulticastLocatorList.length ; i++)
		buffer = buffer.append(metatrafficMulticastLocatorList[i]).append(' ') ;
	}
	if( metatrafficUnicastLocatorList != null ) {
	    for(int i = 0 ; i < metatrafficUnicastLocatorList.length ; i++)
		buffer = buffer.append(metatrafficUnicastLocatorList[i]).append(' ') ;
	}
	if( defaultMulticastLocatorList != null ) {
	    for(int i = 0 ; i < defaultMulticastLocatorList.length ; i++)
		buffer = buffer.append(defaultMulticastLocatorList[i]).append(' ') ;
	}
	if( defaultUnicastLocatorList != null ) {
	    for(int i = 0 ; i < defaultUnicastLocatorList.length ; i++)
		buffer = buffer.append(defaultUnicastLocatorList[i]).append(' ') ;
	}
	return buffer.toString() ;
    }
}
