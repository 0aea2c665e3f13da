/*
 * Encodes and decodes parameter lists on a Netty ChannelBuffer. Each list is a run of entries made
 * of a 16-bit PID, a 16-bit length and a value, and it ends with the sentinel PID and a zero
 * length. A static table maps each PID to a Serializer that reads or writes that PID's length
 * field and value. Three readers walk a list the same way, skipping pads, vendor-specific PIDs
 * when these are not allowed, and any entry that fails to decode. They differ only in where
 * results go: a map keyed by PID, setter calls on a target object, or an ordered list. The writers
 * emit each entry through its serializer, drop entries that fail, and then append the sentinel.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.policy.DeadlineImpl;
import com.quavivex.cafe.ddsi.policy.DestinationOrderImpl;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.DurabilityServiceImpl;
import com.quavivex.cafe.ddsi.policy.EntityFactoryImpl;
import com.quavivex.cafe.ddsi.policy.GroupDataImpl;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetImpl;
import com.quavivex.cafe.ddsi.policy.LifeSpanImpl;
import com.quavivex.cafe.ddsi.policy.LivelinessImpl;
import com.quavivex.cafe.ddsi.policy.OwnershipImpl;
import com.quavivex.cafe.ddsi.policy.OwnershipStrengthImpl;
import com.quavivex.cafe.ddsi.policy.PartitionImpl;
import com.quavivex.cafe.ddsi.policy.PresentationImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecycleImpl;
import com.quavivex.cafe.ddsi.policy.ReaderLifespanImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.SchedulingImpl;
import com.quavivex.cafe.ddsi.policy.ShareImpl;
import com.quavivex.cafe.ddsi.policy.SubscriptionKeyImpl;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.TopicDataImpl;
import com.quavivex.cafe.ddsi.policy.TransportPriorityImpl;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecycleImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

/**
 * Has only static members, and the private constructor prevents instances.
 */
public class ParameterListSerializer {
    private final static Logger LOG = Loggers.LOGGER_MESSAGES;
    /**
     * Filled once by the static block and only looked up afterwards. A PID that is missing from
     * this table cannot be written, because write throws, and it is never decoded, because the
     * private read throws and callers then skip the entry.
     */
    private static TIntObjectMap<Serializer> serializers;
    
    static {
        // GetInstance serializers are shared, so one object serves several PIDs; for example, all
        // six locator PIDs map to the same LocatorSerializer. Each policy class gets its own
        // SerializableSerializer, built around that class.
        serializers = new TIntObjectHashMap<Serializer>();
        serializers.put(PID.PID_USER_DATA, new SerializableSerializer(UserDataPolicy.class));
        serializers.put(PID.PID_TOPIC_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_TYPE_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_GROUP_DATA, new SerializableSerializer(GroupDataImpl.class));
        serializers.put(PID.PID_TOPIC_DATA, new SerializableSerializer(TopicDataImpl.class));
        serializers.put(PID.PID_DURABILITY, new SerializableSerializer(DurabilityImpl.class));
        serializers.put(PID.PID_DURABILITY_SERVICE, new SerializableSerializer(DurabilityServiceImpl.class));
        serializers.put(PID.PID_ENDPOINT_GUID, ParticipantGuidSerializer.GetInstance());
        serializers.put(PID.PID_DEADLINE, new SerializableSerializer(DeadlineImpl.class));
        serializers.put(PID.PID_LATENCY_BUDGET, new SerializableSerializer(LatencyBudgetImpl.class));
        serializers.put(PID.PID_LIVELINESS, new SerializableSerializer(LivelinessImpl.class));
        serializers.put(PID.PID_RELIABILITY, new SerializableSerializer(ReliabilityImpl.class));
        serializers.put(PID.PID_LIFESPAN, new SerializableSerializer(LifeSpanImpl.class));
        serializers.put(PID.PID_DESTINATION_ORDER, new SerializableSerializer(DestinationOrderImpl.class));
        serializers.put(PID.PID_HISTORY, new SerializableSerializer(HistoryImpl.class));
        serializers.put(PID.PID_RESOURCE_LIMITS, new SerializableSerializer(ResourceLimitsImpl.class));
        serializers.put(PID.PID_OWNERSHIP, new SerializableSerializer(OwnershipImpl.class));
        serializers.put(PID.PID_OWNERSHIP_STRENGTH, new SerializableSerializer(OwnershipStrengthImpl.class));
        serializers.put(PID.PID_PRESENTATION, new SerializableSerializer(PresentationImpl.class));
        serializers.put(PID.PID_PARTITION, new SerializableSerializer(PartitionImpl.class));
        serializers.put(PID.PID_TIME_BASED_FILTER, new SerializableSerializer(TimeBasedFilterPolicy.class));
        serializers.put(PID.PID_TRANSPORT_PRIORITY, new SerializableSerializer(TransportPriorityImpl.class));
        serializers.put(PID.PID_PROTOCOL_VERSION, ProtocolVersionSerializer.GetInstance());
        serializers.put(PID.PID_UNICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_MULTICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_DEFAULT_UNICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_DEFAULT_MULTICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_UNICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_MULTICAST_LOCATOR, LocatorSerializer.GetInstance());
        serializers.put(PID.PID_DEFAULT_UNICAST_PORT, LongSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_UNICAST_PORT, LongSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_MULTICAST_PORT, LongSerializer.GetInstance());
        serializers.put(PID.PID_PARTICIPANT_BUILTIN_ENDPOINTS, LongSerializer.GetInstance());
        serializers.put(PID.PID_PARTICIPANT_LEASE_DURATION, DurationSerializer.GetInstance());
        serializers.put(PID.PID_EXPECTS_INLINE_QOS, BooleanSerializer.GetInstance());
        serializers.put(PID.PID_ENTITY_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_KEY_HASH, KeyHashSerializer.GetInstance());
        serializers.put(PID.PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT, IntSerializer.GetInstance());
        serializers.put(PID.PID_CONTENT_FILTER_PROPERTY, ContentFilterPropertySerializer.GetInstance());
        serializers.put(PID.PID_PARTICIPANT_GUID, ParticipantGuidSerializer.GetInstance());
        serializers.put(PID.PID_GROUP_GUID, ParticipantGuidSerializer.GetInstance());
        serializers.put(PID.PID_PARTICIPANT_ENTITYID, EntityIDSerializer.GetInstance());
        serializers.put(PID.PID_GROUP_ENTITYID, EntityIDSerializer.GetInstance());
        serializers.put(PID.PID_BUILTIN_ENDPOINT_SET, BuiltinEndpointSetSerializer.GetInstance());
        serializers.put(PID.PID_TYPE_MAX_SIZE_SERIALIZED, IntSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_UNICAST_IPADDRESS, IPv4AddressSerializer.GetInstance());
        serializers.put(PID.PID_MULTICAST_IPADDRESS, IPv4AddressSerializer.GetInstance());
        serializers.put(PID.PID_DEFAULT_UNICAST_IPADDRESS, IPv4AddressSerializer.GetInstance());
        serializers.put(PID.PID_METATRAFFIC_MULTICAST_IPADDRESS, IPv4AddressSerializer.GetInstance());
        serializers.put(PID.PID_STATUS_INFO, EntityIDSerializer.GetInstance());
        serializers.put(PID.PID_VENDORID, ProtocolVersionSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE, new SerializableSerializer(WriterDataLifecycleImpl.class));
        serializers.put(PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE, new SerializableSerializer(ReaderDataLifecycleImpl.class));
        serializers.put(PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS, new SerializableSerializer(SubscriptionKeyImpl.class));
        serializers.put(PID.PID_QUAVIVEX_READER_LIFESPAN, new SerializableSerializer(ReaderLifespanImpl.class));
        serializers.put(PID.PID_QUAVIVEX_SHARE, new SerializableSerializer(ShareImpl.class));
        serializers.put(PID.PID_QUAVIVEX_ENTITY_FACTORY, new SerializableSerializer(EntityFactoryImpl.class));
        serializers.put(PID.PID_QUAVIVEX_NODE_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_EXEC_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_PROCESS_ID, IntSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_SERVICE_TYPE, IntSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING, new SerializableSerializer(SchedulingImpl.WatchdogScheduling.class));
        serializers.put(PID.PID_QUAVIVEX_LISTENER_SCHEDULING, new SerializableSerializer(SchedulingImpl.ListenerScheduling.class));
        serializers.put(PID.PID_QUAVIVEX_BUILTIN_ENDPOINTS, BuiltinEndpointSetSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_TYPE_DESCRIPTION, StringSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_LAN_ID, StringSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_PART_CERT_NAME, StringSerializer.GetInstance());
        serializers.put(PID.PID_QUAVIVEX_LAN_CERT_NAME, StringSerializer.GetInstance());
    }
    
    private ParameterListSerializer() {
    }
    
    /**
     * Expects the reader to sit on the length field, just past the PID. Serializer.read consumes
     * the length, the value and any bytes left over from the declared length, so the reader ends
     * at the next PID.
     */
    private static Parameter read(ChannelBuffer buf, int pid) throws Exception {
        Serializer s = serializers.get(pid);
        if (s == null) {
            // For an unknown PID, two independent checks each log once, so one PID produces two
            // log lines. The vendor flag picks between a warning and a trace, and bit 0x4000 picks
            // between a trace and a warning.
            if ((pid & PID.PID_VENDORSPECIFIC_FLAG) == 0) {
                LOG.warn("Received a message with an unrecognized reserved PID {} ignore it", String.format("0x%04x", pid));
            } else if ((pid & PID.PID_VENDORSPECIFIC_FLAG) != 0) {
                LOG.trace("Received a message with a vendor specific PID {} ignore it", String.format("0x%04x", pid));
            }
            if ((pid & 0x4000) == 0) {
                LOG.trace("Received a message with an unrecognized PID {} ignore it", String.format("0x%04x", pid));
            } else if ((pid & 0x4000) != 0) {
                LOG.warn("Received a message with an unrecognized PID {}. This should lead to incompatible QoS, but it's not yet supported", String.format("0x%04x", pid));
            }
            // The plain Exception has no message. Every public reader catches it, rewinds and
            // skips the entry, so an unknown PID never stops parsing.
            throw new Exception();
        }
        
        if (LOG.isTraceEnabled()) {
            LOG.trace("   read Parameter: {}", PID.getParameterIdToString(pid));
        }
        
        // The Parameter is created as a raw type, so the decoded value's type follows whatever the
        // mapped serializer returns.
        return new Parameter(pid, s.read(buf));
    }
    
    /**
     * Fails before touching the buffer when the PID has no serializer, so the caller can just log
     * and continue.
     */
    private static void write(ChannelBuffer buf, Parameter<?> param) throws Exception {
        Serializer s = serializers.get(param.getPID());
        if (s == null) {
            throw new Exception(String.format("Unkown PID: 0x%04x", param.getPID()));
        } else {
            // The mark is taken before the PID is written, so a failed value write rolls back the
            // PID too. It replaces any writer mark the caller had set on this buffer.
            buf.markWriterIndex();
            buf.writeShort(param.getPID());
            try {
                s.write(buf, param.getValue());
            } catch(Throwable e) {
                // Rewinds past the PID, the length placeholder and any partial value. Without
                // this, the output would hold a half-written entry with a wrong length, and later
                // entries could not be parsed.
                buf.resetWriterIndex();
                throw new Exception("Internal error: " + e.getMessage());
            }
        }
    }
    
    /**
     * Expects the reader at the length field. For example, a length of 8 skips the next 8 bytes
     * and lands on the following PID.
     */
    private static void skipParam(ChannelBuffer buf) {
        int length = buf.readUnsignedShort(); // read length of the value
        buf.skipBytes(length);
    }
    
    /**
     * Returns the decoded entries keyed by PID. If a PID occurs twice, the later entry replaces
     * the earlier one.
     */
    public static TLongObjectMap<Parameter<?>> read(ChannelBuffer buf, boolean treatVendorSpecific) {
        TLongObjectMap<Parameter<?>> paramList = new TLongObjectHashMap<Parameter<?>>();
        int pid = 0;
        // PID 1 is the sentinel that ends the parameter list
        do {
            // This read is outside any try block, so a list that runs out of bytes before the
            // sentinel throws to the caller.
            pid = buf.readUnsignedShort();
            if (pid == PID.PID_PAD) {
                // Pad entries carry a length like any other entry, so they are skipped by that
                // length.
                skipParam(buf);
            } else if (((pid & PID.PID_VENDORSPECIFIC_FLAG) != 0) && !treatVendorSpecific) {
                // When treatVendorSpecific is false, every PID with the vendor flag set is
                // skipped, even one that has a serializer.
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);    
            } else if (pid != PID.PID_SENTINEL) {
                // Remembers the position of the length field. A decoder may fail partway through a
                // value, and rewinding here lets skipParam step over the whole entry using its
                // declared length.
                int readPos = buf.readerIndex();
                try {
                    paramList.put(pid, read(buf, pid));
                } catch(Throwable t) {
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                    buf.readerIndex(readPos);
                    skipParam(buf);
                }
            }
        } while (pid != PID.PID_SENTINEL);
        // The sentinel's PID was consumed inside the loop, and this consumes its length field, so
        // the reader ends just after the list.
        buf.readUnsignedShort(); // read the (zero) length of the sentinel parameter
        return paramList;
    }
    
    /**
     * Sends each decoded value to the setter registered for its PID, calling it on dest through
     * reflection. Each setter is called with one argument, so its first parameter type decides
     * what it receives.
     */
    public static void read(ChannelBuffer buf, Object dest, TIntObjectMap<Method> setters, boolean treatVendorSpecific) {
        int pid = 0;
        do {
            pid = buf.readUnsignedShort();
            if (pid == PID.PID_PAD) {
                skipParam(buf);
            } else if (((pid & PID.PID_VENDORSPECIFIC_FLAG) != 0) && !treatVendorSpecific) {
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);    
            } else if (pid != PID.PID_SENTINEL) {
                int readPos = buf.readerIndex();
                // A PID with no setter is skipped without being decoded, so a PID the table does
                // not know raises no error on this path.
                Method setter = setters.get(pid);
                if (setter != null) {
                    try {
                        // A setter whose first parameter is Parameter receives the wrapper, PID
                        // included. Any other setter receives only the decoded value.
                        if (setter.getParameterTypes()[0].equals(Parameter.class)) {
                            setter.invoke(dest, read(buf, pid));
                        } else {
                            setter.invoke(dest, read(buf, pid).getValue());
                        }
                    } catch (Throwable t) {
                        LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                        buf.readerIndex(readPos);
                        skipParam(buf);
                    }
                } else {
                    LOG.trace("Parameter {} has a deserializer but no destination setter.", PID.getParameterIdToString(pid));
                    skipParam(buf);
                }
            }
        } while (pid != PID.PID_SENTINEL);
        // The length of the sentinel parameter is present (length zero), so we read it. 
        buf.readUnsignedShort();
    }
    
    /**
     * Keeps entries in wire order and keeps duplicate PIDs, unlike the map-based reader.
     */
    public static Collection<Parameter<?>> readCollection(ChannelBuffer buf, boolean treatVendorSpecific) {
        ArrayList<Parameter<?>> result = new ArrayList<Parameter<?>>();
        
        int pid = 0;
        do {
            pid = buf.readUnsignedShort();
            if (pid == PID.PID_PAD) {
                skipParam(buf);
            } else if (((pid & PID.PID_VENDORSPECIFIC_FLAG) != 0) && !treatVendorSpecific) {
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);    
            } else if (pid != PID.PID_SENTINEL) {
                int readPos = buf.readerIndex();
                try {
                    Parameter<?> param = read(buf, pid);
                    // Null entries are left out of the result. The private read builds a new
                    // Parameter whenever it returns.
                    if (param != null) {
                        result.add(param);
                    }
                } catch (Throwable t) {
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                    buf.readerIndex(readPos);
                    skipParam(buf);
                }
            }
        } while (pid != PID.PID_SENTINEL);
        // The length of the sentinel parameter is present (length zero), so we read it. 
        buf.readUnsignedShort();
        return result;
    }
    
    /**
     * An entry that fails is logged and left out, and the remaining entries are still written.
     */
    public static void write(ChannelBuffer buf, Collection<Parameter<?>> list) {
        for (Parameter<?> param : list) {
            try {
                write(buf, param);
            } catch (Exception e) {
                LOG.warn("Error writing Parameter {} (Parameter ignored): {}", PID.getParameterIdToString(param.getPID()), e.getMessage());
            }
        }
        
        // The sentinel and its zero length are always appended, so an empty collection produces
        // just these four bytes.
        buf.writeShort(PID.PID_SENTINEL);
        buf.writeShort(0);        
    }
    
    /**
     * Each policy is written as its own value under the PID it reports, using the serializer
     * mapped to that PID.
     */
    public static void writePolicies(ChannelBuffer buf, Collection<QoSPolicyImpl> list) {
        for (QoSPolicyImpl policy : list) {
            try {
                // A raw Parameter is used because the policy's PID and value type are only known
                // at run time.
                Parameter param = new Parameter(policy.PID(), policy);
                write(buf, param);
            } catch (Exception e) {
                LOG.warn("Error writing policy {} (policy ignored): {}", PID.getParameterIdToString(policy.PID()), e.getMessage());
            }
        }
        
        // The sentinel is written even when every policy failed, so the output always ends as a
        // complete list.
        buf.writeShort(PID.PID_SENTINEL);
        buf.writeShort(0);        
    }
}
