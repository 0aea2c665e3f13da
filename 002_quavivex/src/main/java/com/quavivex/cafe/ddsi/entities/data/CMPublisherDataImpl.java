/*
 * Holds the discovery description of a publisher, identified by its participant's key plus an
 * entity id, and converts it to and from a parameter-list payload. getSerializedPayload joins the
 * key and id into a group GUID. It writes the GUID with the protocol version, the vendor id, a
 * non-empty name and an entity factory whose auto-enable is off, and ends with a sentinel.
 * readPayload, run by the payload constructor after defaults are set, splits the GUID back into
 * key and id. The value constructor and clone replace a null or empty name with
 * DEFAULT_ENTITY_NAME.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMPublisherData;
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

public class CMPublisherDataImpl extends EntityDiscoveredData implements
        CMPubSubTopicData, CMPublisherData {

    private static final long serialVersionUID = 1459812035606104607L;
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;
    public static final String DEFAULT_ENTITY_NAME = "publisher";
    /**
     * Key of the owning participant; its first three ints form the group GUID's prefix.
     */
    private BuiltinTopicKey participantId;
    private int id; // it is the entity id of the group GUID.
    private String name;
    private EntityFactory entityFactory;

    public CMPublisherDataImpl(ChannelBuffer serializedPayload) {
        // Defaults set before reading, so an absent name or entity factory parameter keeps them;
        // participantId stays null if the GUID is missing.
        this.entityFactory = new EntityFactoryImpl();
        this.name = CMPublisherDataImpl.DEFAULT_ENTITY_NAME;
        this.readPayload(serializedPayload);
    }

    public CMPublisherDataImpl(BuiltinTopicKey participantId, int id,
            String name, EntityFactory entityFactory) {
        this.participantId = participantId;
        this.id = id;

        if (null != name && !name.isEmpty()) {
            this.name = name;
        } else {
            this.name = CMPublisherDataImpl.DEFAULT_ENTITY_NAME;
        }

        this.entityFactory = entityFactory;
    }

    /* ----------------------------------------------------------------------
     * ------------------------- CMPubSubTopic ------------------------------
     * ----------------------------------------------------------------------
     */
    @Override
    public BuiltinTopicKey getParticipantId() {
        return this.participantId;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /*
     * ----------------------------- CMPublisher --------------------------- 
     */
    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public EntityFactory getEntityFactory() {
        return this.entityFactory;
    }

    /* ----------------------------------------------------------------------
     * ----------------- Entity & CMPublisher interface -------------------
     * ---------------------------------------------------------------------- 
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public void copyFrom(CMPublisherData src) {
        this.participantId = src.getParticipantId();
        this.id = src.getId();
        this.name = src.getName();
        this.entityFactory = src.getEntityFactory();
    }

    @Override
    public CMPublisherData clone() {
        // Going through the constructor means a null or empty name comes back as
        // DEFAULT_ENTITY_NAME.
        return new CMPublisherDataImpl(this.participantId, this.id, this.name,
                this.entityFactory);
    }

    /*
     * ----------------------------------------------------------------------- 
     * ------------------------- BuiltinTopicData ---------------------------- 
     * -----------------------------------------------------------------------
     */
    @Override
    public ChannelBuffer getSerializedPayload() {
        // Any statusInfo other than -1 yields null instead of a payload.
        if (statusInfo != -1) // DataLifecycle
            return null;

        DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);

        // --- encoding scheme (PL_CDR_LE : PL_CDR_BE)
        buffer.writeByte(0);
        // Scheme byte 3 for a little-endian buffer and 2 otherwise, matching the order used for
        // every write below.
        buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 3 : 2);
        buffer.writeShort(0); // option

        // --- ProtocolVersion
        buffer.writeShort(PID.PID_PROTOCOL_VERSION);
        ProtocolVersionSerializer.GetInstance().write(buffer, this.protocolVersion);

        // --- Vendor ID
        buffer.writeShort(PID.PID_VENDORID);
        ProtocolVersionSerializer.GetInstance().write(buffer, this.vendorId);

        // --- GROUP_GUID
        buffer.writeShort(PID.PID_GROUP_GUID);
        // participantId must be non-null with at least three ints; they are packed big-endian, so
        // key {1,2,3} with id 7 gives prefix 00 00 00 01 00 00 00 02 00 00 00 03 and entity id 7.
        int[] value = this.participantId.getValue();
        ByteBuffer prefix = ByteBuffer.allocate(12);
        prefix.putInt(value[0]);
        prefix.putInt(value[1]);
        prefix.putInt(value[2]);
        GUID_t groupGuid = new GUID_t(prefix.array(), this.id);
        ParticipantGuidSerializer.GetInstance().write(buffer, groupGuid);

        // The null check is needed because copyFrom can set any name; an omitted name reads back
        // as DEFAULT_ENTITY_NAME through the payload constructor.
        if (null != this.name && !this.name.isEmpty()) {
            buffer.writeShort(PID.PID_ENTITY_NAME);
            StringSerializer.GetInstance().write(buffer, this.name);
        }

        // entityFactory must be non-null here, and an EntityFactoryImpl when auto-enable is off,
        // or the call or the cast throws.
        if (!this.entityFactory.isAutoEnableCreatedEntities()) {
            buffer.writeShort(PID.PID_QUAVIVEX_ENTITY_FACTORY);
            final SerializableSerializer s = new SerializableSerializer(EntityFactoryImpl.class);
            s.write(buffer, (EntityFactoryImpl) this.entityFactory);
        }

        // The sentinel PID with a zero length short ends the parameter list.
        buffer.writeShort(PID.PID_SENTINEL); // sentinel
        buffer.writeShort(0);

        return buffer;
    }

    /**
     * Needs an array-backed buffer positioned at the scheme bytes; a null payload changes nothing.
     */
    public void readPayload(ChannelBuffer payload) {
        if (payload != null) {
            // --- EncodingScheme
            byte encapsulationScheme1 = payload.readByte();	
            byte encapsulationScheme2 = payload.readByte();	
            if (encapsulationScheme1 != 0x00) {
                CMPublisherDataImpl.LOG.warn(
                        "Can't read message payload with unsupported encapsulation scheme: {}",
                        String.format("0x%02X%02X", encapsulationScheme1,
                                encapsulationScheme2));
                return;
            }
            ChannelBuffer buffer = null;
            
            // CDR and parameter-list schemes differ here only in byte order; each view starts two
            // bytes on, past the options field, and shares payload's array.
            switch (encapsulationScheme2) {
            case 0: // CDR_BE
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                        payload.array(), payload.arrayOffset()
                                + payload.readerIndex() + 2, payload
                                .readableBytes() - 2);
                break;
            case 1: // CDR_LE
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                        payload.array(), payload.arrayOffset()
                                + payload.readerIndex() + 2, payload
                                .readableBytes() - 2);
                break;
            case 2: // PL_CDR_BE
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                        payload.array(), payload.arrayOffset()
                                + payload.readerIndex() + 2, payload
                                .readableBytes() - 2);
                break;
            case 3: // PL_CDR_LE
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                        payload.array(), payload.arrayOffset()
                                + payload.readerIndex() + 2, payload
                                .readableBytes() - 2);
                break;
            default:
                CMPublisherDataImpl.LOG
                        .warn("Can't read message payload with unsupported encapsulation scheme: {}",
                                String.format("0x%02X%02X", encapsulationScheme1,
                                        encapsulationScheme2));
                return;
            }

            TLongObjectMap<Parameter<?>> params = ParameterListSerializer.read(buffer, true);
            
            // --- PID_PROTOCOL_VERSION
            Parameter<byte[]> pv = (Parameter<byte[]>)params.get(PID.PID_PROTOCOL_VERSION);
            if (pv != null) {
                this.protocolVersion = pv.getValue();
                params.remove(PID.PID_PROTOCOL_VERSION);
            }
            
            // --- PID_VENDOR_ID --
            Parameter<byte[]> vi = (Parameter<byte[]>)params.get(PID.PID_VENDORID);
            if (vi != null) {
                this.vendorId = vi.getValue();
                params.remove(PID.PID_VENDORID);
            }

            // --- PID_GROUP_GUID --
            Parameter<GUID_t> ggd = (Parameter<GUID_t>)params.get(PID.PID_GROUP_GUID);
            if (ggd != null) {
                GUID_t groupGuid = ggd.getValue();
                int[] value = new int[3];
                // ByteBuffer.wrap reads big-endian, undoing the packing in getSerializedPayload,
                // so the same three ints come back.
                ByteBuffer prefix = ByteBuffer.wrap(groupGuid.getGuidPrefix());
                value[0] = prefix.getInt();
                value[1] = prefix.getInt();
                value[2] = prefix.getInt();
                this.participantId = new BuiltinTopicKeyImpl(value);
                this.id = groupGuid.getEntityId();
                params.remove(PID.PID_GROUP_GUID);
            } else {
                CMPublisherDataImpl.LOG
                        .error("Mandatory parameter "
                                + PID.getParameterIdToString(PID.PID_GROUP_GUID)
                                + " is missing from ChannelBuffer.");
                // Without a group GUID the method stops, leaving participantId, id, name and
                // entity factory as they were; protocolVersion and vendorId may already be set.
                return;
            }

            // --- Optional Params

            // --- Entity name
            Parameter<String> enm = (Parameter<String>)params.get(PID.PID_ENTITY_NAME);
            if (enm != null) {
                this.name = enm.getValue();
                params.remove(PID.PID_ENTITY_NAME);
            }

            // --- PID_ENTITY_FACTORY
            Parameter<EntityFactoryImpl> enf = (Parameter<EntityFactoryImpl>)params.get(PID.PID_QUAVIVEX_ENTITY_FACTORY);
            if (enf != null) {
                // Replaces the default factory created by the payload constructor with the value
                // carried by the parameter.
                this.entityFactory = enf.getValue();
                params.remove(PID.PID_QUAVIVEX_ENTITY_FACTORY);
            }
        }
    }
}
