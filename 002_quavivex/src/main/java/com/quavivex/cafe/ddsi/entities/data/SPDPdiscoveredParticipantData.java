/*
 * Holds one participant's discovery announcement and converts it to and from a parameter-list
 * payload. readPayload checks the two-byte encapsulation header, wraps the remaining bytes in the
 * matching byte order, and passes each parameter id to readParameter. readParameter sets scalar
 * fields directly and collects the repeatable locator parameters into four temporary lists, which
 * become the locator arrays once parsing ends. getSerializedPayload does the reverse: it writes
 * the header, one parameter per field or per locator, and a closing sentinel. setup fills the same
 * fields for a participant that announces itself.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.SPDPbuiltinParticipantReader;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.BuiltinEndpointSetSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.CountSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.DurationSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.LocatorSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.ParticipantGuidSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.QuavivexParticipantVersionInfoSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.SerializableSerializer;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.slf4j.Logger;

/**
 * Extends EntityDiscoveredData, which supplies the protocolVersion, vendorId and statusInfo fields
 * that the methods below read and write.
 */
public class SPDPdiscoveredParticipantData extends EntityDiscoveredData
{

	private static final Logger LOG = Loggers.LOGGER_MESSAGES;
	/**
	 * Written on every serialization, even when it is zero.
	 */
	public int availableBuiltinEndpoints = 0;
	/**
	 * Only serialized when nonzero, so a zero value leaves the parameter out of the payload.
	 */
	public int availableCmBuiltinEndpoints = 0;
	/**
	 * Starts with the unknown prefix and entity 0 until setup or a received PID_PARTICIPANT_GUID
	 * replaces it.
	 */
	public GUID_t participantGUID = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN, 0);
	public boolean expectsInlineQos = true;
	/**
	 * Null means no locators of this kind have been set. After readPayload it is never null,
	 * though it may be an empty array.
	 */
	public Locator[] metatrafficMulticastLocatorList = null;
	public Locator[] metatrafficUnicastLocatorList = null;
	public Locator[] defaultMulticastLocatorList = null;
	public Locator[] defaultUnicastLocatorList = null;
	public int manualLivelinessCount = 0;
	/**
	 * Null leaves the lease parameter out of the payload; it is only filled when a received
	 * payload carries one.
	 */
	public Duration leaseDuration = null;
	public SPDPbuiltinParticipantReader.ParticipantRemover participantRemover = null;
	/**
	 * Null until a PID_USER_DATA parameter is read or the field is assigned; null also means it is
	 * not serialized.
	 */
	public UserDataPolicy userData = null;
	public PrismtechparticipantVersionInfo participantVersionInfo = null;

	public void setup(GUID_t _participantGUID,
	      byte[] _protocolVersion,
	      int _availableBuiltinEndpoints,
	      int _availableCMBuiltinEndpoints,
	      boolean _expectsInlineQos,
	      byte[] _vendorId,
	      Locator[] _metatrafficMulticastLocatorList,
	      Locator[] _metatrafficUnicastLocatorList,
	      Locator[] _defaultMulticastLocatorList,
	      Locator[] _defaultUnicastLocatorList,
	      int _manualLivelinessCount,
	      Duration _leaseDuration)
	{
		// Stores the arguments as references, so the caller's locator arrays are shared with this
		// object rather than copied.
		participantGUID = _participantGUID;
		protocolVersion = _protocolVersion;
		availableBuiltinEndpoints = _availableBuiltinEndpoints;
		availableCmBuiltinEndpoints = _availableCMBuiltinEndpoints;
		expectsInlineQos = _expectsInlineQos;
		vendorId = _vendorId;
		metatrafficMulticastLocatorList = _metatrafficMulticastLocatorList;
		metatrafficUnicastLocatorList = _metatrafficUnicastLocatorList;
		defaultMulticastLocatorList = _defaultMulticastLocatorList;
		defaultUnicastLocatorList = _defaultUnicastLocatorList;
		manualLivelinessCount = _manualLivelinessCount;
		leaseDuration = _leaseDuration;
	}

	/**
	 * Returns the given participant discovery data as the updated data.
	 * @param participant_data the newly received participant data
	 */
	public SPDPdiscoveredParticipantData update(SPDPdiscoveredParticipantData participant_data)
	{
		// Keeps no state from this object: the caller gets the newly received instance back and
		// uses it in place of the stored one.
		return participant_data;
	}

	/**
	 * Does no work here.
	 */
	public void clean(AbstractDiscoveryParticipant<?, ?, ?> participant)
	{
	}

	/**
	 * Expects the reader index to sit just after the parameter id, at its two-byte length field.
	 * Returns true when the id is handled and false when the parameter was skipped.
	 */
	public boolean readParameter(int pid, ChannelBuffer buffer, List<Locator> metatrafficUnicastLocatorTmpList, List<Locator> metatrafficMulticastLocatorTmpList,
	      List<Locator> defaultUnicastLocatorTmpList, List<Locator> defaultMulticastLocatorTmpList)
	{
		switch (pid)
		{
		case PID.PID_PARTICIPANT_GUID: // participant GUID
			participantGUID = ParticipantGuidSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_PROTOCOL_VERSION: // protocol version
			protocolVersion = ProtocolVersionSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_VENDORID: // vendor id
			vendorId = ProtocolVersionSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_EXPECTS_INLINE_QOS: // expects inline QoS
			expectsInlineQos = BooleanSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_BUILTIN_ENDPOINT_SET: // builtin endpoint set
			availableBuiltinEndpoints = BuiltinEndpointSetSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_PARTICIPANT_LEASE_DURATION: // participant lease duration
			leaseDuration = DurationSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_METATRAFFIC_UNICAST_LOCATOR: // metatraffic unicast locator
			// Locator ids may repeat, so each occurrence is appended to the caller's list instead
			// of overwriting a field.
			metatrafficUnicastLocatorTmpList.add(LocatorSerializer.GetInstance().read(buffer));
			break;
		case PID.PID_METATRAFFIC_MULTICAST_LOCATOR: // metatraffic multicast locator
			metatrafficMulticastLocatorTmpList.add(LocatorSerializer.GetInstance().read(buffer));
			break;
		case PID.PID_DEFAULT_UNICAST_LOCATOR: // default unicast locator
			defaultUnicastLocatorTmpList.add(LocatorSerializer.GetInstance().read(buffer));
			break;
		case PID.PID_DEFAULT_MULTICAST_LOCATOR: // default multicast locator
			defaultMulticastLocatorTmpList.add(LocatorSerializer.GetInstance().read(buffer));
			break;
		case PID.PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT: // manual liveliness count
			manualLivelinessCount = CountSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_USER_DATA: // user data
			// A new serializer is built for each user data parameter because it is bound to the
			// UserDataPolicy class.
			final SerializableSerializer uds = new SerializableSerializer(UserDataPolicy.class);
			userData = (UserDataPolicy) uds.read(buffer);
			break;
		case PID.PID_QUAVIVEX_BUILTIN_ENDPOINTS: // CM builtin endpoint set
			availableCmBuiltinEndpoints = BuiltinEndpointSetSerializer.GetInstance().read(buffer);
			break;
		case PID.PID_QUAVIVEX_PARTICIPANT_VERSION_INFO: // QuaviVex participant version info
			participantVersionInfo = QuavivexParticipantVersionInfoSerializer.GetInstance().read(buffer);
			break;
		default:
			LOG.trace(String.format("Unrecognized parameter %04x, skipping it !", pid));
			// Reads the parameter's length and jumps the reader past its value, so parsing can go
			// on with the next id. For example, an unknown id with length 8 moves the reader index
			// from 10 to 20.
			int size = buffer.readUnsignedShort();
			buffer.readerIndex(buffer.readerIndex() + size);
			return false;
		}
		return true;

	}

	/**
	 * A null or empty payload leaves every field untouched. A payload that fails partway still
	 * keeps the parameters read before the failure.
	 */
	public void readPayload(ChannelBuffer payload)
	{
		if (payload != null)
		{
			// Rewinds to the start, so the header is read correctly even if the buffer was already
			// consumed.
			payload.resetReaderIndex();
			if (payload.readableBytes() > 0)
			{
				byte encapsulationScheme1 = payload.readByte();
				byte encapsulationScheme2 = payload.readByte();

				// Only headers whose first byte is zero are accepted; anything else is logged and
				// the fields stay unchanged.
				if (encapsulationScheme1 != 0x0)
				{
					LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
					return;
				}

				ChannelBuffer buffer = null;
				switch (encapsulationScheme2)
				{
				case 0x00: // F CDR_BE
					// Wraps the backing array rather than copying, so the payload must be
					// array-backed. The offset adds 2 to the reader index, which already sits past
					// the two scheme bytes, so the two option bytes are also skipped. For a
					// 100-byte payload, the reader index is 2 here, and the wrapped view starts 4
					// bytes in with a length of 96.
					buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
					      payload.readableBytes() - 2);
					break;
				case 0x01: // F CDR_LE
					buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
					      payload.readableBytes() - 2);
					break;
				// Schemes 0x02 and 0x03 are the ones getSerializedPayload writes. They differ from
				// 0x00 and 0x01 only in the byte order chosen here.
				case 0x02: // T CDR_BE
					buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
					      payload.readableBytes() - 2);
					break;
				case 0x03: // T CDR_LE
					buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
					      payload.readableBytes() - 2);
					break;
				default:
					LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
					return;
				}

				// Locator parameters can occur any number of times, so they are collected here and
				// turned into arrays after the loop.
				List<Locator> metatrafficUnicastLocatorTmpList = new ArrayList<Locator>();
				List<Locator> metatrafficMulticastLocatorTmpList = new ArrayList<Locator>();
				List<Locator> defaultUnicastLocatorTmpList = new ArrayList<Locator>();
				List<Locator> defaultMulticastLocatorTmpList = new ArrayList<Locator>();

				try
				{
					// The first id is read before the loop, so a buffer that starts with the
					// sentinel produces no parameters at all.
					int pid = buffer.readUnsignedShort();
					// read parameters until the sentinel (1) or the end of the buffer
					while (pid != 1 && buffer.readableBytes() > 0)
					{
						readParameter(pid, buffer, metatrafficUnicastLocatorTmpList, metatrafficMulticastLocatorTmpList, defaultUnicastLocatorTmpList,
						      defaultMulticastLocatorTmpList);
						pid = buffer.readUnsignedShort();
					}
				}
				catch (IndexOutOfBoundsException ioobe)
				{
					LOG.warn("Problem decoding Participant Data from buffer");
					if (LOG.isDebugEnabled())
					{
						LOG.debug("Buffer : {}", BufferHelper.BufferToReadableString(buffer));
						ioobe.printStackTrace();
					}
				}

				// An empty array is passed as the type, so toArray allocates an array of the right
				// size, which may be zero-length.
				Locator[] arrayType = new Locator[0];
				metatrafficUnicastLocatorList = metatrafficUnicastLocatorTmpList.toArray(arrayType);
				metatrafficMulticastLocatorList = metatrafficMulticastLocatorTmpList.toArray(arrayType);
				defaultUnicastLocatorList = defaultUnicastLocatorTmpList.toArray(arrayType);
				defaultMulticastLocatorList = defaultMulticastLocatorTmpList.toArray(arrayType);
			}

		}
	}

	@Override
	public ChannelBuffer getSerializedPayload()
	{
		// A payload is produced only when statusInfo is -1; any other value returns null.
		if (statusInfo == -1)
		{
			DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);

			buffer.writeByte(0x00);
			// The scheme byte follows the buffer's own byte order, so readPayload wraps the bytes
			// in the same order they were written in.
			buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 0x03 : 0x02);
			// Writes the two option bytes that readPayload skips.
			buffer.writeShort(0x0000);

			buffer.writeShort(PID.PID_PROTOCOL_VERSION); // protocol version
			ProtocolVersionSerializer.GetInstance().write(buffer, protocolVersion);

			buffer.writeShort(PID.PID_PARTICIPANT_GUID); // participant GUID
			ParticipantGuidSerializer.GetInstance().write(buffer, participantGUID);

			buffer.writeShort(PID.PID_VENDORID); // vendor id
			ProtocolVersionSerializer.GetInstance().write(buffer, vendorId);

			buffer.writeShort(PID.PID_EXPECTS_INLINE_QOS); // expects inline QoS
			BooleanSerializer.GetInstance().write(buffer, expectsInlineQos);

			// Each locator gets its own parameter with the same id, matching how readPayload
			// appends repeated ids to one list.
			if (metatrafficUnicastLocatorList != null)
			{
				for (Locator locator : metatrafficUnicastLocatorList)
				{
					buffer.writeShort(PID.PID_METATRAFFIC_UNICAST_LOCATOR);
					LocatorSerializer.GetInstance().write(buffer, locator);
				}
			}
			else
				LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_UNICAST_LOCATORS");
			if (metatrafficMulticastLocatorList != null)
			{
				for (Locator locator : metatrafficMulticastLocatorList)
				{
					buffer.writeShort(PID.PID_METATRAFFIC_MULTICAST_LOCATOR);
					LocatorSerializer.GetInstance().write(buffer, locator);
				}
			}
			else
				LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_MULTICAST_LOCATORS");
			if (defaultUnicastLocatorList != null)
			{
				for (Locator locator : defaultUnicastLocatorList)
				{
					buffer.writeShort(PID.PID_DEFAULT_UNICAST_LOCATOR);
					LocatorSerializer.GetInstance().write(buffer, locator);
				}
			}
			else
				LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_UNICAST_LOCATORS");
			if (defaultMulticastLocatorList != null)
			{
				for (Locator locator : defaultMulticastLocatorList)
				{
					buffer.writeShort(PID.PID_DEFAULT_MULTICAST_LOCATOR);
					LocatorSerializer.GetInstance().write(buffer, locator);
				}
			}
			else
				LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_MULTICAST_LOCATORS");

			buffer.writeShort(PID.PID_BUILTIN_ENDPOINT_SET); // builtin endpoint set
			BuiltinEndpointSetSerializer.GetInstance().write(buffer, availableBuiltinEndpoints);

			// Zero is treated as absent, so a receiver keeps its default of zero for this field.
			if (availableCmBuiltinEndpoints != 0)
			{
				buffer.writeShort(PID.PID_QUAVIVEX_BUILTIN_ENDPOINTS); // CM builtin endpoint set
				BuiltinEndpointSetSerializer.GetInstance().write(buffer, availableCmBuiltinEndpoints);
			}

			if (leaseDuration != null)
			{
				buffer.writeShort(PID.PID_PARTICIPANT_LEASE_DURATION); // participant lease duration
				DurationSerializer.GetInstance().write(buffer, leaseDuration);
			}

			// Written unconditionally, so a receiver always sees the current count, including
			// zero.
			buffer.writeShort(PID.PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT); // manual liveliness count
			CountSerializer.GetInstance().write(buffer, manualLivelinessCount);

			if (userData != null)
			{
				buffer.writeShort(PID.PID_USER_DATA); // user data
				final SerializableSerializer uds = new SerializableSerializer(UserDataPolicy.class);
				uds.write(buffer, userData);
			}

			// Ends the list with the sentinel and a zero length. readPayload stops as soon as it
			// reads this id.
			buffer.writeShort(PID.PID_SENTINEL); // sentinel
			buffer.writeShort(0x0000);

			return buffer;

		}
		else
			return null;
	}

	@Override
	public String toString()
	{
		// Prints the GUID followed by every non-null locator array in this order: metatraffic
		// multicast, metatraffic unicast, default multicast, default unicast. Each locator is
		// followed by a space.
		StringBuffer sb = new StringBuffer(participantGUID.toString());
		sb = sb.append(" locators: ");
		if (metatrafficMulticastLocatorList != null)
			for (int i = 0; i < metatrafficMulticastLocatorList.length; i++)
			{
				sb = sb.append(metatrafficMulticastLocatorList[i]);
				sb = sb.append(' ');
			}
		if (metatrafficUnicastLocatorList != null)
			for (int i = 0; i < metatrafficUnicastLocatorList.length; i++)
			{
				sb = sb.append(metatrafficUnicastLocatorList[i]);
				sb = sb.append(' ');
			}
		if (defaultMulticastLocatorList != null)
			for (int i = 0; i < defaultMulticastLocatorList.length; i++)
			{
				sb = sb.append(defaultMulticastLocatorList[i]);
				sb = sb.append(' ');
			}
		if (defaultUnicastLocatorList != null)
			for (int i = 0; i < defaultUnicastLocatorList.length; i++)
			{
				sb = sb.append(defaultUnicastLocatorList[i]);
				sb = sb.append(' ');
			}
		return sb.toString();
	}

}
