/*
 * Describes a publisher for discovery, with its participant key, numeric id, name and
 * entity-factory policy, and converts it to and from a parameter-list payload. On output the
 * participant key and id are merged into one GUID parameter; on input that GUID is split back into
 * the same two fields, so both paths must pack the key's three ints the same way. Name and entity
 * factory are optional on the wire, and the buffer constructor sets their defaults first so
 * readPayload keeps them when the parameters are absent.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMPublisherData;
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

import gnu.trove.map.TLongObjectMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.utils.Loggers;

public final class PublisherData extends KeyHashData implements CMPublisherData, ParticipantIdentifiable {

    private static final long serialVersionUID = 1459812035606104607L;
    private static final Logger LOG = Loggers.msgsLogger;
    private static final String EMPTY_STRING = "";
    public static final String DEFAULT_ENTITY_NAME = "publisher";

    /**
     * Three ints that getSerializedPayload packs into the 12-byte GUID prefix and readPayload
     * unpacks again.
     */
    private BuiltinTopicKey participantId;
    private int id;
    private String name;
    private EntityFactory entityFactory;

    /**
     * Defaults are set before readPayload so they survive a payload without ids 98 or 32780;
     * participantId stays null and id 0 if the payload is unreadable or lacks id 82.
     */
    public PublisherData(ChannelBuffer buffer) {
        name = DEFAULT_ENTITY_NAME;
        entityFactory = new EntityFactoryPolicy();
        readPayload(buffer);
    }

    /**
     * A null or empty name becomes DEFAULT_ENTITY_NAME, so objects built here always carry a
     * non-empty name.
     */
    public PublisherData(BuiltinTopicKey partId, int id, String name, EntityFactory entityFactory) {
        this.participantId = partId;
        this.id = id;
        if (name != null && !name.isEmpty()) {
            this.name = name;
        }
        else {
        	this.name = DEFAULT_ENTITY_NAME;
        }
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
        return this.name;
    }
    
    @Override
    public final EntityFactory getEntityFactory() {
        return entityFactory;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final void copyFrom(CMPublisherData offeredPublicationData) {
    	this.participantId = offeredPublicationData.getParticipantId();
    	this.id = offeredPublicationData.getId(); 
    	this.name = offeredPublicationData.getName();
    	this.entityFactory = offeredPublicationData.getEntityFactory();
    }

    @Override
    public final CMPublisherData clone() {
        return new PublisherData(participantId, id, name, entityFactory);
    }
	
	@Override
	public final ChannelBuffer getSerializedPayload() {
		if (statusInfo == 0xFFFFFFFF) {
			DynamicChannelBuffer buf = new DynamicChannelBuffer(100);
			// Write encapsulation scheme PL_CDR_LE or PL_CDR_BE
			buf.writeByte((byte)0);
			buf.writeByte((buf.order() == ByteOrder.LITTLE_ENDIAN) ? (byte)0x03 : (byte)0x02);
			// Write encapsulation options
			buf.writeShort((short)0);
			// Write protocol version
			buf.writeShort(21);
			FixedBytesParameter.getInstance().write(buf, protocolVersion);
			// Write vendor ID
			buf.writeShort(22);
			FixedBytesParameter.getInstance().write(buf, vendorId);
			// Write GUID built from the participant key and the publisher id
			buf.writeShort(82);
			int[] partKey = this.participantId.getValue();
            // A new ByteBuffer is big-endian, so key ints {1, 2, 3} become bytes 00 00 00 01 00 00
            // 00 02 00 00 00 03, which readPayload reads back in the same default order.
            java.nio.ByteBuffer nioBuf = java.nio.ByteBuffer.allocate(12);
            nioBuf.putInt(partKey[0]);
            nioBuf.putInt(partKey[1]);
            nioBuf.putInt(partKey[2]);
			EntityKey entKey = new EntityKey(nioBuf.array(), this.id);
			EntityKeyWriter.getInstance().write(buf, entKey);
			
			if (name != null && !name.isEmpty()) {
				buf.writeShort(98);
				StringParameter.getInstance().write(buf, name);				
			}
						
			// Sent only when auto-enable is off; otherwise nothing is written and a reader keeps
			// the policy its constructor made.
			if (!entityFactory.isAutoEnableCreatedEntities()) {
				buf.writeShort(32780);
				new ClassBasedParameter<EntityFactoryPolicy>(EntityFactoryPolicy.class).write(buf, (EntityFactoryPolicy) entityFactory);
			}
			// Write sentinel marker
			buf.writeShort((short)0x0001);
			buf.writeShort((short)0x0000);
			
			return buf;
		}
		return null;
	}

	/**
	 * Handles the header like DiscoveredData.readPayLoad but decodes the whole list into a map
	 * first and picks ids from it; each id used is removed, and whatever remains is dropped when
	 * the method returns.
	 */
	public final void readPayload(ChannelBuffer buffer) {
		if (buffer == null) {
			return;
		}
		
        byte schemeHigh = (byte)buffer.readByte();
        byte schemeLow = (byte)buffer.readByte();
        if (schemeHigh != (byte)0x00) {
            LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", schemeHigh, schemeLow));
        }
        else {
            ChannelBuffer pBuf = null;
            switch(schemeLow) {
            case 0x00:
                // CDR_BE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            case 0x01:
                // CDR_LE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            case 0x02:
                // PL_CDR_BE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            case 0x03:
                // PL_CDR_LE
                pBuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes() - 2);
                break;
            default:
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", schemeHigh, schemeLow));
                return;
            }
            TLongObjectMap<Parameter<?>> params = ParameterList.readParameters(pBuf);
            Parameter<?> p = null;
            // Read protocol version
            p = params.get(21L);
            if (p != null) {
                this.protocolVersion = (byte[]) p.getValue();
                // Remove from map
                params.remove(21L);
            }
            // Read vendorId
            p = params.get(22L);
            if (p != null) {
                this.vendorId = (byte[]) p.getValue();
                params.remove(22L);
            }
            // Read GUID (mandatory)
            p = params.get(82L);
            // Stopping here still leaves protocolVersion and vendorId set from above, and name and
            // entityFactory as they were.
            if (p == null) {
                LOG.error(new StringBuilder()
                        .append("Mandatory parameter ")
                        .append(ParameterIds.getParameterName(82))
                        .append(" is missing from ChannelBuffer.")
                        .toString());
                return;
            }
            // Splits the GUID: its 12-byte prefix becomes the three key ints and its entity id
            // becomes id, reversing getSerializedPayload.
            EntityKey partKey = (EntityKey) p.getValue();
            int[] tmp = new int[3];
            java.nio.ByteBuffer nioBuf = java.nio.ByteBuffer.wrap(partKey.getGuidPrefix());
            tmp[0] = nioBuf.getInt();
            tmp[1] = nioBuf.getInt();
            tmp[2] = nioBuf.getInt();
            this.participantId = new TopicKey(tmp);
            this.id = partKey.getEntityId();
            params.remove(82L);

            // Read name
            p = params.get(98L);
            if (p != null) {
            	this.name = (String) p.getValue();
            	params.remove(98L);
            }            
            
            // Read entity factory
            p = params.get(32780L);
            if (p != null) {
            	// Throws ClassCastException if the decoded value is not an EntityFactory.
            	this.entityFactory = (EntityFactory) p.getValue();
            	params.remove(32780L);
            }            
        }
	}
}
