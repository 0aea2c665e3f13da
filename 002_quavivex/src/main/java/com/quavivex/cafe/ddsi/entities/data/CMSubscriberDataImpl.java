/*
 * Holds one discovered subscriber entry (a participant key, an entity id, a name and an entity
 * factory) and converts it to and from a parameter-list payload. getSerializedPayload writes a
 * two-byte encapsulation header and an options short, then id-tagged parameters closed by a
 * sentinel. readPayload checks that header, wraps the remaining bytes in the matching byte order
 * and picks parameters out by the same ids. The participant key and entity id travel together as
 * one GUID whose 12-byte prefix holds the key's three ints.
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
 * The CM Subscriber Data topic. Subscribing to this topic provides information
 * about subscribers (i.e CM subscribers)
 */
public class CMSubscriberDataImpl extends EntityDiscoveredData implements CMPubSubTopicData, CMSubscriberData
{
  private static final long serialVersionUID = 7700123891341238323L;
  private static final Logger LOG = Loggers.LOGGER_MESSAGES;
  public static final String DEFAULT_ENTITY_NAME = "subscriber";
  private BuiltinTopicKey participantId;
  private int id;
  private String name;
  private EntityFactory entityFactory;

  /**
   * Defaults are set before parsing so they remain when the payload is null, omits the name or
   * factory parameter, or is rejected before those parameters are reached.
   */
  public CMSubscriberDataImpl(ChannelBuffer serializedPayload) {
    name = DEFAULT_ENTITY_NAME;
    entityFactory = new EntityFactoryImpl();
    readPayload(serializedPayload);
  }

  public CMSubscriberDataImpl(BuiltinTopicKey participantId, int id, String name, EntityFactory entityFactory) {
    this.participantId = participantId;
    this.id = id;
    // A null or empty name falls back to the default, so objects built here carry a non-empty
    // name.
    if (null == name || name.isEmpty()) {
      this.name = DEFAULT_ENTITY_NAME;
    }
    else {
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
  public void copyFrom(CMSubscriberData src) {
    // Assigns whatever the source getters return, without the empty-name fallback that the
    // four-argument constructor applies.
    this.participantId = src.getParticipantId();
    this.id = src.getId();
    this.name = src.getName();
    this.entityFactory = src.getEntityFactory();
  }

  @Override
  public CMSubscriberData clone() {
    // Only the four subscriber fields are passed, through the four-argument constructor, so an
    // empty name here becomes the default in the clone.
    return new CMSubscriberDataImpl(this.participantId, this.id, this.name, this.entityFactory);
  }

  @Override
  public ChannelBuffer getSerializedPayload() {
    // Any statusInfo other than -1 yields null instead of a payload.
    if (statusInfo == -1) {
      DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
      // Write Encapsulation Scheme
      buffer.writeByte(0x00);
      // The second header byte records this buffer's byte order, and readPayload maps 0x03 back to
      // little-endian and 0x02 to big-endian.
      buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 0x03 : 0x02);
      buffer.writeShort(0x00); //EncapsulationOptions

      //Write Parameters

      // PROTOCOL VERSION - Optional
      buffer.writeShort(21);
      ProtocolVersionSerializer.GetInstance().write(buffer, protocolVersion);

      // VENDOR ID - Optional
      buffer.writeShort(22);
      ProtocolVersionSerializer.GetInstance().write(buffer, vendorId);

      // GroupGUID - Mandatory
      buffer.writeShort(82);
      // Packs the key's first three ints into a 12-byte prefix in ByteBuffer's default big-endian
      // order, with id as the entity part. For example, key {1, 2, 3} gives bytes 00 00 00 01 00
      // 00 00 02 00 00 00 03.
      int[] value = participantId.getValue();
      ByteBuffer prefix = ByteBuffer.allocate(12);
      prefix.putInt(value[0]);
      prefix.putInt(value[1]);
      prefix.putInt(value[2]);
      GUID_t groupGuid = new GUID_t(prefix.array(), id);
      ParticipantGuidSerializer.GetInstance().write(buffer, groupGuid);

      // ENTITY NAME - Optional
      if (!name.isEmpty()) {
        buffer.writeShort(98);
        StringSerializer.GetInstance().write(buffer, name);
      }

      // Entity FACTORY - Optional
      if (!entityFactory.isAutoEnableCreatedEntities()) {
        buffer.writeShort(32780);
        SerializableSerializer s = new SerializableSerializer(EntityFactoryImpl.class);
        s.write(buffer, (EntityFactoryImpl)entityFactory);
      }
      // Sentinel - Mandatory
      buffer.writeShort(1);
      buffer.writeShort(0x00); //Length
      return buffer;

    } // if (statusInfo == -1)
    return null;
  }

  public void readPayload(ChannelBuffer payload) {
    if (payload != null) {
      // Read Encapsulation Scheme
      byte encapsulationScheme1 = payload.readByte();
      byte encapsulationScheme2 = payload.readByte();
      // Only a zero first header byte is accepted; anything else is logged and leaves every field
      // untouched.
      if (encapsulationScheme1 != 0x00) {
        LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
          String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
        return;
      }

      ChannelBuffer buffer = null;
      // Each case wraps the backing array from two bytes past the reader index, skipping the
      // options short, so the parser sees only parameters: 0x00 and 0x02 are big-endian, 0x01 and
      // 0x03 little-endian.
      switch(encapsulationScheme2) {
        case 0x00:
        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(),
          payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
        break;
        case 0x01:
        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(),
          payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
        break;
        case 0x02:
        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(),
          payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
        break;
        case 0x03:
        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(),
          payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
        break;
        default:
        LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
          String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
        return;
      } // switch(encapsulationScheme2)

      TLongObjectMap<Parameter<?>> params = ParameterListSerializer.read(buffer, true);
      Parameter<byte[]> pv = (Parameter<byte[]>) params.get(21L);
      if (pv != null) {
        this.protocolVersion = pv.getValue();
        params.remove(21L);
      }
      Parameter<byte[]> vi = (Parameter<byte[]>) params.get(22L);
      if (vi != null) {
        this.vendorId = vi.getValue();
        params.remove(22L);
      }

      Parameter<GUID_t> ggd = (Parameter<GUID_t>) params.get(82L);
      // Without the group GUID, parsing stops here, leaving participantId and id unset and
      // skipping the name and factory parameters.
      if (ggd == null) {
        LOG.error("Mandatory parameter "+ PID.getParameterIdToString(82) +" is missing from ChannelBuffer.");
        return;
      }
      GUID_t groupGuid = ggd.getValue();
      int[] value = new int[3];
      ByteBuffer prefix = ByteBuffer.wrap(groupGuid.getGuidPrefix());
      value[0] = prefix.getInt();
      value[1] = prefix.getInt();
      value[2] = prefix.getInt();
      // Reverses the packing in getSerializedPayload: the prefix becomes the three key ints, and
      // the entity id becomes id.
      participantId = new BuiltinTopicKeyImpl(value);
      this.id = groupGuid.getEntityId();
      params.remove(82L);

      Parameter<String> enm = (Parameter<String>) params.get(98L);
      if (enm != null) {
        name = enm.getValue();
        params.remove(98L);
      }

      Parameter<EntityFactoryImpl> enf = (Parameter<EntityFactoryImpl>) params.get(32780L);
      if (enf != null) {
        entityFactory = enf.getValue();
        params.remove(32780L);
      }
    }
  }
}
