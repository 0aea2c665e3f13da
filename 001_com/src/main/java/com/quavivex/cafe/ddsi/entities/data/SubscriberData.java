/*
 * Represents one subscriber as its participant key, entity id, name, entity-factory policy and
 * partition, and converts it to and from an encapsulated parameter list. The buffer constructor
 * installs defaults before readPayload overwrites whatever the list carries. getSerializedPayload
 * writes the mandatory GUID and only those optional parameters that differ from the defaults. The
 * participant key and entity id travel together as one GUID: the key's three ints become the
 * prefix and the id the entity part.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;
import com.quavivex.cafe.ddsi.messages.parameters.MessageSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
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

/**
 * Subscriber data exchanged through the DDSI protocol.
 */
public final class SubscriberData extends GuidDiscoveredData implements CMSubscriberData, SerializablePayload {

    private static final Logger LOG = Loggers.msgsLogger;

    private static final long serialVersionUID = 7700123891341238323L;
    @SuppressWarnings ("WeakerAccess")
    public static final String DEFAULT_ENTITY_NAME = "subscriber";

    private BuiltinTopicKey participantId;
    private int id;
    private String name;
    private EntityFactory entityFactory;
    private Partition partition;

    /**
     * Create a SubscriberData from a ChannelBuffer representing a serialized ParameterList.

     * @param buf The ChannelBuffer to build from
     */
    @SuppressWarnings ("unused")
    public SubscriberData(final ChannelBuffer buf) {
        // Defaults are set first so that any optional parameter missing from the buffer leaves the
        // name, factory policy and partition at these values.
        super();
        name = DEFAULT_ENTITY_NAME;
        entityFactory = new EntityFactoryPolicy();
        partition = new PartitionPolicy();
        // If the mandatory GUID is absent, readPayload returns early and participantId stays
        // unset.
        readPayload(buf);
    }

    public SubscriberData(final BuiltinTopicKey participantId,
            final int id,
            final String name,
            final EntityFactory entityFactory,
            final Partition partition) {
        super();

        this.participantId = participantId;
        this.id = id;
        // A null or empty name becomes the default, so objects from this constructor always carry
        // a non-empty name.
        if (name == null || name.isEmpty()) {
            this.name = DEFAULT_ENTITY_NAME;
        } else {
            this.name = name;
        }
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
    public final void copyFrom(final CMSubscriberData other) {
        // Fields are copied by reference as given, with no default substituted for a null or empty
        // name, unlike the constructor path that clone uses.
        this.participantId = other.getParticipantId();
        this.id = other.getId();
        this.name = other.getName();
        this.entityFactory = other.getEntityFactory();
        this.partition = other.getPartition();
    }

    @Override
    public final CMSubscriberData clone() {
        // Only these five fields are passed on; the inherited protocolVersion, vendorId and
        // statusInfo are not copied.
        return new SubscriberData(this.participantId, this.id, this.name, this.entityFactory, this.partition);
    }

    @Override
    public final ChannelBuffer getSerializedPayload() {
        // Only a statusInfo of -1 produces a payload; any other value returns null.
        if (statusInfo == -1) {
            final DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);

            // Write message encapsulation start.
            buffer.writeByte(0);
            buffer.writeByte((buffer.order() == ByteOrder.LITTLE_ENDIAN) ? 0x3 : 0x2);
            buffer.writeShort(0);

            // Write ParameterList start.
            buffer.writeShort(21);
            ShortBytesSerializer.getInstance().write(buffer, protocolVersion);

            buffer.writeShort(22);
            ShortBytesSerializer.getInstance().write(buffer, vendorId);

            buffer.writeShort(82);
            // The three ints are packed big-endian (ByteBuffer's default) into the twelve prefix
            // bytes. For a key {1, 2, 3} the prefix is 00 00 00 01 00 00 00 02 00 00 00 03, and
            // readPayload unpacks the ints in the same order. The key array needs at least three
            // elements.
            final int[] bid = participantId.getValue();
            final ByteBuffer bb = ByteBuffer.allocate(12);
            bb.putInt(bid[0]);
            bb.putInt(bid[1]);
            bb.putInt(bid[2]);
            final GUID_t guid = new GUID_t(bb.array(), id);
            GuidCodec.getInstance().write(buffer, guid);

            // Omitted when empty, in which case a reader keeps its default name.
            if (!name.isEmpty()) {
                buffer.writeShort(98);
                StringCodec.getInstance().write(buffer, name);
            }

            // Written only when auto-enable is turned off, and the cast requires an
            // EntityFactoryPolicy instance.
            if (!entityFactory.isAutoEnableCreatedEntities()) {
                buffer.writeShort(32780);
                new MessageSerializer<EntityFactoryPolicy>(EntityFactoryPolicy.class).write(buffer, (EntityFactoryPolicy)entityFactory);
            }

            // Written only when the partition lists at least one name, and the cast requires a
            // PartitionPolicy instance.
            if (!partition.getName().isEmpty()) {
                buffer.writeShort(41);
                new MessageSerializer<PartitionPolicy>(PartitionPolicy.class).write(buffer, (PartitionPolicy)partition);
            }

            // Write ParameterList end.
            buffer.writeShort(1);
            buffer.writeShort(0);

            return buffer;
        } else {
            return null;
        }
    }

    public final void readPayload(final ChannelBuffer channelBuffer) {
        if (channelBuffer != null) {
            ChannelBuffer buf;

            // Both header bytes are read before any check, so the warning can show them together;
            // the reader index moves past both either way.
            final byte kind1 = channelBuffer.readByte();
            final byte kind2 = channelBuffer.readByte();

            // The first byte must be zero and the second from 0 to 3. Otherwise, for example with
            // bytes 0x00 0x05, the warning shows 0x0005 and no field changes.
            if (kind1 == 0) {
                switch (kind2) {
                    case 0: // Big-Endian.
                        // The extra 2 skips the two option bytes after the kind, so the wrapped
                        // view starts at the first parameter; channelBuffer must be array-backed.
                        buf = ChannelBuffers.wrappedBuffer(
                                ByteOrder.BIG_ENDIAN,
                                channelBuffer.array(),
                                channelBuffer.arrayOffset() + channelBuffer.readerIndex() + 2,
                                channelBuffer.readableBytes() - 2);
                        break;
                    case 2: // Big-Endian
                        buf = ChannelBuffers.wrappedBuffer(
                                ByteOrder.BIG_ENDIAN,
                                channelBuffer.array(),
                                channelBuffer.arrayOffset() + channelBuffer.readerIndex() + 2,
                                channelBuffer.readableBytes() - 2);
                        break;
                    case 1: // Little-Endian.
                        buf = ChannelBuffers.wrappedBuffer(
                                ByteOrder.LITTLE_ENDIAN,
                                channelBuffer.array(),
                                channelBuffer.arrayOffset() + channelBuffer.readerIndex() + 2,
                                channelBuffer.readableBytes() - 2);
                        break;
                    case 3: // Little-Endian.
                        buf = ChannelBuffers.wrappedBuffer(
                                ByteOrder.LITTLE_ENDIAN,
                                channelBuffer.array(),
                                channelBuffer.arrayOffset() + channelBuffer.readerIndex() + 2,
                                channelBuffer.readableBytes() - 2);
                        break;
                    default:
                        LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", kind1, kind2));
                        return;
                }
            } else {
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", kind1, kind2));
                return;
            }

            // Read ParameterList.

            final TLongObjectMap<TypedParameter<?>> plist = ParameterListCodec.readParameterList(buf);

            TypedParameter<?> tmp;
            tmp = plist.get(21L);
            if (tmp != null) {
                protocolVersion = (byte[]) tmp.getValue();
                plist.remove(21L);
            }
            tmp = plist.get(22L);
            if (tmp != null) {
                vendorId = (byte[]) tmp.getValue();
                plist.remove(22L);
            }
            tmp = plist.get(82L);
            if (tmp != null) {
                final GUID_t guid = (GUID_t) tmp.getValue();
                final int[] bid = new int[3];
                final ByteBuffer bb = ByteBuffer.wrap(guid.getGuidPrefix());
                bid[0] = bb.getInt();
                bid[1] = bb.getInt();
                bid[2] = bb.getInt();
                participantId = new BuiltinParticipantKey(bid);
                id = guid.getEntityId();
                plist.remove(82L);
            } else {
                LOG.error("Mandatory parameter " + ParameterIds.describeId(82) + " is missing from ChannelBuffer.");
                return;
            }
            tmp = plist.get(98L);
            if (tmp != null) {
                name = ((String) tmp.getValue());
                plist.remove(98L);
            }
            tmp = plist.get(32780L);
            if (tmp != null) {
                entityFactory = (EntityFactory)tmp.getValue();
                plist.remove(32780L);
            }
            tmp = plist.get(41L);
            if (tmp != null) {
                partition = (Partition)tmp.getValue();
                plist.remove(41L);
            }
        }
    }

}
