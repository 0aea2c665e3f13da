/*
 * Holds a discovered publisher's description as a participant key, an integer id, a name and an
 * entity-factory policy, and converts it to and from a parameter-list payload. The payload
 * constructor sets defaults and then calls readPayload, which replaces fields from the parsed
 * parameters. getSerializedPayload writes the same encapsulation header, combines the participant
 * key and id into one GUID, and ends the list with an explicit terminator. readPayload splits that
 * GUID back into key and id.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.Bytes2Codec;
import com.quavivex.cafe.ddsi.messages.parameters.DeserializingCodec;
import com.quavivex.cafe.ddsi.messages.parameters.GuidParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.InlineQosParameters;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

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

public final class PublisherData extends DiscoveredKeyedData implements
CMPublisherData, PublisherDataInterface {

	private static final long serialVersionUID = 1459812035606104607L;
	
	private static final Logger LOG = LoggerHolder.LOGGER;
	
	private static final String EMPTY_STRING = "";

	private BuiltinTopicKey participantId;
	private int id;
	private String name;
	private EntityFactory entityFactory;
	

	/**
	 * The name and policy get defaults first because readPayload sets them only when their
	 * parameters are present. participantId stays null and id stays 0 if parsing stops early.
	 */
	public PublisherData(final ChannelBuffer serializedData) {
		this.name = EMPTY_STRING;
		this.entityFactory = new EntityFactoryPolicy();
		readPayload(serializedData);
	}
	
	public PublisherData(BuiltinTopicKey participantId, int id, String name, EntityFactory entityFactory) {
		this.participantId = participantId;		
		this.id = id;
		this.name = name;
		this.entityFactory = entityFactory;
	}

	@Override
	public final BuiltinTopicKey getParticipantId() {
		return this.participantId;
	}

	@Override
	public final int getId() {
		return this.id;
	}

	@Override
	public final String getName() {
		return name;
	}
	
	@Override
	public final EntityFactory getEntityFactory() {
		return this.entityFactory;
	}
	
	@Override
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}

	@Override
	public final void copyFrom(CMPublisherData other) {
		this.participantId = other.getParticipantId();
		this.id = other.getId();
		this.name = other.getName();
		this.entityFactory = other.getEntityFactory();
	}
	

	@Override
	public final CMPublisherData clone() {
		// Passes only the four descriptive fields, so the copy's inherited protocolVersion,
		// vendorId and statusInfo are not taken from this object.
		return new PublisherData(this.participantId, this.id, this.name, this.entityFactory);
	}
	
	@Override
	public final ChannelBuffer getSerializedPayload() {	
		// Any statusInfo other than -1 yields null instead of a buffer.
		if (this.statusInfo != -1) {
			return null;
		}
		else {
			DynamicChannelBuffer sdata = new DynamicChannelBuffer(100); 
			// Encapsulation Scheme Identifier 
			sdata.writeByte(0x00);
			sdata.writeByte((sdata.order() == ByteOrder.LITTLE_ENDIAN ? 
					3 : 2));

			// Encapsulation Options
			sdata.writeShort(0x0000);

			// protocol version
			sdata.writeShort(21);
			Bytes2Codec.getInstance().writeParameter(sdata, this.protocolVersion);

			// vendor id
			sdata.writeShort(22);
			Bytes2Codec.getInstance().writeParameter(sdata, this.vendorId);
			
			// publisher GUID
			sdata.writeShort(82);
			// The GUID prefix is the first three participant key ints, big-endian, and its id is
			// this.id; readPayload reverses both steps.
			int [] keyValue = participantId.getValue();

			ByteBuffer bb = ByteBuffer.allocate(12);
			bb.putInt(keyValue[0]);
			bb.putInt(keyValue[1]);
			bb.putInt(keyValue[2]);

			Guid g = new Guid(bb.array(), this.id);
			GuidParameterCodec.getInstance().writeParameter(sdata, g);
			
			// An empty name is omitted, and readPayload then keeps its empty default, so empty
			// names round-trip.
			if (!name.isEmpty()) {
				sdata.writeShort(98);
				StringCodec.getInstance().writeParameter(sdata, this.name);
			}
			
			// Only a policy that disables auto-enable is written. The cast requires the stored
			// policy to be an EntityFactoryPolicy.
			if (!this.entityFactory.isAutoEnableCreatedEntities()) {
				sdata.writeShort(32780);
				new DeserializingCodec(EntityFactoryPolicy.class).writeParameter(sdata, (EntityFactoryPolicy) this.entityFactory);
			}
			
			// parameter list terminator
			sdata.writeShort(0x0001);
			sdata.writeShort(0x0000);
			return sdata;
		}
	}
	
	public final void readPayload(final ChannelBuffer serializedData) {
		if (serializedData != null) {
			final byte encapsulationSchemeId = serializedData.readByte();
			final byte encapsulationSchemeIdOptions = serializedData.readByte();
			if (encapsulationSchemeId != 0) {
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationSchemeId, encapsulationSchemeIdOptions));
				return;
			}
			final ChannelBuffer scdata;
			// even options are big endian, odd ones little endian
			switch (encapsulationSchemeIdOptions) {
			case 0:
				// Skips the two option bytes after the two header bytes already read and shares
				// the backing array, so serializedData must have one.
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, serializedData.array(), 
						serializedData.arrayOffset() + serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 1:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						serializedData.array(), serializedData.arrayOffset() + 
						serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 2:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, serializedData.array(), 
						serializedData.arrayOffset() + serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 3:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						serializedData.array(), serializedData.arrayOffset() + 
						serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			default:
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationSchemeId, encapsulationSchemeIdOptions));
				return;
			}
			
			final TLongObjectMap<PidValue<?>> inlineQos = ParameterRegistry.readParameterList(scdata);

			PidValue<?> pv = inlineQos.get(21L);

			if (pv != null) {
				this.protocolVersion = (byte []) pv.getValue();
				inlineQos.remove(21L);
			}

			pv = (PidValue<?>) inlineQos.get(22L);
			if (pv != null) {
				this.vendorId = (byte []) pv.getValue();
				inlineQos.remove(22L);
			}
			
			pv = inlineQos.get(82L);
			// Without the GUID, parsing stops: protocolVersion and vendorId may already be
			// replaced, while participantId, id, name and policy keep their earlier values.
			if (pv == null) {
				LOG.error(new StringBuilder().append("Mandatory parameter ").append(InlineQosParameters.nameOf(82)).append(" is missing from ChannelBuffer.").toString());
				return;
			}
			else {
				Guid g = (Guid) pv.getValue();
				int [] i = new int [3];
				// ByteBuffer.wrap reads big-endian, matching the order getSerializedPayload used
				// when packing the three key ints.
				ByteBuffer bb = ByteBuffer.wrap(g.getBytes());
				i[0] = bb.getInt();
				i[1] = bb.getInt();
				i[2] = bb.getInt();
				this.participantId = new BuiltinTopicKeyImpl(i);
				this.id = g.getId();
				inlineQos.remove(82L);
			}
			
			pv = inlineQos.get(98L);
			if (pv != null) {
				this.name = (String) pv.getValue();
				inlineQos.remove(98L);
			}
			
			// The policy is present only when auto-enable was disabled on the sending side;
			// otherwise the constructor's default policy remains.
			pv = inlineQos.get(32780L);
			if (pv != null) {
				this.entityFactory = (EntityFactory) pv.getValue();
				inlineQos.remove(32780L);
			}
		}
	}

}
