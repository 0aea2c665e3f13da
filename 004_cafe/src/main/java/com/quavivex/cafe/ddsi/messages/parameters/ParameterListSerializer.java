/*
 * Converts between byte buffers and lists of parameters, each encoded as a 16-bit parameter id, a
 * 16-bit length and a padded value. A static table maps each id to a Serializer, which handles the
 * length field and padding, while this class writes or reads the id itself and picks the
 * serializer. The three readers walk ids until they meet the value 1 and differ only in where
 * results go: a map keyed by id, setters invoked on a target object, or an ordered list. The
 * writers emit each parameter, drop any that fail, and finish with id 1 and length 0.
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
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterImpl;
import com.quavivex.cafe.ddsi.policy.TopicDataImpl;
import com.quavivex.cafe.ddsi.policy.TransportPriorityImpl;
import com.quavivex.cafe.ddsi.policy.UserDataImpl;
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

public class ParameterListSerializer {
    private static final Logger LOG=Loggers.LOGGER_MESSAGES;
    
    /**
     * Filled once by the static block below and only looked up afterwards, since the field is
     * private. Several ids share one singleton serializer, while each SerializableSerializer entry
     * builds a fresh object of its class on every read.
     */
    private static TIntObjectMap<Serializer> serializers = new TIntObjectHashMap<Serializer>();
    
    // serializers keyed by parameter id
    static {
        serializers.put(0x2c, new SerializableSerializer(UserDataImpl.class));
        serializers.put(0x05, StringSerializer.GetInstance());
        serializers.put(0x07, StringSerializer.GetInstance());
        serializers.put(0x2d, new SerializableSerializer(GroupDataImpl.class));
        serializers.put(0x2e, new SerializableSerializer(TopicDataImpl.class));
        serializers.put(0x1d, new SerializableSerializer(DurabilityImpl.class));
        serializers.put(0x1e, new SerializableSerializer(DurabilityServiceImpl.class));
        serializers.put(0x5a, ParticipantGuidSerializer.GetInstance());
        serializers.put(0x23, new SerializableSerializer(DeadlineImpl.class));
        serializers.put(0x27, new SerializableSerializer(LatencyBudgetImpl.class));
        serializers.put(0x1b, new SerializableSerializer(LivelinessImpl.class));
        serializers.put(0x1a, new SerializableSerializer(ReliabilityImpl.class));
        serializers.put(0x2b, new SerializableSerializer(LifeSpanImpl.class));
        serializers.put(0x25, new SerializableSerializer(DestinationOrderImpl.class));
        serializers.put(0x40, new SerializableSerializer(HistoryImpl.class));
        serializers.put(0x41, new SerializableSerializer(ResourceLimitsImpl.class));
        serializers.put(0x1f, new SerializableSerializer(OwnershipImpl.class));
        serializers.put(0x06, new SerializableSerializer(OwnershipStrengthImpl.class));
        serializers.put(0x21, new SerializableSerializer(PresentationImpl.class));
        serializers.put(0x29, new SerializableSerializer(PartitionImpl.class));
        serializers.put(0x04, new SerializableSerializer(TimeBasedFilterImpl.class));
        serializers.put(0x49, new SerializableSerializer(TransportPriorityImpl.class));
        serializers.put(0x15, ByteDataSerializer.GetInstance());
        serializers.put(0x2f, LocatorSerializer.GetInstance());
        serializers.put(0x30, LocatorSerializer.GetInstance());
        serializers.put(0x31, LocatorSerializer.GetInstance());
        serializers.put(0x48, LocatorSerializer.GetInstance());
        serializers.put(0x32, LocatorSerializer.GetInstance());
        serializers.put(0x33, LocatorSerializer.GetInstance());
        serializers.put(0x0e, LongSerializer.GetInstance());
        serializers.put(0x0d, LongSerializer.GetInstance());
        serializers.put(0x46, LongSerializer.GetInstance());
        serializers.put(0x44, LongSerializer.GetInstance());
        serializers.put(0x02, DurationSerializer.GetInstance());
        serializers.put(0x43, BooleanSerializer.GetInstance());
        serializers.put(0x62, StringSerializer.GetInstance());
        serializers.put(0x70, KeyHashSerializer.GetInstance());
        serializers.put(0x34, IntSerializer.GetInstance());
        serializers.put(0x35, ContentFilterPropertySerializer.GetInstance());
        serializers.put(0x50, ParticipantGuidSerializer.GetInstance());
        serializers.put(0x52, ParticipantGuidSerializer.GetInstance());
        serializers.put(0x51, EntityIDSerializer.GetInstance());
        serializers.put(0x53, EntityIDSerializer.GetInstance());
        serializers.put(0x58, BuiltinEndpointSetSerializer.GetInstance());
        serializers.put(0x60, IntSerializer.GetInstance());
        serializers.put(0x45, IPv4AddressSerializer.GetInstance());
        serializers.put(0x11, IPv4AddressSerializer.GetInstance());
        serializers.put(0x0c, IPv4AddressSerializer.GetInstance()); 
        serializers.put(0x0b, IPv4AddressSerializer.GetInstance());
        serializers.put(0x71, EntityIDSerializer.GetInstance());
        serializers.put(0x16, ByteDataSerializer.GetInstance());
        // Ids with the 0x8000 bit set are registered like any other, but the public readers decode
        // them only when treatVendorSpecific is true; otherwise they skip them before this table
        // is consulted.
        serializers.put(0x8003, new SerializableSerializer(WriterDataLifecycleImpl.class));
        serializers.put(0x8002, new SerializableSerializer(ReaderDataLifecycleImpl.class));
        serializers.put(0x800f, new SerializableSerializer(SubscriptionKeyImpl.class));
        serializers.put(0x8010, new SerializableSerializer(ReaderLifespanImpl.class));
        serializers.put(0x8011, new SerializableSerializer(ShareImpl.class));
        serializers.put(0x800c, new SerializableSerializer(EntityFactoryImpl.class));
        serializers.put(0x8008, StringSerializer.GetInstance());
        serializers.put(0x8009, StringSerializer.GetInstance());   
        serializers.put(0x800b, IntSerializer.GetInstance()); 
        serializers.put(0x800d, new SerializableSerializer(SchedulingImpl.WatchdogScheduling.class));
        serializers.put(0x800e, new SerializableSerializer(SchedulingImpl.ListenerScheduling.class));
        serializers.put(0x8000, BuiltinEndpointSetSerializer.GetInstance());
        serializers.put(0x8012, StringSerializer.GetInstance());
        serializers.put(0x8013, StringSerializer.GetInstance());
    }
 
    private ParameterListSerializer(){;}
    
    /**
     * Looks up the serializer for pid and decodes one value. On entry the reader index is just
     * past the id, so serializer.read consumes the length field, the value and any padding. An id
     * with no serializer is logged and signalled by an exception, which every public reader
     * catches so it can rewind and skip the parameter.
     */
    private static Parameter read(ChannelBuffer buf, int pid) throws Exception{
   
        Serializer serializer = serializers.get(pid);
        if (serializer == null) {
            // The two checks log independently, so one unknown id can produce two log lines: one
            // chosen by the 0x8000 bit and one by the 0x4000 bit.
            if ((pid & 0x8000) == 0) {
                LOG.warn("Received a message with an unrecognized reserved PID {} ignore it",String.format("0x%04x", pid));
            } else if ((pid & 0x8000) != 0) {
                LOG.trace("Received a message with a vendor specific PID {} ignore it",String.format("0x%04x", pid));
            }
            if ((pid & 0x4000) == 0) {
                LOG.trace("Received a message with an unrecognized PID {} ignore it",String.format("0x%04x", pid));
            } else if ((pid & 0x4000) != 0) {
                LOG.warn("Received a message with an unrecognized PID {}. This should lead to incompatible QoS, but it's not yet supported",
                              String.format("0x%04x", pid));
            }
            throw new Exception();
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("   read Parameter: {}", PID.getParameterIdToString(pid));
        }
        // The value can be null, for example when a SerializableSerializer cannot build its
        // object; the Parameter is still returned with that null value.
        Parameter param = new Parameter(pid, serializer.read(buf));
        return param;
    }
    
    
    /**
     * Writes the id, then lets the serializer write the length, value and padding. An unknown id
     * throws before anything is written.
     */
    private static void write(ChannelBuffer buf, Parameter<?> param) throws Exception{
        Serializer serializer =  serializers.get(param.getPID());
        if (serializer == null) {
            throw new Exception(String.format("Unkown PID: 0x%04x", param.getPID()));
        }
        // The mark sits before the id, so a failing serializer leaves no stray id or partial value
        // in the buffer. The public writers rely on this to drop one parameter and keep the rest
        // of the list well formed.
        buf.markWriterIndex();
        buf.writeShort(param.getPID());
        try {
            serializer.write(buf, param.getValue());            
        } catch ( Throwable e){
            // Throwable is caught so that runtime errors, such as a null value or a short array,
            // also roll back. Only the message of the original error is carried into the new
            // exception.
            buf.resetWriterIndex();
            throw new Exception("Internal error: "+e.getMessage());
        }
        
    }
    
    /**
     * Reads the 16-bit length and skips that many bytes. It must be called with the reader index
     * just past the id, which is why the readers rewind to readPos before calling it after a
     * failed decode.
     */
    private static void skipParam(ChannelBuffer buf) {
        int length = buf.readUnsignedShort();
        buf.skipBytes(length);
    }
    
    /**
     * Returns the decoded parameters keyed by id. When treatVendorSpecific is false, ids with the
     * 0x8000 bit set are skipped unread. Example: for ids 0x05, 0x8003 and then 1, with the flag
     * false, the map holds only 0x05.
     */
    public static TLongObjectMap<Parameter<?>> read(ChannelBuffer buf, boolean treatVendorSpecific) {
        TLongObjectMap<Parameter<?>> paramList = new TLongObjectHashMap<Parameter<?>>();
        int pid=0;
        do {
            // This read and the final length read sit outside any try. A buffer that ends before
            // an id of 1 therefore makes the method throw to its caller instead of returning a
            // partial map.
            pid = buf.readUnsignedShort();
            // Id 0 is always skipped by its length and never looked up.
            if (pid == 0) {
                skipParam(buf);                
            } else if ((pid & 0x8000)!=0 && (!treatVendorSpecific)){
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);
            } else  if (pid != 1) {
                // readPos points at the length field. A failed decode can rewind here and skip
                // exactly this parameter, however much the serializer had consumed.
                int readPos = buf.readerIndex();
                try {
                    // A repeated id replaces the earlier entry, so only its last occurrence
                    // survives.
                    paramList.put(pid, read(buf, pid));
                } catch (Throwable t){
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                    buf.readerIndex(readPos);
                    skipParam(buf);
                }
            }
        } while (pid != 1);
        buf.readUnsignedShort(); // read length, should be 0
        return paramList;
    }   
    
    /**
     * Same walk as the map reader, but each decoded value goes to the setter registered for its
     * id, invoked on dest through reflection in the order the ids appear. An id without a setter
     * is skipped undecoded, even when the table has a serializer for it.
     */
    public static void read(ChannelBuffer buf, Object dest, TIntObjectMap<Method> setters, boolean treatVendorSpecific) {
        int pid=0;
        do {
            pid = buf.readUnsignedShort();
            if (pid == 0) {
                skipParam(buf);                
            } else if ((pid & 0x8000)!=0 && (!treatVendorSpecific)){
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);
            } else  if (pid != 1) {
                int readPos = buf.readerIndex();
                Method setter = setters.get(pid);
                if (setter != null) {
                    try {
                        // A setter whose first parameter type is Parameter receives the whole
                        // Parameter, id included; any other setter receives only the unwrapped
                        // value. An exception from decoding or from the invoke itself, such as a
                        // type mismatch, is caught below and the parameter is skipped.
                        if (setter.getParameterTypes()[0].equals(Parameter.class))
                            setter.invoke(dest, read(buf, pid));                            
                        else
                            setter.invoke(dest, read(buf, pid).getValue());

                    } catch (Throwable t){
                        LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                        buf.readerIndex(readPos);
                        skipParam(buf);
                    }
                } else {
                    LOG.debug("Parameter {} has a deserializer but no destination setter.", PID.getParameterIdToString(pid));
                    skipParam(buf);
                }
            }
        } while (pid != 1);
        buf.readUnsignedShort(); // read length, should be 0
    }    

    /**
     * Like the map reader, but returns parameters in wire order and keeps every occurrence of a
     * repeated id.
     */
    public static Collection<Parameter<?>> readCollection(ChannelBuffer buf, boolean treatVendorSpecific) {
        ArrayList<Parameter<?>> result = new ArrayList<Parameter<?>>();
        int pid=0;
        do {
            pid = buf.readUnsignedShort();
            if (pid == 0) {
                skipParam(buf);                
            } else if ((pid & 0x8000)!=0 && (!treatVendorSpecific)){
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParam(buf);
            } else  if (pid != 1) {
                int readPos = buf.readerIndex();
                try {
                    Parameter<?> param=read(buf, pid);
                    if (param!=null)
                        result.add(param);
                } catch (Throwable t){
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                    buf.readerIndex(readPos);
                    skipParam(buf);
                }
            }
        } while (pid != 1);            
        buf.readUnsignedShort(); // read length, should be 0
        return result;
    }
    
    /**
     * Writes each parameter in list order and logs and omits any that fail. It then closes with id
     * 1 and length 0, so a failed parameter leaves the list intact.
     */
    public static void write(ChannelBuffer buf, Collection<Parameter<?>> list) {
        for (Parameter<?> param : list) {
            try {
                write(buf, param);
            } catch (Exception e) {
                LOG.warn("Error writing Parameter {} (Parameter ignored): {}",
                              PID.getParameterIdToString(param.getPID()),
                              e.getMessage());
            }
        }
        // Id 1 followed by length 0 is the pair the readers stop on.
        buf.writeShort(1);
        buf.writeShort(0);
    }
    
    /**
     * Same as write, but each policy becomes a Parameter whose id is policy.PID() and whose value
     * is the policy itself. The table entry for that id must therefore accept the policy object; a
     * mismatch fails inside the private write and is rolled back and logged.
     */
    public static void writePolicies(ChannelBuffer buf, Collection<QoSPolicyImpl> list) {
        for (QoSPolicyImpl policy : list) {
            try {
                Parameter<?> param = new Parameter(policy.PID(), policy);
                write(buf, param);
            } catch (Exception e) {
                LOG.warn("Error writing policy {} (policy ignored): {}",
                              PID.getParameterIdToString(policy.PID()),
                              e.getMessage());
            }
        }
        buf.writeShort(1);
        buf.writeShort(0);
    }     
}
