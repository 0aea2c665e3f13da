/*
 * Holds the discovery data announced for a publisher and converts it to and from an encapsulated
 * parameter list. That data is the participant key, entity id, name, entity-factory policy and
 * partition policy. An instance is built either from field values or from a received buffer; in
 * the buffer case defaults are set first and readPayload overwrites whichever parameters are
 * present. getSerializedPayload writes the same parameter ids that readPayload looks up, and its
 * GUID packing is the inverse of readPayload's unpacking, so the two methods must change together.
 * protocolVersion, vendorId and statusInfo are inherited state that this code reads or writes.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.MessageSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class PublisherDataImpl extends GuidDiscoveredData implements CMPublisherData, SerializablePayload {
    private static final long serialVersionUID = 1459812035606104607L;

    private static final Logger LOG = Loggers.msgsLogger;
    /**
     * Used by the field constructor whenever the given name is null or empty.
     */
    public static final String DEFAULT_ENTITY_NAME = "publisher";

    private BuiltinTopicKey participantId;
    private int id;
    private String name;
    private EntityFactory entityFactory;
    private Partition partition;

    /**
     * Defaults are set before readPayload because it only overwrites parameters found in the
     * buffer. It also returns early when the encapsulation is unsupported or the GUID is missing,
     * and then participantId stays null and id stays 0.
     */
    public PublisherDataImpl(final ChannelBuffer data) {
        super();
        name = DEFAULT_ENTITY_NAME;
        entityFactory = new EntityFactoryPolicy();
        partition = new PartitionPolicy();
        readPayload(data);
    }

    public PublisherDataImpl(final BuiltinTopicKey participantId, final int id,
            final String name, final EntityFactory entityFactory,
            final Partition partition) {
        super();

        this.participantId = participantId;
        this.id = id;

        // A null or empty name falls back to the default, so "" becomes "publisher".
        if (name != null && !name.isEmpty()) {
            this.name = name;
        } else {
            this.name = DEFAULT_ENTITY_NAME;
        }

        // Both policies are stored unchecked, but getSerializedPayload later calls methods on them
        // and casts them to EntityFactoryPolicy and PartitionPolicy.
        this.entityFactory = entityFactory;
        this.partition = partition;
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
    public final Partition getPartition() {
        return partition;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public final void copyFrom(final CMPublisherData other) {
        // Takes over only the five publisher fields and leaves the inherited protocolVersion,
        // vendorId and statusInfo as they were. The name is taken as is, without the empty-name
        // default.
        participantId = other.getParticipantId();
        id = other.getId();
        name = other.getName();
        entityFactory = other.getEntityFactory();
        partition = other.getPartition();
    }

    @Override
    public final CMPublisherData clone() {
        // Goes through the field constructor, so a null or empty name becomes the default and
        // inherited fields are not passed to the new instance.
        return new PublisherDataImpl(participantId, id, name, entityFactory,
                partition);
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        // Only an instance whose inherited statusInfo is -1 is serialized; any other value yields
        // null.
        if (statusInfo == -1) {
            final DynamicChannelBuffer data = new DynamicChannelBuffer(100);
            data.writeByte(0); // encapsulation version
            // Encapsulation id 3 marks little-endian data and 2 marks big-endian data, matching
            // cases readPayload accepts. A DynamicChannelBuffer created this way is big-endian, so
            // 2 is written, and the buffer grows past its initial 100 bytes as needed.
            data.writeByte(data.order() == ByteOrder.LITTLE_ENDIAN ? 3
                    : 2);
            data.writeShort(0); // encapsulation options

            // set the protocol version
            data.writeShort(21);
            ShortBytesSerializer.getInstance().write(data, protocolVersion);

            // set the vendor id
            data.writeShort(22);
            ShortBytesSerializer.getInstance().write(data, vendorId);

            // GUID built from the participant key and this entity's id
            data.writeShort(82);
            // The participant key must hold at least three ints. They are packed big-endian into
            // the 12-byte GUID prefix, with id as the entity id; e.g. {1,2,3} gives 00 00 00 01 00
            // 00 00 02 00 00 00 03.
            final int[] bkint = participantId.getValue();
            final ByteBuffer bb = ByteBuffer.allocate(12);
            bb.putInt(bkint[0]);
            bb.putInt(bkint[1]);
            bb.putInt(bkint[2]);
            final GUID_t bk = new GUID_t(bb.array(), id);
            GuidCodec.getInstance().write(data, bk);

            // The name is omitted only when null or empty, which the field constructor never
            // produces.
            if (name != null && !name.isEmpty()) {
                data.writeShort(98);
                StringCodec.getInstance().write(data, name);
            }

            // The policy is sent only when auto-enable is off. When it is absent, readPayload
            // leaves the receiver's freshly constructed EntityFactoryPolicy in place.
            if (!entityFactory.isAutoEnableCreatedEntities()) {
                data.writeShort(32780);
                new MessageSerializer<EntityFactoryPolicy>(
                        EntityFactoryPolicy.class).write(data,
                        (EntityFactoryPolicy) entityFactory);
            }

            // The partition is written only when its name is non-empty, so getName() must not
            // return null here.
            if (!partition.getName().isEmpty()) {
                data.writeShort(41);
                new MessageSerializer<PartitionPolicy>(
                        PartitionPolicy.class).write(data,
                        (PartitionPolicy) partition);
            }

            // sentinel PID
            data.writeShort(1);
            data.writeShort(0);
            // The reader index is still at the start, so the returned buffer exposes everything
            // written, header included.
            return data;
        }
        return null;
    }

    /**
     * A null buffer is ignored. The first two bytes select the byte order, and the view starts two
     * further bytes past the reader index to skip the options. The view wraps data's backing
     * array, so data must be array-backed, and data's own reader index advances only by the two
     * bytes read here.
     */
    public final void readPayload(final ChannelBuffer data) {
        if (data != null) {
            ChannelBuffer pdata;
            final byte major = data.readByte();
            final byte id = data.readByte();
            // Only major byte 0 with id 0 to 3 is accepted: 0 and 2 read big-endian, 1 and 3
            // little-endian; e.g. header 00 03 gives a little-endian view. Anything else logs a
            // warning and returns with the fields unchanged.
            switch (major) {
                case 0:
                    switch (id) {
                        case 0:
                            pdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                                    data.array(), data.arrayOffset()
                                            + data.readerIndex() + 2,
                                    data.readableBytes() - 2);
                            break;
                        case 1:
                            pdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                                    data.array(), data.arrayOffset()
                                            + data.readerIndex() + 2,
                                    data.readableBytes() - 2);
                            break;
                        case 2:
                            pdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data.array(),
                                    data.arrayOffset() + data.readerIndex() + 2,
                                    data.readableBytes() - 2);
                            break;
                        case 3:
                            pdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, data.array(),
                                    data.arrayOffset() + data.readerIndex() + 2,
                                    data.readableBytes() - 2);
                            break;
                        default:
                            LOG.warn(
                                    "Can't read message payload with unsupported encapsulation scheme: {}",
                                    String.format("0x%02X%02X", major, id));
                            return;
                    }
                    break;
                default:
                    LOG.warn(
                            "Can't read message payload with unsupported encapsulation scheme: {}",
                            String.format("0x%02X%02X", major, id));
                    return;
            }

            // Get a map of parameters from the serialized data.
            TLongObjectMap<TypedParameter> pList = ParameterListCodec
                    .readParameterList(pdata);

            // Go down the known parameters and set the attributes of our
            // object with the received values as we go; only the GUID is
            // mandatory.

            //
            // protocol version
            //
            TypedParameter param = pList.get(21L);
            // Each known parameter is applied and then removed from the map. Values are cast to
            // the types expected here, so a value of another type throws ClassCastException.
            if (param != null) {
                protocolVersion = (byte[]) param.getValue();
                pList.remove(21L);
            }

            //
            // vendor id
            //
            param = pList.get(22L);
            if (param != null) {
                vendorId = (byte[]) param.getValue();
                pList.remove(22L);
            }

            //
            // GUID
            //
            param = pList.get(82L);
            // A missing GUID stops parsing here. Protocol version and vendor id are already
            // applied, but name, entity factory and partition keep their earlier values.
            if (param == null) {
                LOG.error("Mandatory parameter "
                        + ParameterIds.describeId(82)
                        + " is missing from ChannelBuffer.");
                return;
            } else {
                final GUID_t bk = (GUID_t) param.getValue();
                final int[] bkint = new int[3];
                // Inverse of the packing in getSerializedPayload: the prefix is read as three
                // big-endian ints, so it must hold at least 12 bytes.
                final ByteBuffer bb = ByteBuffer.wrap(bk.getGuidPrefix());
                bkint[0] = bb.getInt();
                bkint[1] = bb.getInt();
                bkint[2] = bb.getInt();
                participantId = new BuiltinParticipantKey(bkint);
                this.id = bk.getEntityId();
                pList.remove(82L);
            }

            //
            // entity name
            //
            param = pList.get(98L);
            if (param != null) {
                name = (String) param.getValue();
                pList.remove(98L);
            }

            //
            // entity factory
            //
            param = pList.get(32780L);
            if (param != null) {
                entityFactory = (EntityFactory) param.getValue();
                pList.remove(32780L);
            }

            //
            // partition
            //
            param = pList.get(41L);
            // Parameters not looked up above stay in the map and are ignored.
            if (param != null) {
                partition = (Partition) param.getValue();
                pList.remove(41L);
            }
        }
    }
}
