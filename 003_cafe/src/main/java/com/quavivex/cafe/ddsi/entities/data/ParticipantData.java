/*
 * Holds a participant's discovery data (its builtin topic key, numeric id, name and entity-factory
 * policy) and converts it to and from a parameter-list payload. The buffer constructor sets
 * defaults and then calls readPayload, which decodes the encapsulation header, parses the
 * parameter list and copies protocol version, vendor id, GUID, name and entity factory into
 * fields. getSerializedPayload writes the same parameters back out. The GUID links the two
 * directions: its twelve leading bytes are the three ints of the participant key, and its id part
 * is the id field. copyFrom and clone move the four CMSubscriberData values between instances.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.ParticipantKey;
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

public final class ParticipantData extends DiscoveredKeyedData implements CMSubscriberData, SerializedPayload {
    private static final long serialVersionUID = 7700123891341238323L;
    private static final Logger LOG = LoggerHolder.LOG;
    /**
     * Default name for payload-built instances; getSerializedPayload leaves out the name parameter
     * whenever the name is empty.
     */
    private static final String EMPTY_STRING = "";
    private BuiltinTopicKey participantId;
    private int id;
    private String name;
    private EntityFactory entityFactory;

    /**
     * Defaults are assigned before parsing, so a payload that lacks the name or entity-factory
     * parameter, or is rejected outright, still leaves a non-null name and a policy object.
     */
    public ParticipantData(final ChannelBuffer payload)
    {
        name = EMPTY_STRING;
        entityFactory = new EntityFactoryPolicy();
        readPayload(payload);
    }

    /**
     * Stores the given references as they are. getSerializedPayload later needs participantId and
     * name to be non-null, and when auto-enable is off it needs entityFactory to be an
     * EntityFactoryPolicy.
     */
    public ParticipantData(final BuiltinTopicKey participantId,
                           final int id,
                           final String name,
                           final EntityFactory entityFactory){

        this.participantId = participantId;
        this.id = id;
        this.name = name;
        this.entityFactory = entityFactory;
    }

    @Override
    public final BuiltinTopicKey getParticipantId() {
        return participantId;
    }

    @Override
    public final int getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final EntityFactory getEntityFactory() {
        return entityFactory;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        // The environment comes from the factory's static accessor, not from any state of this
        // instance.
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final void copyFrom(final CMSubscriberData other) {
        participantId = other.getParticipantId();
        id = other.getId();
        name = other.getName();
        entityFactory = other.getEntityFactory();
    }

    @Override
    public final CMSubscriberData clone() {
        return new ParticipantData(participantId,
                                   id,
                                   name,
                                   entityFactory);
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        ChannelBuffer result = null;
        if (statusInfo == -1) {
            result = new DynamicChannelBuffer(100);
            result.writeByte((byte) 0); // 0x00 Encapsulation kind

            // The message payload is encoded if the writer of the data wishes to indicate which representation is used.
            // In this case, the second byte can take values different from zero.

            // endianess
            if (result.order() == ByteOrder.LITTLE_ENDIAN) {
                // PL_CDR_LE
                result.writeByte(3); // Set the byte order to LE
            } else {
                result.writeByte(2); // Set the byte order to BE
            }


            // Set in the
            // PL_CDR_BE,     // 0x02 parameter list data in CDR big endian encoding
            // and  PL_CDR_LE representation identifiers
            result.writeShort((short) 0); // Set the payload options to zero, NOT ENCODED


            // 0x0015
            result.writeShort((short) 0x15);
            Bytes2Codec.getInstance().writeParameter(result, protocolVersion);

            // 0x0016
            result.writeShort((short) 0x16);
            Bytes2Codec.getInstance().writeParameter(result, vendorId);

            result.writeShort((short) 0x0052); // GUID
            // Create the GUID_t to be mashalled is a simly way ....
            final int[] participantBuiltinTopicKey = participantId.getValue();
            // Packs the three key ints into 12 bytes in ByteBuffer's default big-endian order, and
            // readPayload unpacks them the same way. For example, key [1, 2, 3] comes back as [1,
            // 2, 3].
            final ByteBuffer now = ByteBuffer.allocate(12);
            now.putInt(participantBuiltinTopicKey[0]);
            now.putInt(participantBuiltinTopicKey[1]);
            now.putInt(participantBuiltinTopicKey[2]);
            final Guid guid = new Guid(now.array(),this.id);
            GuidParameterCodec.getInstance().writeParameter(result,guid);


            // An empty name is not sent; a reader built from the payload keeps its default empty
            // name, so both ends agree.
            if(!name.isEmpty())
            {
                result.writeShort((short) 0x62); // name
                StringCodec.getInstance().writeParameter(result, name);
            }

            // When auto-enable is on, the parameter is left out, and a ParticipantData read from
            // that payload keeps the EntityFactoryPolicy created in its buffer constructor. The
            // cast below requires the stored factory to be an EntityFactoryPolicy.
            if(!entityFactory.isAutoEnableCreatedEntities()){
                result.writeShort((short) 0x800C ); // PID_ENTITY_FACTORY
                final DeserializingCodec codec = new DeserializingCodec<EntityFactoryPolicy>(EntityFactoryPolicy.class);
                codec.writeParameter(result,(EntityFactoryPolicy)entityFactory);
            }
            result.writeShort((short) 0x0001); // PID_PAD
            result.writeShort((short) 0); // 0
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Reads two header bytes, then wraps the rest of the backing array, past the two option bytes,
     * in a view with the matching byte order: identifiers 0 and 2 give big-endian and 1 and 3 give
     * little-endian. The payload must be array-backed because array() is used. A null payload is
     * ignored.
     */
    public final void readPayload(final ChannelBuffer payload) {
        if (payload != null) {
            final byte b0 = payload.readByte();        // Encapsulation kind
            final byte b1 = payload.readByte();        // Encapsulation kind
            if (b0 == 0) {
                final ChannelBuffer buffer;
                switch (b1) {
                    case 0:
                        // The +2 and -2 skip the option bytes without moving payload's reader
                        // index. For example, with readerIndex 2 and 10 readable bytes, the view
                        // starts at array offset 4 and spans 8 bytes.
                        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, //
                                               payload.array(), //
                                               payload.arrayOffset() + payload.readerIndex() + 2, //
                                               payload.readableBytes() - 2);
                        break;
                    case 1:
                        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, //
                                               payload.array(), //
                                               payload.arrayOffset() + payload.readerIndex() + 2, //
                                               payload.readableBytes() - 2);
                        break;
                    case 2:
                        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, //
                                               payload.array(), //
                                               payload.arrayOffset() + payload.readerIndex() + 2, //
                                               payload.readableBytes() - 2);
                        break;
                    case 3:
                        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, //
                                               payload.array(), //
                                               payload.arrayOffset() + payload.readerIndex() + 2, //
                                               payload.readableBytes() - 2);
                        break;
                    default:
                        buffer = null;
                        LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                                 String.format("0x%02X%02X",
                                               b0,
                                               b1));
                        break;
                }
                if (null != buffer) {
                    // Each parameter is looked up by id, copied into its field and then removed
                    // from this local map.
                    final TLongObjectMap params = ParameterRegistry.readParameterList(buffer);
                    // Get protocol Version
                    PidValue parameter = (PidValue) params.get((long) 0x15); // ProtocolVersion
                    if (parameter != null) {
                        this.protocolVersion = (byte[]) parameter.getValue();
                        params.remove((long) 0x15); // PID_PROTOCOL_VERSION
                    }
                    // Get VendorId
                    parameter = (PidValue) params.get((long) 0x16); // PID_VENDOR_ID
                    if (parameter != null) {
                        this.vendorId = (byte[]) parameter.getValue();
                        params.remove((long) 0x16);
                    }
                    parameter = (PidValue) params.get((long) 0x0052); // GUID
                    if (parameter != null) {
                        final Guid id = (Guid) parameter.getValue();              // GUID
                        final int[] participantBuiltinTopicKey = new int[3];
                        final ByteBuffer now = ByteBuffer.wrap(id.getBytes());
                        participantBuiltinTopicKey[0] = now.getInt();
                        participantBuiltinTopicKey[1] = now.getInt();
                        participantBuiltinTopicKey[2] =              // ParticipantId
                                                        now.getInt();
                        this.participantId =
                                                       new ParticipantKey(participantBuiltinTopicKey);
                        this.id = id.getId();                         // Guid id
                        params.remove((long) 0x0052);
                    } else {
                        // Without a GUID the method stops here. Name and entity factory keep their
                        // current values even if they are present in the payload, while the
                        // protocol version and vendor id read above are kept.
                        LOG.error("Mandatory parameter " +
                                  InlineQosParameters.nameOf(82) +
                                  " is missing from ChannelBuffer.");
                        return;
                    }
                    parameter = (PidValue) params.get((long) 0x62); // PID_NAME
                    if (parameter != null) {
                        this.name = (String) parameter.getValue();
                        params.remove((long) 0x62);
                    }
                    parameter = (PidValue) params.get((long) 0x800C); // PID_ENTITY_FACTORY
                    if(parameter!=null){
                        // The cast relies on the registry decoding this id into an EntityFactory
                        // instance.
                        this.entityFactory = (EntityFactory)parameter.getValue();
                        params.remove((long)0x800C);
                    }

                }
            } else {
                // A nonzero first byte rejects the whole payload, so every field keeps its prior
                // value.
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                         String.format("0x%02X%02X",
                                       b0,
                                       b1));
            }
        }
    }
}
