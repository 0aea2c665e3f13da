/*
 * Converts a remote subscriber's discovery record to and from a parameter-list payload, using
 * named PID constants for each parameter id. Building from a buffer sets the optional fields'
 * defaults and then runs readPayload, which fills the participant key and id from the mandatory
 * group GUID and the name and factory from optional parameters. getSerializedPayload writes the
 * same parameters in order, ending with a sentinel, and only while the inherited statusInfo is -1.
 * The inherited protocolVersion and vendorId fields are both read into and written from.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParticipantGuidSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.SerializableSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;
import com.quavivex.cafe.ddsi.policy.EntityFactoryImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

/**
 * Discovered data of a remote subscriber: owning participant, group id, name and entity factory policy.
 */
public class CMSubscriberDataImpl extends EntityDiscoveredData implements CMPubSubTopicData, CMSubscriberData {

	private static final long serialVersionUID = 7700123891341238323L;
	private final static Logger LOG = Loggers.LOGGER_MESSAGES;
	private static final String EMPTY_STRING = "";

	/**
	 * Source of the 12-byte group GUID prefix: three ints, written and read big-endian.
	 */
	private BuiltinTopicKey participantId;
	/**
	 * Entity id placed after the prefix in the group GUID.
	 */
	private int id;

	// OpenSplice extensions //
	private String name;
	private EntityFactory entityFactory;

	// Builds the data from a serialized payload
	public CMSubscriberDataImpl(ChannelBuffer serializedPayload) {
		// Optional parameters that do not appear leave these values in place; if the group GUID is
		// missing, participantId stays null and id stays 0.
		name = EMPTY_STRING;
		entityFactory = new EntityFactoryImpl();
		readPayload(serializedPayload);
	}

	public CMSubscriberDataImpl(BuiltinTopicKey participantId, int id,
	        String name, EntityFactory entityFactory) {
		this.participantId = participantId;
		this.id = id;
		this.name = name;
		this.entityFactory = entityFactory;
	}

	public BuiltinTopicKey getParticipantId() {
		return participantId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EntityFactory getEntityFactory() {
		return entityFactory;
	}

	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
	
	public void copyFrom(CMSubscriberData src) {
		// Only these four fields move, and only as shared references; version, vendor and status
		// keep this object's values.
		this.participantId = src.getParticipantId();
		this.id = src.getId();
		this.name = src.getName();
		this.entityFactory = src.getEntityFactory();
	}

	public CMSubscriberData clone() {
		// The new object shares the key and factory and starts with the inherited defaults, such
		// as statusInfo -1, rather than this object's values.
		return new CMSubscriberDataImpl(this.participantId, this.id, this.name, this.entityFactory);
	}
	
	@Override
	public ChannelBuffer getSerializedPayload() {
		ChannelBuffer writeBuffer;
		// Any statusInfo other than its default -1 makes this return null, leaving status to be
		// carried by getSerializedInlineQoS.
		if (statusInfo == -1) {
			writeBuffer = new DynamicChannelBuffer(100);

			// Encapsulation scheme: as defined by RTPS specification
			writeBuffer.writeByte(0);
			// Scheme 3 for a little-endian buffer and 2 for big-endian; readPayload handles both
			// through its PL_CDR cases.
			writeBuffer.writeByte(writeBuffer.order() == ByteOrder.LITTLE_ENDIAN ? 3 : 2);
			// Encapsulation options: unused (set to 0)
			writeBuffer.writeShort(0);

			// PID_PROTOCOL_VERSION
			writeBuffer.writeShort(PID.PID_PROTOCOL_VERSION);
			ProtocolVersionSerializer.GetInstance().write(writeBuffer, protocolVersion);

			// PID_VENDORID
			writeBuffer.writeShort(PID.PID_VENDORID);
			ProtocolVersionSerializer.GetInstance().write(writeBuffer, vendorId);

			// PID_GROUP_GUID
			writeBuffer.writeShort(PID.PID_GROUP_GUID);
			// For example a key of {1, 2, 3} becomes prefix bytes 00000001 00000002 00000003, the
			// order readPayload unpacks.
			int[] value = participantId.getValue();
			ByteBuffer prefix1 = ByteBuffer.allocate(12);
			prefix1.putInt(value[0]);
			prefix1.putInt(value[1]);
			prefix1.putInt(value[2]);
			GUID_t groupGuid = new GUID_t(prefix1.array(), id);
			ParticipantGuidSerializer.GetInstance().write(writeBuffer, groupGuid);

			// OpenSplice: group name
			if (!name.isEmpty()) {
				writeBuffer.writeShort(PID.PID_ENTITY_NAME);
				StringSerializer.GetInstance().write(writeBuffer, name);
			}
			// OpenSplice: entity factory policy
			if (!entityFactory.isAutoEnableCreatedEntities()) {
				writeBuffer.writeShort(PID.PID_QUAVIVEX_ENTITY_FACTORY);
				SerializableSerializer serializer = new SerializableSerializer(EntityFactoryImpl.class);
				serializer.write(writeBuffer, (EntityFactoryImpl) entityFactory);
			}

			// PID_SENTINEL
			writeBuffer.writeShort(PID.PID_SENTINEL);
			// Zero length after the sentinel id closes the list.
			writeBuffer.writeShort(0);
		} else
			writeBuffer = null;
		return writeBuffer;
	}

	public void readPayload(ChannelBuffer payload) {
		if (payload != null) {
			// Reading the two scheme bytes advances the reader index by 2, which the wrap offsets
			// below rely on.
			byte encapsulationScheme1 = payload.readByte();
			byte encapsulationScheme2 = payload.readByte();

			if (encapsulationScheme1 == 0x00) {

				ChannelBuffer buffer = null;
				switch (encapsulationScheme2) {
					case 0: // CDR_BE
						// Starts 2 bytes past the current reader index to skip the option bytes;
						// with readerIndex 2 and arrayOffset 0 the view begins at byte 4. The
						// buffer must be array-backed, and the view shares its bytes.
						buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
						break;
					case 1: // CDR_LE
						buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
						break;
					// Plain CDR and parameter-list schemes are parsed the same way; only the byte
					// order differs between the BE and LE cases.
					case 2: // PL_CDR_BE
						buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
						break;
					case 3: // PL_CDR_LE
						buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
						break;
					default:
						LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
						        String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
						// Nothing has been read yet, so all fields keep their constructor values.
						return;
				}

				// Process the parameters
				TLongObjectMap<Parameter<?>> params = ParameterListSerializer.read(buffer, true);

				// PID_PROTOCOL_VERSION
				Parameter<byte[]> param = (Parameter<byte[]>) params.get(PID.PID_PROTOCOL_VERSION);
				if (param != null) {
					this.protocolVersion = param.getValue();
					params.remove(PID.PID_PROTOCOL_VERSION);
				}
				// PID_VENDORID
				param = (Parameter<byte[]>) params.get(PID.PID_VENDORID);
				if (param != null) {
					this.vendorId = param.getValue();
					params.remove(PID.PID_VENDORID);
				}
				// PID_GROUP_GUID
				Parameter<GUID_t> groupGuidParam = (Parameter<GUID_t>) params.get(PID.PID_GROUP_GUID);
				// Parsing stops here; any protocol version or vendor id already taken above
				// remains set.
				if (groupGuidParam == null) {
					LOG.error("Mandatory parameter " + PID.getParameterIdToString(PID.PID_GROUP_GUID) + " is missing from ChannelBuffer.");
					return;
				}
				GUID_t groupGuid = groupGuidParam.getValue();
				int[] value = new int[3];
				// Unpacks the prefix as three big-endian ints, mirroring getSerializedPayload.
				ByteBuffer prefix = ByteBuffer.wrap(groupGuid.getGuidPrefix());
				value[0] = prefix.getInt();
				value[1] = prefix.getInt();
				value[2] = prefix.getInt();
				participantId = new BuiltinTopicKeyImpl(value);
				id = groupGuid.getEntityId();
				params.remove(PID.PID_GROUP_GUID);

				// Group name (OpenSplice)
				Parameter<String> nameParam = (Parameter<String>) params.get(PID.PID_ENTITY_NAME);
				if (nameParam != null) {
					this.name = nameParam.getValue();
					params.remove(PID.PID_ENTITY_NAME);
				}

				// Entity factory policy (OpenSplice)
				Parameter<EntityFactoryImpl> entityFactoryParam = (Parameter<EntityFactoryImpl>) params.get(PID.PID_QUAVIVEX_ENTITY_FACTORY);
				if (entityFactoryParam != null) {
					// When absent, the factory created before parsing stays.
					this.entityFactory = entityFactoryParam.getValue();
					params.remove(PID.PID_QUAVIVEX_ENTITY_FACTORY);
				}
			} else {
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
				        String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
			}
		}
	}

}
