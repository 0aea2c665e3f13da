/*
 * Holds one participant's builtin-topic record: key, participant/node/exec names, service type,
 * entity-factory and two scheduling policies, process id and a derived federation id. It converts
 * this record to and from a payload of id-tagged parameters. getSerializedPayload writes an
 * encapsulation header and then each field under its own id. readPayload reads the header, maps
 * each id back to the field written under it, and keeps the constructor defaults for any field
 * that is absent. The federation id is never transmitted; both the key-based constructor and
 * readPayload rebuild it from the vendor id and the key bytes.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.ThreadPriorityPolicy;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.ddsi.messages.parameters.EntityKeyWriter;
import com.quavivex.cafe.ddsi.messages.parameters.FixedBytesParameter;
import com.quavivex.cafe.ddsi.messages.parameters.IntParameterWriters;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.SchedulingPolicyBase;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.PlatformSupport;
import com.quavivex.cafe.ddsi.utils.ServiceComponent;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class BuiltinParticipantData extends KeyHashData implements CMParticipantData, KeyedEntity {
   private static final long serialVersionUID = 4235419428242101903L;
   private static final Logger LOG = Loggers.msgsLogger;
   private static final String EMPTY_STRING = "";
   /**
    * Only the first three ints of the key value are serialized, as a 12-byte prefix. The
    * federation id is also derived from this key.
    */
   private BuiltinTopicKey key;
   private String participant_name = "";
   private String node_name = "";
   private String exec_name = "";
   /**
    * NONE is the default and is never serialized, so a reader that finds no service-type parameter
    * keeps NONE.
    */
   private ServiceComponent serviceType;
   private EntityFactory entity_factory;
   private ThreadPriorityPolicy watchdog_scheduling;
   private ThreadPriorityPolicy listener_scheduling;
   /**
    * Derived state, set only by the key-based constructor and by readPayload.
    */
   private String federationId;
   /**
    * Defaults to the local process id in both constructors. A value read from the payload replaces
    * it.
    */
   private int processId;

   /**
    * Defaults are assigned before parsing so any parameter missing from the buffer leaves a usable
    * value. If the encapsulation is unsupported or the key parameter is missing, key and
    * federationId stay null.
    */
   public BuiltinParticipantData(ChannelBuffer channelBuffer) {
      this.serviceType = ServiceComponent.NONE;
      this.entity_factory = new EntityFactoryPolicy();
      this.watchdog_scheduling = new SchedulingPolicyBase.BasicSchedulingPolicy();
      this.listener_scheduling = new SchedulingPolicyBase.ExtendedSchedulingPolicy();
      this.processId = PlatformSupport.getInstance().getProcessId();
      this.readPayload(channelBuffer);
   }

   public BuiltinParticipantData(BuiltinTopicKey key, final String participantName, final String nodeName, final String execName, final EntityFactory entityFactory, final ThreadPriorityPolicy watchdogScheduling, final ThreadPriorityPolicy listenerScheduling, final ServiceComponent serviceType) {
      this.key = key;
      this.participant_name = participantName;
      this.node_name = nodeName;
      // A null or empty exec name falls back to the local executable name, so the stored exec_name
      // is normally non-empty.
      if(execName != null && !execName.isEmpty()) {
         this.exec_name = execName;
      } else {
         this.exec_name = PlatformSupport.getInstance().getExecName();
      }

      this.serviceType = serviceType;
      this.entity_factory = entityFactory;
      this.watchdog_scheduling = watchdogScheduling;
      this.listener_scheduling = listenerScheduling;
      // Reads the vendorId already held in inherited state. If it is null, federationIdFromBytes
      // returns null.
      byte[] vendorId = this.vendorId;
      int[] value = key.getValue();
      byte[] buffer = vendorId;
      // Packs each int big-endian into four bytes (ByteBuffer's default order). For example, a
      // three-int key becomes 12 bytes.
      ByteBuffer b = ByteBuffer.allocate(value.length << 2);
      b.asIntBuffer().put(value);
      this.federationId = federationIdFromBytes(buffer, b.array());
      this.processId = PlatformSupport.getInstance().getProcessId();
   }

   /**
    * Keeps only the entity key's GUID prefix, wrapped as a TopicKey.
    */
   public BuiltinParticipantData(EntityKey key, String participant_name, String node_name, String exec_name, EntityFactory entity_factory, ThreadPriorityPolicy watchdog_scheduling, ThreadPriorityPolicy listener_scheduling, ServiceComponent serviceType) {
      this(new TopicKey(key.getGuidPrefix()), participant_name, node_name, exec_name, entity_factory, watchdog_scheduling, listener_scheduling, serviceType);
   }

   /**
    * Uses the same int-to-byte packing as the key-based constructor, then formats the bytes the
    * same way.
    */
   private static String federationIdFromKey(byte[] vendor, int[] key) {
      ByteBuffer b = ByteBuffer.allocate(key.length << 2);
      b.asIntBuffer().put(key);
      return federationIdFromBytes(vendor, b.array());
   }

   // Enterprise vendors use the first four key bytes; others use eight, with a ':' after the fourth.
   private static String federationIdFromBytes(byte[] vendor, byte[] key) {
      // Needs at least two vendor bytes, and at least 4 or 8 key bytes depending on the vendor
      // branch.
      if(vendor != null && key != null) {
         int dw = 8;
         if(vendor[0] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[0] && vendor[1] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[1]) {
            dw = 4;
         }

         StringBuilder value = new StringBuilder();

         for(int i = 0; i < dw; ++i) {
            // Byte formatting with %02x prints negative bytes unsigned. For example, key bytes 0a
            // 0b 0c 0d ff 01 02 03 give "0a0b0c0d:ff010203" for a non-enterprise vendor, and
            // "0a0b0c0d" for an enterprise vendor.
            value.append(String.format("%02x" + (dw == 8 && i == 3?":":""), new Object[]{Byte.valueOf(key[i])}));
         }

         return value.toString();
      } else {
         return null;
      }
   }

   @Override
   public final ChannelBuffer getSerializedPayload() {
      // A payload is built only when the inherited statusInfo is -1. Any other value returns null.
      if(this.statusInfo == -1) {
         // The initial capacity of 100 is only a hint; the buffer grows as parameters are
         // appended.
         DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
         // Encapsulation header: byte 0, then 3 for a little-endian buffer or 2 otherwise, then
         // two zero option bytes. readPayload reads the two bytes and skips the two option bytes.
         buffer.writeByte(0);
         buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN?3:2);
         buffer.writeShort(0);
         // Each parameter is a short id followed by its writer's output. readPayload looks values
         // up by the same ids.
         buffer.writeShort(21);
         FixedBytesParameter.getInstance().write(buffer, this.protocolVersion);
         buffer.writeShort(22);
         FixedBytesParameter.getInstance().write(buffer, this.vendorId);
         buffer.writeShort(80);
         EntityKeyWriter keyWriter = EntityKeyWriter.getInstance();
         int[] value = this.key.getValue();
         // Only three ints are copied, so the key must hold at least three.
         ByteBuffer b = ByteBuffer.allocate(12);
         b.putInt(value[0]);
         b.putInt(value[1]);
         b.putInt(value[2]);
         keyWriter.write(buffer, new EntityKey(b.array(), 449));
         // Empty names are omitted; a reader then keeps its "" field default.
         if(!"".equals(this.participant_name)) {
            buffer.writeShort(98);
            StringParameter.getInstance().write(buffer, this.participant_name);
         }

         if(!"".equals(this.node_name)) {
            buffer.writeShort(32776);
            StringParameter.getInstance().write(buffer, this.node_name);
         }

         if(!"".equals(this.exec_name)) {
            buffer.writeShort(32777);
            StringParameter.getInstance().write(buffer, this.exec_name);
         }

         if(this.serviceType != ServiceComponent.NONE) {
            buffer.writeShort(32779);
            IntParameterWriters.getInstance().write(buffer, this.serviceType.value());
         }

         // The process id is always written, unlike the optional fields above.
         buffer.writeShort(32778);
         IntParameterWriters.getInstance().write(buffer, this.processId);
         // Policy parameters go into an id-keyed map and are written as one batch by
         // ParameterList.
         TLongObjectHashMap map = new TLongObjectHashMap();
         // The entity factory is written only when it disables auto-enable. Otherwise the reader
         // keeps its own default EntityFactoryPolicy.
         if(this.entity_factory != null && !this.entity_factory.isAutoEnableCreatedEntities()) {
            map.put(32780L, new Parameter(32780, this.entity_factory));
         }

         // The policy is sent only if it differs from priority 0, PRIORITY_RELATIVE or
         // SCHEDULE_DEFAULT. The listener policy below follows the same rule.
         if(this.watchdog_scheduling != null && (this.watchdog_scheduling.getPriority() != 0 || this.watchdog_scheduling.getPriorityKind().compareTo(ThreadPriorityPolicy.PriorityKind.PRIORITY_RELATIVE) != 0 || this.watchdog_scheduling.getSchedulingClass().compareTo(ThreadPriorityPolicy.SchedulingClass.SCHEDULE_DEFAULT) != 0)) {
            map.put(32781L, new Parameter(32781, this.watchdog_scheduling));
         }

         if(this.listener_scheduling != null && (this.listener_scheduling.getPriority() != 0 || this.listener_scheduling.getPriorityKind().compareTo(ThreadPriorityPolicy.PriorityKind.PRIORITY_RELATIVE) != 0 || this.listener_scheduling.getSchedulingClass().compareTo(ThreadPriorityPolicy.SchedulingClass.SCHEDULE_DEFAULT) != 0)) {
            map.put(32782L, new Parameter(32782, this.listener_scheduling));
         }

         ParameterList.writeParameters(buffer, map.valueCollection());
         return buffer;
      } else {
         return null;
      }
   }

   public final void readPayload(ChannelBuffer messageBuffer) {
      // A null buffer is ignored, leaving every field as already set.
      if(messageBuffer != null) {
         byte encMajor = messageBuffer.readByte();
         byte encMinor = messageBuffer.readByte();
         ChannelBuffer buffer = null;
         // Only major 0 is accepted. Even minors (0, 2) are read big-endian and odd minors (1, 3)
         // little-endian, matching the 2/3 that getSerializedPayload writes.
         if(encMajor == 0) {
            switch(encMinor) {
            case 0:
               // Wraps the backing array from the current reader index plus 2, skipping the two
               // option bytes. The source buffer must be array-backed, and it is not advanced past
               // the two header bytes.
               buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, messageBuffer.array(), messageBuffer.arrayOffset() + messageBuffer.readerIndex() + 2, messageBuffer.readableBytes() - 2);
               break;
            case 1:
               buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, messageBuffer.array(), messageBuffer.arrayOffset() + messageBuffer.readerIndex() + 2, messageBuffer.readableBytes() - 2);
               break;
            case 2:
               buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, messageBuffer.array(), messageBuffer.arrayOffset() + messageBuffer.readerIndex() + 2, messageBuffer.readableBytes() - 2);
               break;
            case 3:
               buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, messageBuffer.array(), messageBuffer.arrayOffset() + messageBuffer.readerIndex() + 2, messageBuffer.readableBytes() - 2);
               break;
            default:
               LOG.warn("Can\'t read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", new Object[]{Byte.valueOf(encMajor), Byte.valueOf(encMinor)}));
               return;
            }
         } else {
            // Unsupported schemes are logged and parsing stops, so the defaults remain.
            LOG.warn("Can\'t read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", new Object[]{Byte.valueOf(encMajor), Byte.valueOf(encMinor)}));
            return;
         }

         // The map is keyed by parameter id. Each recognised id is removed after use, so only
         // unrecognised ids remain, and those are ignored.
         TLongObjectMap parameters = ParameterList.readParameters(buffer);
         Parameter par = (Parameter)parameters.get(21L);
         if(par != null) {
            this.protocolVersion = (byte[])par.getValue();
            parameters.remove(21L);
         }

         par = (Parameter)parameters.get(22L);
         if(par != null) {
            this.vendorId = (byte[])par.getValue();
            parameters.remove(22L);
         }

         par = (Parameter)parameters.get(80L);
         // Without the key, parsing stops here. Names, policies and process id keep their
         // defaults, and federationId is not set.
         if(par == null) {
            LOG.error(new StringBuilder("Mandatory parameter ").append(ParameterIds.getParameterName(80)).append(" is missing from ChannelBuffer.").toString());
         } else {
            EntityKey skey = (EntityKey)par.getValue();
            // Only the GUID prefix is kept, matching the key-based constructor.
            this.key = new TopicKey(skey.getGuidPrefix());
            parameters.remove(80L);
            par = (Parameter)parameters.get(98L);
            if(par != null) {
               this.participant_name = (String)par.getValue();
               parameters.remove(98L);
            }

            par = (Parameter)parameters.get(32776L);
            if(par != null) {
               this.node_name = (String)par.getValue();
               parameters.remove(32776L);
            }

            par = (Parameter)parameters.get(32777L);
            if(par != null) {
               this.exec_name = (String)par.getValue();
               parameters.remove(32777L);
            }

            par = (Parameter)parameters.get(32779L);
            if(par != null) {
               this.serviceType = ServiceComponent.fromInteger(((Integer)par.getValue()).intValue());
               parameters.remove(32779L);
            }

            par = (Parameter)parameters.get(32780L);
            if(par != null) {
               this.entity_factory = (EntityFactory)par.getValue();
               parameters.remove(32780L);
            }

            par = (Parameter)parameters.get(32781L);
            if(par != null) {
               this.watchdog_scheduling = (ThreadPriorityPolicy)par.getValue();
               parameters.remove(32781L);
            }

            par = (Parameter)parameters.get(32782L);
            if(par != null) {
               this.listener_scheduling = (ThreadPriorityPolicy)par.getValue();
               parameters.remove(32782L);
            }

            // Uses the vendorId just parsed. If the payload has no vendor parameter, it uses
            // whatever vendorId was already held.
            this.federationId = federationIdFromBytes(this.vendorId, skey.getGuidPrefix());
            par = (Parameter)parameters.get(32778L);
            if(par != null) {
               this.processId = ((Integer)par.getValue()).intValue();
               parameters.remove(32778L);
            }

         }
      }
   }

   /**
    * Builds the same 12-byte EntityKey that getSerializedPayload builds inline.
    */
   private static EntityKey toSerializedKey(BuiltinTopicKey k) {
      int[] value = k.getValue();
      ByteBuffer b = ByteBuffer.allocate(12);
      b.putInt(value[0]);
      b.putInt(value[1]);
      b.putInt(value[2]);
      return new EntityKey(b.array(), 449);
   }

   @Override
   public final ServiceEnvironment getEnvironment() {
      // The environment comes from the factory's static state, not from this record.
      return DDSIParticipantFactory.getServiceEnvironment();
   }

   @Override
   public final String getNodeName() {
      return this.node_name;
   }

   @Override
   public final String getExecName() {
      return this.exec_name;
   }

   @Override
   public final BuiltinTopicKey getKey() {
      return this.key;
   }

   @Override
   public final String getParticipantName() {
      return this.participant_name;
   }

   @Override
   public final EntityFactory getEntityFactory() {
      return this.entity_factory;
   }

   @Override
   public final ThreadPriorityPolicy getWatchdogScheduling() {
      return this.watchdog_scheduling;
   }

   @Override
   public final ThreadPriorityPolicy getListenerScheduling() {
      return this.listener_scheduling;
   }

   @Override
   public final void copyFrom(CMParticipantData other) {
      this.key = other.getKey();
      this.participant_name = other.getParticipantName();
      this.node_name = other.getNodeName();
      this.exec_name = other.getExecName();
      this.processId = other.getProcessPid();
      this.serviceType = other.getServiceType();
      this.entity_factory = other.getEntityFactory();
      this.watchdog_scheduling = other.getWatchdogScheduling();
      this.listener_scheduling = other.getListenerScheduling();
   }

   @Override
   public final CMParticipantData clone() {
      // Goes through the key-based constructor, which recomputes federationId and replaces an
      // empty exec name with the local one. processId is restored afterwards because that
      // constructor sets the local id.
      BuiltinParticipantData copy = new BuiltinParticipantData(this.key, this.participant_name, this.node_name, this.exec_name, this.entity_factory, this.watchdog_scheduling, this.listener_scheduling, this.serviceType);
      copy.processId = this.processId;
      return copy;
   }

   @Override
   public final ServiceComponent getServiceType() {
      return this.serviceType;
   }

   @Override
   public final String federationId() {
      return this.federationId;
   }

   @Override
   public final int getProcessPid() {
      return this.processId;
   }
}
