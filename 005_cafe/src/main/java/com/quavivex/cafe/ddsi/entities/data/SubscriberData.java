/*
 * Holds a subscriber's discovery data (participant key, entity id, name and entity factory policy)
 * and converts it to and from a parameter-list payload. The ChannelBuffer constructor sets default
 * values for the name and factory policy, then lets readPayload overwrite whatever the payload
 * carries. getSerializedPayload writes the same parameters back out. copyFrom and clone carry the
 * four fields between CMSubscriberData instances.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.ddsi.messages.parameters.ClassBasedParameter;
import com.quavivex.cafe.ddsi.messages.parameters.EntityKeyWriter;
import com.quavivex.cafe.ddsi.messages.parameters.FixedBytesParameter;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.utils.CafeLoggers;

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

public final class SubscriberData extends Entity2 implements CMSubscriberData, ParticipantIdentifiable {
	private static final long serialVersionUID = 7700123891341238323L;
	private static final Logger LOG = CafeLoggers.msgsLogger;
	private static final String EMPTY_STRING = "";
	
	public static final String DEFAULT_ENTITY_NAME = "subscriber";
	
	private BuiltinTopicKey participantId;
	private int id;
	private String name;
	private EntityFactory entityFactory;
	
	
	public SubscriberData(ChannelBuffer buf) {
		super();
		name = DEFAULT_ENTITY_NAME;
		entityFactory = new EntityFactoryPolicy();
		readPayload(buf);
	}
	
	public SubscriberData(BuiltinTopicKey participantId, int entityId, String name, EntityFactory entityFactory) { 
		this.participantId = participantId;
		id = entityId;
		// A null or empty name is replaced by the default, so this constructor never stores an
		// empty name.
		if (name == null || name.isEmpty()) {
			this.name = DEFAULT_ENTITY_NAME;
		} else {
			this.name = name;
		}
		this.entityFactory = entityFactory;
	}

	@Override
	public BuiltinTopicKey getParticipantId() {
		return participantId;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public EntityFactory getEntityFactory() {
		return entityFactory;
	}

	@Override
	public ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public void copyFrom(CMSubscriberData other) {
		participantId = other.getParticipantId();
		id = other.getId();
		name = other.getName();
		entityFactory =other.getEntityFactory();
	}

	@Override
	public CMSubscriberData clone() {
		// Passes the same participant key and factory policy references, so the clone shares those
		// objects.
		return new SubscriberData(participantId, id, name, entityFactory);
	}

	@Override
	public ChannelBuffer getSerializedPayload() {
		// A payload is built only when statusInfo is -1; any other value yields null.
		if (statusInfo == -1) {
			DynamicChannelBuffer payload = new DynamicChannelBuffer(100);
			
			// Encapsulation header: a zero byte, then 3 for a little-endian buffer or 2 otherwise,
			// then two option bytes.
			payload.writeByte(0);
			payload.writeByte(payload.order() == ByteOrder.LITTLE_ENDIAN ? 3 : 2 );
			payload.writeShort(0); //Options are 0
			
			payload.writeShort(21); // protocol version
			FixedBytesParameter.getInstance().write(payload, protocolVersion);
			payload.writeShort(22); // vendor id
			FixedBytesParameter.getInstance().write(payload, vendorId);
			
			payload.writeShort(82); // participant key and entity id
			// The key's three ints are packed big-endian into the 12-byte prefix expected by
			// EntityKey, then paired with the entity id.
			int[] k = participantId.getValue();
			ByteBuffer bb = ByteBuffer.allocate(12);
			bb.putInt(k[0]).putInt(k[1]).putInt(k[2]);
			EntityKey partentityKey = new EntityKey(bb.array(),this.id);
			EntityKeyWriter.getInstance().write(payload, partentityKey);
			
			if (!name.isEmpty()) {
				payload.writeShort(98); // entity name
				StringParameter.getInstance().write(payload, name);
			}
			
			// The factory policy is written only when auto-enable is off; a reader that finds no
			// such parameter keeps its default policy.
			if (!entityFactory.isAutoEnableCreatedEntities()) {
				payload.writeShort(32780); // entity factory
				new ClassBasedParameter<EntityFactoryPolicy> (EntityFactoryPolicy.class).write(payload, (EntityFactoryPolicy) entityFactory);
			}
			
			// The sentinel id is followed by a zero length to end the list.
			payload.writeShort(1); // sentinel
			payload.writeShort(0);
			return payload;
		} else {
			return null;
		}
	}

	public void readPayload(ChannelBuffer payload) {
		if (payload != null) {
			byte representationID1 = payload.readByte();
			byte representationID2 = payload.readByte();
			// A nonzero first byte is rejected before the second byte is examined.
			if (representationID1 != 0) {
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", representationID1, representationID2));
				return;
			}
			ChannelBuffer serializedPayload;
			switch (representationID2) {
			// 0 and 2 both select big-endian, and 1 and 3 both select little-endian. The wrapped
			// view skips the two option bytes after the two bytes already read.
			case 0:
				// big-endian classic encap.
			case 2:
				// big-endian parameter list
				serializedPayload = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
				break;
			case 1:
				// little-endian classic encap.
			case 3:
				serializedPayload = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
				// little-endian parameter list
				break;
			default:
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", representationID1, representationID2));
				return;
			}
			
			// Each recognised parameter is removed from the map after use.
			TLongObjectMap<Parameter<?>> parameters = ParameterList.readParameters(serializedPayload);
			Parameter<?> param;

			
			if ((param = parameters.get(21L)) != null) {
				protocolVersion = (byte[]) param.getValue();
				parameters.remove(21L);
			}
			if ((param = parameters.get(22L)) != null) {
				vendorId = (byte[]) param.getValue();
				parameters.remove(22L);
			}
			// Rebuilds the participant key from the three ints of the 12-byte GUID prefix and
			// takes the entity id from the same key.
			if ((param = parameters.get(82L)) != null) {
				EntityKey key = (EntityKey) param.getValue();
				ByteBuffer bb = ByteBuffer.wrap(key.getGuidPrefix());
				int gpPart1 = bb.getInt();
				int gpPart2 = bb.getInt();
				int gpPart3 = bb.getInt();		
				participantId = new TopicKey(new int[] { gpPart1, gpPart2, gpPart3 });
				id = key.getEntityId();
				parameters.remove(82L);
			} else {
				LOG.error("Mandatory parameter " + ParameterIds.getParameterName(82) + " is missing from ChannelBuffer." );
				// Without this parameter, reading stops here, so a name or factory policy later in
				// the map is not applied.
				return;
			}
			if ((param = parameters.get(98L)) != null) {
				name = (String) param.getValue();
				parameters.remove(98L);
			}
			
			// Absent optional parameters leave the name and policy set by the constructor
			// unchanged.
			if ((param = parameters.get(32780L)) != null) {
				entityFactory = (EntityFactory) param.getValue();
				parameters.remove(32780L);
			}
		}
	}
	

}
