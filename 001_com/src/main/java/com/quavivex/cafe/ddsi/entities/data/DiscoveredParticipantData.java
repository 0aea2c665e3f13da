/*
 * Holds what one participant announces in discovery and converts it to and from an encapsulated
 * parameter-list payload. readPayload parses the encapsulation header and picks the byte order,
 * then walks the parameters through readParameter. readParameter stores scalar values straight
 * into fields and appends locators to eight caller-owned lists, which readPayload turns into
 * arrays at the end. getSerializedPayload goes the other way, writing the announced fields under
 * their parameter ids and ending with the id 1 sentinel that readPayload stops on. The setup
 * overloads and the copy constructor fill the same fields for records that are built locally or
 * duplicated, and the getters expose them through ParticipantData.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.ParticipantData;
import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.SpdpParticipantReader;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;
import com.quavivex.cafe.ddsi.messages.parameters.HeaderCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.LocatorSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.MessageSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.UserData;
import org.slf4j.Logger;

/**
 * protocolVersion, vendorId, keyHash and statusInfo are not declared here but are assigned as
 * fields, so they come from the superclass chain; every field is public and can be changed
 * directly as well as through setup or readPayload.
 */
public class DiscoveredParticipantData extends GuidDiscoveredData implements ParticipantData
{

    private static final Logger LOG = Loggers.msgsLogger;
    
    /**
     * Leaves every field at its declared default, so a record later filled by readPayload keeps
     * those defaults for any parameter the payload omits; for example, expectsInlineQos stays
     * true.
     */
    public DiscoveredParticipantData()
    {
    }
    
    /**
     * Shallow copy: the locator arrays, the GUID, the Duration and the user data object are shared
     * with other. Changing an element of one record's locator array shows in the other, while
     * reassigning a field does not. statusInfo is copied too, and getSerializedPayload depends on
     * it.
     */
    public DiscoveredParticipantData(DiscoveredParticipantData other)
    {
        this.availableBuiltinEndpoints = other.availableBuiltinEndpoints;
        this.availableCmBuiltinEndpoints = other.availableCmBuiltinEndpoints;
        this.defaultMulticastLocatorList = other.defaultMulticastLocatorList;
        this.defaultUnicastLocatorList = other.defaultUnicastLocatorList;
        this.secondaryDefaultMulticastLocatorList = other.secondaryDefaultMulticastLocatorList;
        this.secondaryDefaultUnicastLocatorList = other.secondaryDefaultUnicastLocatorList;
        this.expectsInlineQos = other.expectsInlineQos;
        this.keyHash = other.keyHash;
        this.leaseDuration = other.leaseDuration;
        this.manualLivelinessCount = other.manualLivelinessCount;
        this.metatrafficMulticastLocatorList = other.metatrafficMulticastLocatorList;
        this.metatrafficUnicastLocatorList = other.metatrafficUnicastLocatorList;
        this.secondaryMetatrafficMulticastLocatorList = other.secondaryMetatrafficMulticastLocatorList;
        this.secondaryMetatrafficUnicastLocatorList = other.secondaryMetatrafficUnicastLocatorList;
        this.participantGUID = other.participantGUID;
        this.participantRemover = other.participantRemover;
        this.participantVersionInfo = other.participantVersionInfo;
        this.protocolVersion = other.protocolVersion;
        this.statusInfo = other.statusInfo;
        this.userData = other.userData;
        this.vendorId = other.vendorId;
        this.serviceLevel = other.serviceLevel;
        this.clusterID = other.clusterID;
    }

    /**
     * Always written under 0x0058, even when it is 0.
     */
    public int availableBuiltinEndpoints = 0;
    /**
     * A value of 0 keeps parameter 0x8000 out of the serialized payload, so a reader that never
     * receives it keeps the same default of 0.
     */
    public int availableCmBuiltinEndpoints = 0;
    /**
     * Starts from the unknown prefix and is replaced by setup or by a 0x0050 parameter; toString
     * calls toString on it, so it has to be non-null before printing.
     */
    public GUID_t participantGUID = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN, 0);
    /**
     * Stays true unless setup or a 0x0043 parameter changes it, and it is written into every
     * payload.
     */
    public boolean expectsInlineQos = true;

    /**
     * All eight locator arrays start null. readPayload replaces them with arrays that may be
     * empty, and getSerializedPayload writes nothing for either a null or an empty array.
     */
    public Locator[] metatrafficMulticastLocatorList = null;
    public Locator[] metatrafficUnicastLocatorList = null;
    public Locator[] defaultMulticastLocatorList = null;
    public Locator[] defaultUnicastLocatorList = null;
    /**
     * The secondary lists are set only by the longer setup overload, the copy constructor or
     * readPayload, and unlike the primary lists they keep locators of any kind.
     */
    public Locator[] secondaryDefaultUnicastLocatorList = null;
    public Locator[] secondaryDefaultMulticastLocatorList = null;
    public Locator[] secondaryMetatrafficUnicastLocatorList = null;
    public Locator[] secondaryMetatrafficMulticastLocatorList = null;
    /**
     * Written into every payload under 0x0034.
     */
    public int manualLivelinessCount = 0;

    /**
     * Null means no lease duration parameter is written.
     */
    public Duration leaseDuration = null;
    /**
     * Only carried over by the copy constructor; no other code here reads or sets it.
     */
    public SpdpParticipantReader.LeaseExpiryTask participantRemover = null;

    /**
     * Read from 0x002C and written back only when non-null; neither setup overload touches it.
     */
    public UserDataPolicy userData = null;
    /**
     * Filled from parameter 0x8007, but getSerializedPayload never writes it, so it does not
     * survive a serialize and parse cycle.
     */
    public ParticipantVersionInfo participantVersionInfo = null;
    /**
     * A negative value marks the service level as absent: getSerializedPayload emits 0x8019 only
     * for values of 0 or more, so the default of -1 is never sent.
     */
    public int serviceLevel = -1;
    /**
     * Serialized under 0x8013 only when it is non-null.
     */
    public String clusterID = null;

    /**
     * Assigns the thirteen given values by reference. It leaves the secondary locator lists,
     * userData, clusterID, participantVersionInfo, keyHash and statusInfo as they were.
     */
    public void setup(GUID_t guid,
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
                      Duration leaseDuration, 
                      int serviceLevel)
    {
        this.participantGUID = guid;
        this.protocolVersion = protocolVersion;
        this.availableBuiltinEndpoints = availableBuiltinEndpoints;
        this.availableCmBuiltinEndpoints = availableCmBuiltinEndpoints;
        this.expectsInlineQos = expectsInlineQos;
        this.vendorId = vendorId;
        this.metatrafficMulticastLocatorList = metatrafficMulticastLocatorList;
        this.metatrafficUnicastLocatorList = metatrafficUnicastLocatorList;
        this.defaultMulticastLocatorList = defaultMulticastLocatorList;
        this.defaultUnicastLocatorList = defaultUnicastLocatorList;
        this.manualLivelinessCount =  manualLivelinessCount;
        this.leaseDuration = leaseDuration;
        this.serviceLevel = serviceLevel;
    }
    public void setup(GUID_t guid,
            byte[] protocolVersion,
            int availableBuiltinEndpoints,
            int availableCmBuiltinEndpoints,
            boolean expectsInlineQos,
            byte[] vendorId,
            Locator[] metatrafficMulticastLocatorList,
            Locator[] metatrafficUnicastLocatorList,
            Locator[] defaultMulticastLocatorList,
            Locator[] defaultUnicastLocatorList,
            Locator[] secondaryMetatrafficMulticastLocatorList,
            Locator[] secondaryMetatrafficUnicastLocatorList,
            Locator[] secondaryDefaultMulticastLocatorList,
            Locator[] secondaryDefaultUnicastLocatorList,
            int manualLivelinessCount,
            Duration leaseDuration, 
            int serviceLevel)
	{
    	// Sets the shared fields first, then the four secondary lists; any list may be null, and
    	// getSerializedPayload then writes no locators for it.
    	setup(guid, protocolVersion, availableBuiltinEndpoints, availableCmBuiltinEndpoints, expectsInlineQos, vendorId, metatrafficMulticastLocatorList, metatrafficUnicastLocatorList, defaultMulticastLocatorList, defaultUnicastLocatorList, manualLivelinessCount, leaseDuration, serviceLevel);
    	this.secondaryMetatrafficMulticastLocatorList = secondaryMetatrafficMulticastLocatorList;
    	this.secondaryMetatrafficUnicastLocatorList = secondaryMetatrafficUnicastLocatorList;
    	this.secondaryDefaultMulticastLocatorList = secondaryDefaultMulticastLocatorList;
    	this.secondaryDefaultUnicastLocatorList = secondaryDefaultUnicastLocatorList;
	}

	/**
	 * Decodes one parameter whose id has already been read, storing it on this record or appending
	 * it to the matching list, and returns true for a recognised id. For an unknown id it reads a
	 * 16-bit length and moves the reader index past the value; an unknown id with length 8 moves
	 * the index 2 + 8 bytes on. For known ids, parsing the next id depends on the codec leaving
	 * the index right after this parameter. All eight lists must be non-null.
	 */
	@SuppressWarnings("boxing")
	public boolean readParameter(int paramId,
    							ChannelBuffer p, 
    							List<Locator> metatrafficUnicastLocators, 
    							List<Locator> metatrafficMulticastLocators, 
    							List<Locator> defaultUnicastLocators, 
    							List<Locator> defaultMulticastLocators,
    							List<Locator> secondaryMetatrafficUnicastLocators, 
    							List<Locator> secondaryMetatrafficMulticastLocators, 
    							List<Locator> secondaryDefaultUnicastLocators, 
    							List<Locator> secondaryDefaultMulticastLocators)
    {

        // Scalar ids overwrite their field, so a repeated id keeps its last value, while locator
        // ids append, so repeats accumulate.
        switch (paramId)
        {
            case 0x0002: // PID_PARTICIPANT_LEASE_DURATION
                this.leaseDuration = DurationSerializer.getInstance().read(p);
                break;
            case 0x8000: // PID_PARTICIPANT_CM_BUILTIN_ENDPOINT_SET
                this.availableCmBuiltinEndpoints = IntSerializer.getInstance().read(p);
                break;
            case 0x8007: // PID_PARTICIPANT_VERSION_INFO
            	this.participantVersionInfo = HeaderCodec.getInstance().read(p);
                break;
            case 0x8013: // PID_PARTICIPANT_CLUSTER_ID
                this.clusterID = StringCodec.getInstance().read(p);
                break;
            case 0x8019: // PID_PARTICIPANT_SERVICE_LEVEL
            	this.serviceLevel = IntegerCodec.getInstance().read(p);
                break;
            // Secondary locators are appended without the supported-kind check that the four
            // primary locator ids apply.
            case 0x8020: // SECONDARY_DEFAULT_UNICAST_LOCATOR
            	Locator secondaryDefaultUcLocator = LocatorSerializer.getInstance().read(p);
            	secondaryDefaultUnicastLocators.add(secondaryDefaultUcLocator);
                break;
            case 0x8021: // SECONDARY_DEFAULT_MULTICAST_LOCATOR
            	Locator secondaryDefaultMcLocator = LocatorSerializer.getInstance().read(p);
            	secondaryDefaultMulticastLocators.add(secondaryDefaultMcLocator);
                break;
            case 0x8022: // SECONDARY_METATRAFFIC_UNICAST_LOCATOR
            	Locator secondaryMetatrafficUcLocator = LocatorSerializer.getInstance().read(p);
            	secondaryMetatrafficUnicastLocators.add(secondaryMetatrafficUcLocator);
                break;
            case 0x8023: // SECONDARY_METATRAFFIC_MULTICAST_LOCATOR
            	Locator secondaryMetatrafficMcLocator = LocatorSerializer.getInstance().read(p);
            	secondaryMetatrafficMulticastLocators.add(secondaryMetatrafficMcLocator);
                break;
            case 0x0015: // PID_PROTOCOL_VERSION
                this.protocolVersion = ShortBytesSerializer.getInstance().read(p);
                break;
            case 0x0016: // PID_VENDORID
                this.vendorId = ShortBytesSerializer.getInstance().read(p);
                break;
            case 0x0031: // DEFAULT_UNICAST_LOCATOR
            	Locator defaultUcLocator;
                // A locator of an unsupported kind is still read, so the index moves past it, but
                // it is left out of the list.
                if ((defaultUcLocator = LocatorSerializer.getInstance().read(p)).isLocatorKindSupported())
                    defaultUnicastLocators.add(defaultUcLocator);
                break;
            case 0x0032: // METATRAFFIC_UNICAST_LOCATOR
            	Locator metatrafficUcLocator;
                if ((metatrafficUcLocator = LocatorSerializer.getInstance().read(p)).isLocatorKindSupported())
                    metatrafficUnicastLocators.add(metatrafficUcLocator);
                break;
            case 0x0033: // METATRAFFIC_MULTICAST_LOCATOR
            	Locator mLocator;
                if ((mLocator = LocatorSerializer.getInstance().read(p)).isLocatorKindSupported())
                    metatrafficMulticastLocators.add(mLocator);
                break;
            case 0x0034: // PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT
                this.manualLivelinessCount = IntegerSerializer.getInstance().read(p);
                break;
            case 0x002C: // PID_USER_DATA_POLICY
                this.userData = new MessageSerializer<UserDataPolicy>(UserDataPolicy.class).read(p);
                break;
            case 0x0043: // PID_EXPECTS_INLINE_QOS
                this.expectsInlineQos = BooleanCodec.getInstance().read(p);
                break;
            case 0x0048: // DEFAULT_MULTICAST_LOCATOR
            	Locator defaultMcLocator;
                if ((defaultMcLocator = LocatorSerializer.getInstance().read(p)).isLocatorKindSupported())
                    defaultMulticastLocators.add(defaultMcLocator);
                break;
            case 0x0050: // PID_PARTICIPANT_GUID
                this.participantGUID = GuidCodec.getInstance().read(p);
                break;
            case 0x0058: // PID_BUILTIN_ENDPOINT_SET
                this.availableBuiltinEndpoints = IntSerializer.getInstance().read(p);
                break;
                
            default:
                LOG.trace(String.format("Unrecognized parameter %04x, skipping it !", paramId));
                int toSkip = p.readUnsignedShort();
                p.readerIndex(p.readerIndex() + toSkip);
                // readPayload's loop ignores this false result and goes on with the next id.
                return false;
        }
        return true;
    }
    
    /**
     * Replaces this record's fields with those found in an encapsulated payload: a 2-byte scheme
     * identifier, 2 option bytes, then the parameters. It returns early without touching any field
     * when the buffer is null or empty or the scheme is not recognised.
     */
    @SuppressWarnings("boxing")
    public void readPayload(ChannelBuffer channelBuffer) {

        if (channelBuffer == null)
            return;

        final ChannelBuffer input = channelBuffer;

        // Rewinds to the marked reader index, which is the start unless a mark was set, so a
        // payload that was read before can be parsed again.
        input.resetReaderIndex();

        if (input.readableBytes() <= 0)
            return;

        byte encodingScheme_high = input.readByte();
        byte encodingScheme_low = input.readByte();

        // Only identifiers with a zero high byte are accepted, and the switch below then allows
        // low bytes 0x00 to 0x03.
        if (encodingScheme_high != 0) {
            LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encodingScheme_high, encodingScheme_low));
            return;
        }

        ChannelBuffer paramBuffer;
        // Even low bytes select big-endian and odd ones little-endian; the plain and
        // parameter-list variants are then parsed the same way. The view starts 2 bytes past the
        // reader index to skip the option bytes. With arrayOffset 0 and a 20-byte buffer, the
        // index is 2 after the scheme reads, so the view covers bytes 4 to 19, a length of 18 - 2
        // = 16. It wraps input.array(), so the input must be array-backed, and the view shares its
        // bytes.
        switch (encodingScheme_low) {
            case 0x00: // CDR_BE
                paramBuffer = ChannelBuffers.wrappedBuffer(
                                    ByteOrder.BIG_ENDIAN,
                                    input.array(),
                                    input.arrayOffset() + input.readerIndex() + 2,
                                    input.readableBytes() - 2);
                break;
                
            case 0x01: // CDR_LE
                paramBuffer = ChannelBuffers.wrappedBuffer(
                                    ByteOrder.LITTLE_ENDIAN,
                                    input.array(),
                                    input.arrayOffset() + input.readerIndex() + 2,
                                    input.readableBytes() - 2);
                break;
                
            case 0x02: // PL_CDR_BE (Parameter List)
                paramBuffer = ChannelBuffers.wrappedBuffer(
                                    java.nio.ByteOrder.BIG_ENDIAN,
                                    input.array(),
                                    input.arrayOffset() + input.readerIndex() + 2,
                                    input.readableBytes() - 2);
                break;
                    
            case 0x03: // PL_CDR_LE
                paramBuffer = ChannelBuffers.wrappedBuffer(
                                    java.nio.ByteOrder.LITTLE_ENDIAN,
                                    input.array(),
                                    input.arrayOffset() + input.readerIndex() + 2,
                                    input.readableBytes() - 2);
                break;
                
            default: // unknown
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encodingScheme_high, encodingScheme_low));
                return;
        }

        // Filled locally and converted to arrays only after the loop, so every completed call
        // replaces all eight locator fields instead of adding to what was there.
        final List<Locator> metatrafficUnicastLocators = new ArrayList<Locator>();
        final List<Locator> metatrafficMulticastLocators = new ArrayList<Locator>();
        final List<Locator> defaultUnicastLocators = new ArrayList<Locator>();
        final List<Locator> defaultMulticastLocators = new ArrayList<Locator>();
        final List<Locator> secondaryMetatrafficUnicastLocators = new ArrayList<Locator>();
        final List<Locator> secondaryMetatrafficMulticastLocators = new ArrayList<Locator>();
        final List<Locator> secondaryDefaultUnicastLocators = new ArrayList<Locator>();
        final List<Locator> secondaryDefaultMulticastLocators = new ArrayList<Locator>();

		try {
			// parameter id 0x01 is the sentinel that ends the list
			for (int pId = paramBuffer.readUnsignedShort(); pId != 0x01 && paramBuffer.readableBytes() > 0; pId = paramBuffer.readUnsignedShort()) {
				readParameter(pId, paramBuffer, metatrafficUnicastLocators, metatrafficMulticastLocators,
						defaultUnicastLocators, defaultMulticastLocators, secondaryMetatrafficUnicastLocators, secondaryMetatrafficMulticastLocators, secondaryDefaultUnicastLocators, secondaryDefaultMulticastLocators);
			}
		} catch (IndexOutOfBoundsException ex) {
			// A truncated or malformed parameter ends parsing here. Fields set before that point
			// are kept, and the locators gathered so far are still stored below.
			LOG.warn("Problem decoding Participant Data from buffer");
			if (LOG.isDebugEnabled()) {
				LOG.debug("Buffer : {}", BufferHelper.BufferToReadableString(paramBuffer));
				StringWriter exw = new StringWriter();
				ex.printStackTrace(new PrintWriter(exw));
				LOG.debug("Exception : {}", exw.toString());
			}
		}
    
        // The empty array only supplies the element type; toArray allocates a new array of the
        // right size.
        Locator[] arrayDummyType = new Locator[0];
        
        this.metatrafficUnicastLocatorList = metatrafficUnicastLocators.toArray(arrayDummyType);
        this.metatrafficMulticastLocatorList = metatrafficMulticastLocators.toArray(arrayDummyType);
        this.defaultUnicastLocatorList = defaultUnicastLocators.toArray(arrayDummyType);
        this.defaultMulticastLocatorList = defaultMulticastLocators.toArray(arrayDummyType);
        this.secondaryMetatrafficUnicastLocatorList = secondaryMetatrafficUnicastLocators.toArray(arrayDummyType);
        this.secondaryMetatrafficMulticastLocatorList = secondaryMetatrafficMulticastLocators.toArray(arrayDummyType);
        this.secondaryDefaultUnicastLocatorList = secondaryDefaultUnicastLocators.toArray(arrayDummyType);
        this.secondaryDefaultMulticastLocatorList = secondaryDefaultMulticastLocators.toArray(arrayDummyType);
    }
    
    /**
     * Builds a fresh parameter-list payload from the current fields, and returns null unless
     * statusInfo equals 0xffffffff. The output starts with the scheme identifier and two zero
     * option bytes and ends with id 1 followed by a zero length, which is the layout readPayload
     * expects.
     */
    @Override
    public ChannelBuffer getSerializedPayload() {

        if (this.statusInfo != 0xffffffff)
            return null;

        DynamicChannelBuffer m = new DynamicChannelBuffer(100);
        m.writeByte((byte) 0x00);
        // The scheme byte follows the buffer's own byte order, so a reader picks the order the
        // codecs wrote with: 0x03 for little-endian, otherwise 0x02.
        m.writeByte(m.order() == ByteOrder.LITTLE_ENDIAN ? (byte) 0x03 : (byte) 0x02);
        m.writeShort((short) 0);

        // Protocol version
        m.writeShort((short) 0x0015);
        // Each parameter is its 16-bit id followed by what the codec writes. readParameter skips
        // unknown ids by reading a 16-bit length, so each codec's output has to begin with one for
        // readers to skip it.
        ShortBytesSerializer.getInstance().write(m, this.protocolVersion);
        
        // Guid
        m.writeShort((short) 0x0050);
        GuidCodec.getInstance().write(m, participantGUID);

        m.writeShort((short) 0x0016);
        ShortBytesSerializer.getInstance().write(m, this.vendorId);

        // Service Level
        if (this.serviceLevel >= 0) {
        	m.writeShort((short) 0x8019);
        	IntegerCodec.getInstance().write(m, this.serviceLevel);
        }
        
        // Expects Inline QOS
        m.writeShort((short) 0x0043);
        BooleanCodec.getInstance().write(m, expectsInlineQos);

        // Metatraffic unicast locator
        if (this.metatrafficUnicastLocatorList != null) {
            for (Locator loc: this.metatrafficUnicastLocatorList) {
                m.writeShort((short) (0x0032)); // metatraffic_unicast_locator
                LocatorSerializer.getInstance().write(m, loc);
            }
        } else {
            LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_UNICAST_LOCATORS");
        }

		if (this.metatrafficMulticastLocatorList != null) {
			for (Locator loc : this.metatrafficMulticastLocatorList) {
				m.writeShort((short) 0x0033); // metatraffic_multicast_locator
				LocatorSerializer.getInstance().write(m, loc);
			}
		} else {
			LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_MULTICAST_LOCATORS");
		}

		// Default unicast locator
        if (this.defaultUnicastLocatorList != null) {
			for (Locator loc : this.defaultUnicastLocatorList) {
				m.writeShort((short) 0x0031); // default_unicast_locator
				LocatorSerializer.getInstance().write(m, loc);
            }
        } else {
            LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_UNICAST_LOCATORS");
        }

		// Default multicast locator
        if (this.defaultMulticastLocatorList != null) {
			for (Locator loc : this.defaultMulticastLocatorList) {
				m.writeShort((short) 0x0048); // default_multicast_locator
				LocatorSerializer.getInstance().write(m, loc);
            }
        } else {
            LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_MULTICAST_LOCATORS");
        }

        // Secondary metatraffic unicast locator
        if (this.secondaryMetatrafficUnicastLocatorList != null) {
            for (Locator loc: this.secondaryMetatrafficUnicastLocatorList) {
                m.writeShort((short) 0x8022); // secondary_metatraffic_unicast_locator
                LocatorSerializer.getInstance().write(m, loc);
            }
        }
        // Secondary metatraffic multicast locator
        if (this.secondaryMetatrafficMulticastLocatorList!= null) {
            for (Locator loc: this.secondaryMetatrafficMulticastLocatorList) {
                m.writeShort((short) 0x8023); // secondary_metatraffic_multicast_locator
                LocatorSerializer.getInstance().write(m, loc);
            }
        }
        // Secondary default unicast locator
        if (this.secondaryDefaultUnicastLocatorList!= null) {
            for (Locator loc: this.secondaryDefaultUnicastLocatorList) {
                m.writeShort((short) 0x8020); // secondary_default_unicast_locator
                LocatorSerializer.getInstance().write(m, loc);
            }
        }
        // Secondary default multicast locator
        if (this.secondaryDefaultMulticastLocatorList!= null) {
            for (Locator loc: this.secondaryDefaultMulticastLocatorList) {
                m.writeShort((short) 0x8021); // secondary_default_multicast_locator
                LocatorSerializer.getInstance().write(m, loc);
            }
        }

        
        if (this.clusterID != null) {
        	m.writeShort((short) 0x8013);
        	StringCodec.getInstance().write(m, this.clusterID);
        }
        
        // Builtin endpoint set
        m.writeShort((short) 0x0058);
        IntSerializer.getInstance().write(m, this.availableBuiltinEndpoints);

        // A zero CM set is not sent; a reader that never receives it keeps its default of 0, which
        // matches.
        if (this.availableCmBuiltinEndpoints != 0) {
            m.writeShort((short) 0x8000);
            IntSerializer.getInstance().write(m, this.availableCmBuiltinEndpoints);
        }

        // Lease duration
        if (this.leaseDuration != null) {
            m.writeShort((short) 0x0002);
            DurationSerializer.getInstance().write(m, this.leaseDuration);
        }

        // liveliness counter
        m.writeShort((short) 0x0034);
        IntegerSerializer.getInstance().write(m, manualLivelinessCount);

        // userData
        if (this.userData != null) {
            m.writeShort((short) 0x002C);
            new MessageSerializer<UserDataPolicy>(UserDataPolicy.class).write(m, this.userData);
        }

        // Sentinel id 1 with a zero length; readPayload stops on the id, so anything written after
        // it would never be parsed.
        m.writeShort((short) 1);
        m.writeShort((short) 0);
        return m;
    }

    /**
     * Prints the GUID, then the primary locators in the order metatraffic multicast, metatraffic
     * unicast, default multicast and default unicast, then the secondary ones in the same order.
     * Null arrays are skipped, and each locator is followed by one space.
     */
    @Override
    public String toString() {
        StringBuffer locatorsList = new StringBuffer(participantGUID.toString()).append(" locators: ");
        
        if (metatrafficMulticastLocatorList != null) {
            for (int i = 0; i < metatrafficMulticastLocatorList.length; i++)
                locatorsList.append(metatrafficMulticastLocatorList[i]).append(' ');
        }

        if (metatrafficUnicastLocatorList != null) {

            for (int i = 0; i < metatrafficUnicastLocatorList.length; i++)
                locatorsList.append(metatrafficUnicastLocatorList[i]).append(' ');
        }

        if (defaultMulticastLocatorList != null) {
            for (int i = 0; i < defaultMulticastLocatorList.length; i++)
                locatorsList.append(defaultMulticastLocatorList[i]).append(' ');
        }

        if (defaultUnicastLocatorList != null) {
            for (int i = 0; i < defaultUnicastLocatorList.length; i++)
                locatorsList.append(defaultUnicastLocatorList[i]).append(' ');
        }
        
        locatorsList.append(" secondary locators: ");
        if (secondaryMetatrafficMulticastLocatorList != null) {
            for (int i = 0; i < secondaryMetatrafficMulticastLocatorList.length; i++)
                locatorsList.append(secondaryMetatrafficMulticastLocatorList[i]).append(' ');
        }

        if (secondaryMetatrafficUnicastLocatorList != null) {

            for (int i = 0; i < secondaryMetatrafficUnicastLocatorList.length; i++)
                locatorsList.append(secondaryMetatrafficUnicastLocatorList[i]).append(' ');
        }

        if (secondaryDefaultMulticastLocatorList != null) {
            for (int i = 0; i < secondaryDefaultMulticastLocatorList.length; i++)
                locatorsList.append(secondaryDefaultMulticastLocatorList[i]).append(' ');
        }

        if (secondaryDefaultUnicastLocatorList != null) {
            for (int i = 0; i < secondaryDefaultUnicastLocatorList.length; i++)
                locatorsList.append(secondaryDefaultUnicastLocatorList[i]).append(' ');
        }

        return locatorsList.toString();
    }

    /**
     * Does nothing and keeps no state about the participant it is given.
     */
    public void clean(DdsiParticipant<?, ?, ?> participant) { }

    /**
     * Ignores this record and returns the given one unchanged, so the caller ends up holding p
     * itself rather than a merge of the two.
     */
    public DiscoveredParticipantData update(DiscoveredParticipantData p) {
        return p;
    }
	/**
	 * Null unless a cluster id was set directly or received as 0x8013.
	 */
	@Override
	public String getClusterID() {
		return clusterID;
	}

	/**
	 * The locator getters return the stored arrays themselves, so a caller that edits a returned
	 * array changes this record, and they may return null before setup or readPayload has run.
	 */
	@Override
	public Locator[] getDefaultMulticastLocatorList() {
		return defaultMulticastLocatorList;
	}

	@Override
	public Locator[] getDefaultUnicastLocatorList() {
		return defaultUnicastLocatorList;
	}

	@Override
	public Locator[] getMetatrafficMulticastLocatorList() {
		return metatrafficMulticastLocatorList;
	}

	@Override
	public Locator[] getMetatrafficUnicastLocatorList() {
		return metatrafficUnicastLocatorList;
	}

	@Override
	public Locator[] getSecondaryDefaultMulticastLocatorList() {
		return secondaryDefaultMulticastLocatorList;
	}

	@Override
	public Locator[] getSecondaryDefaultUnicastLocatorList() {
		return secondaryDefaultUnicastLocatorList;
	}

	@Override
	public Locator[] getSecondaryMetatrafficMulticastLocatorList() {
		return secondaryMetatrafficMulticastLocatorList;
	}

	@Override
	public Locator[] getSecondaryMetatrafficUnicastLocatorList() {
		return secondaryMetatrafficUnicastLocatorList;
	}

	/**
	 * Returns the GUID, which keeps the unknown prefix until setup or a 0x0050 parameter replaces
	 * it.
	 */
	@Override
	public GUID_t getGUID() {
		return participantGUID;
	}

	/**
	 * Returns -1 unless a service level was set or received.
	 */
	@Override
	public int getServiceLevel() {
		return serviceLevel;
	}

	@Override
	public byte[] getVendorId() {
		return vendorId;
	}

	@Override
	public Duration getLeaseDuration() {
		return leaseDuration;
	}

	@Override
	public byte[] getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Returns the UserDataPolicy field typed as UserData; it is null when none was received.
	 */
	@Override
	public UserData getUserData() {
		return userData;
	}

}
