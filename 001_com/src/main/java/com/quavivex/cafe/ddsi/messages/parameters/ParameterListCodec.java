/*
 * Reads and writes parameter lists. Each entry starts with a 16-bit parameter id and a 16-bit
 * length, and the list ends with id 1 and a zero length. A static table maps each id to the
 * ParameterCodec that decodes or encodes its value, and readParameter and writeParameter look
 * codecs up there. The public readers loop over ids and skip padding (id 0), entries that fail to
 * decode and, where asked, vendor-specific entries. They return a map keyed by id, return a
 * collection in wire order, or feed setters on a target object. The writers emit each parameter
 * they can encode, log the rest, and always close with the sentinel.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.policy.AbstractSchedulingPolicy;
import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.ddsi.policy.DeadlinePolicy;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityServiceImpl;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.FlaggedDurationPolicyImpl;
import com.quavivex.cafe.ddsi.policy.GroupDataPolicy;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicy;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetPolicy;
import com.quavivex.cafe.ddsi.policy.LifespanPolicy;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipImpl;
import com.quavivex.cafe.ddsi.policy.OwnershipStrengthImpl;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.PresentationPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.ddsi.policy.TransportPriorityPolicy;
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

public final class ParameterListCodec {

    private static final Logger LOG = Loggers.msgsLogger;

    //FIXME handle custom parameters
    private static TIntObjectMap<ParameterCodec> codecsByPid = new TIntObjectHashMap<ParameterCodec>();
    static {
        // Every read and write consults this table; an id missing here makes readParameter throw
        // and writeParameter reject the value. Ids that share a wire format share one singleton
        // codec, while each policy class gets its own MessageSerializer. The table is filled only
        // in this static initializer.
        codecsByPid.put(44, new MessageSerializer(UserDataPolicy.class));
        
        codecsByPid.put(5, StringCodec.getInstance());
        codecsByPid.put(7, StringCodec.getInstance());
        
        codecsByPid.put(45, new MessageSerializer(GroupDataPolicy.class));
        codecsByPid.put(46, new MessageSerializer(TopicDataPolicy.class));
        codecsByPid.put(29, new MessageSerializer(DurabilityPolicy.class));
        codecsByPid.put(30, new MessageSerializer(DurabilityServiceImpl.class));
        codecsByPid.put(90, GuidCodec.getInstance());
        codecsByPid.put(35, new MessageSerializer(DeadlinePolicy.class));
        codecsByPid.put(39, new MessageSerializer(LatencyBudgetPolicy.class));
        codecsByPid.put(27, new MessageSerializer(LivelinessPolicy.class));
        codecsByPid.put(26, new MessageSerializer(ReliabilityPolicy.class));
        codecsByPid.put(43, new MessageSerializer(LifespanPolicy.class));
        codecsByPid.put(37, new MessageSerializer(DestinationOrderPolicy.class));
        codecsByPid.put(64, new MessageSerializer(HistoryPolicy.class));
        codecsByPid.put(65, new MessageSerializer(ResourceLimitsImpl.class));
        codecsByPid.put(31, new MessageSerializer(OwnershipImpl.class));
        codecsByPid.put(6, new MessageSerializer(OwnershipStrengthImpl.class));
        codecsByPid.put(33, new MessageSerializer(PresentationPolicy.class));
        codecsByPid.put(41, new MessageSerializer(PartitionPolicy.class));
        codecsByPid.put(4, new MessageSerializer(TimeBasedFilterPolicy.class));
        codecsByPid.put(73, new MessageSerializer(TransportPriorityPolicy.class));

        codecsByPid.put(21, ShortBytesSerializer.getInstance());

        codecsByPid.put(47, LocatorSerializer.getInstance());
        codecsByPid.put(48, LocatorSerializer.getInstance());
        codecsByPid.put(49, LocatorSerializer.getInstance());
        codecsByPid.put(72, LocatorSerializer.getInstance());
        codecsByPid.put(50, LocatorSerializer.getInstance());
        codecsByPid.put(51, LocatorSerializer.getInstance());

        codecsByPid.put(14, UnsignedIntSerializer.getInstance());
        codecsByPid.put(13, UnsignedIntSerializer.getInstance());
        codecsByPid.put(70, UnsignedIntSerializer.getInstance());

        codecsByPid.put(68, UnsignedIntSerializer.getInstance());
        codecsByPid.put(2, DurationSerializer.getInstance());
        codecsByPid.put(67, BooleanCodec.getInstance());
        codecsByPid.put(98, StringCodec.getInstance());
        codecsByPid.put(112, KeyHashSerializer.getInstance());
        codecsByPid.put(52, IntegerCodec.getInstance());
        codecsByPid.put(53, ExpressionSerializer.getInstance());
        codecsByPid.put(80, GuidCodec.getInstance());
        codecsByPid.put(82, GuidCodec.getInstance());
        codecsByPid.put(81, BigEndianIntCodec.getInstance());
        codecsByPid.put(83, BigEndianIntCodec.getInstance());
        codecsByPid.put(88, IntSerializer.getInstance());
        codecsByPid.put(96, IntegerCodec.getInstance());
        codecsByPid.put(69, AddressCodec.getInstance());
        codecsByPid.put(17, AddressCodec.getInstance());
        codecsByPid.put(12, AddressCodec.getInstance());
        codecsByPid.put(11, AddressCodec.getInstance());
        codecsByPid.put(113, BigEndianIntCodec.getInstance());
        codecsByPid.put(22, ShortBytesSerializer.getInstance());

        //Vendor Specific PIDS
        codecsByPid.put(0x8003, new MessageSerializer(WriterDataLifecycleImpl.class));
        // readParametersInto and readParameterCollection drop ids with bit 0x8000 set when the
        // sender is not a friendly vendor. This happens before the table is consulted.
        codecsByPid.put(0x8002, new MessageSerializer(ReaderDataLifecyclePolicy.class));
        codecsByPid.put(0x800F, new MessageSerializer(KeyListPolicy.class));
        codecsByPid.put(0x8010, new MessageSerializer(FlaggedDurationPolicyImpl.class));
        codecsByPid.put(0x8011, new MessageSerializer(NamedEnabledPolicy.class));
        codecsByPid.put(0x800C, new MessageSerializer(EntityFactoryPolicy.class));
        codecsByPid.put(0x8008, StringCodec.getInstance());
        codecsByPid.put(0x8009, StringCodec.getInstance());
        codecsByPid.put(0x800B, IntegerCodec.getInstance());
        codecsByPid.put(0x8019, IntegerCodec.getInstance());
        codecsByPid.put(0x800D, new MessageSerializer(AbstractSchedulingPolicy.SchedulingPriorityPolicy.class));
        codecsByPid.put(0x800E, new MessageSerializer(AbstractSchedulingPolicy.SchedulingClassPolicy.class));
        codecsByPid.put(0x8000, IntSerializer.getInstance());
        codecsByPid.put(0x8012, StringCodec.getInstance());
        codecsByPid.put(0x8013, StringCodec.getInstance());
        codecsByPid.put(0x8017, StringCodec.getInstance());
        codecsByPid.put(0x8018, StringCodec.getInstance());
        codecsByPid.put(0x8024, StructEntrySerializer.getInstance());


    }

    private ParameterListCodec() {
        // non-instantiable
    }

    /**
     * Decodes one value once its id has been read, with the reader left at the entry's length
     * field. An unknown id is logged twice, once by bit 0x8000 and once by bit 0x4000, and then
     * thrown as an Exception. For example, 0x4005 logs two warnings and 0x8005 logs two trace
     * lines. Callers catch the exception and skip the entry.
     */
    private static TypedParameter readParameter(ChannelBuffer buffer, int pid) throws Exception {
        ParameterCodec codec = codecsByPid.get(pid);
        if (codec == null) {
            if ((pid & 0x8000) == 0) {
                LOG.warn("Received a message with an unrecognized reserved PID {} ignore it", String.format("0x%04x", pid));
            } else if ((pid & 0x8000) != 0) {
                LOG.trace("Received a message with a vendor specific PID {} ignore it", String.format("0x%04x", pid));
            }
            if ((pid & 0x4000) == 0) {
                LOG.trace("Received a message with an unrecognized PID {} ignore it", String.format("0x%04x", pid));
            } else if ((pid & 0x4000) != 0) {
                LOG.warn("Received a message with an unrecognized PID {}. This should lead to incompatible QoS, but it's not yet supported", String.format("0x%04x", pid));
            }
            throw new Exception();
        }
        // The guard avoids building the id description when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("   read Parameter: {}", ParameterIds.describeId(pid));
        }
        // The codec receives the buffer at the length field, and the caller's next loop reads the
        // following id from wherever the codec stops.
        return new TypedParameter(pid, codec.read(buffer));
    }

    /**
     * Writes one entry as the 16-bit id followed by whatever the registered codec emits for the
     * value. An unregistered id throws before any byte is written.
     */
    private static void writeParameter(ChannelBuffer buffer, TypedParameter<?> par) throws Exception {
        ParameterCodec codec = codecsByPid.get(par.getPid());
        if (codec == null) {
            throw new Exception(String.format("Unkown PID: 0x%04x", par.getPid()));
        } else {
            // mark the writer index so that a failed write can be rolled back
            buffer.markWriterIndex();
            buffer.writeShort(par.getPid());
            try {
                codec.write(buffer, par.getValue());
            } catch (Throwable t) {
                // Rewinding to the mark removes both the id just written and any partial codec
                // output, which keeps the list parseable for the entries that follow.
                buffer.resetWriterIndex();
                throw new Exception("Internal error: " + t.getMessage());
            }
        }
    }

    /**
     * Reads the 16-bit length that follows an id and jumps over that many value bytes, so it must
     * be called with the reader just past the id. For example, a length of 4 moves the reader six
     * bytes: two for the length and four for the value.
     */
    private static void skipParameter(ChannelBuffer buffer) {
        int length = buffer.readUnsignedShort();
        buffer.skipBytes(length);
    }

    /**
     * Returns the decoded entries keyed by id; when an id repeats, only the last value read is
     * kept. Unlike the other two readers, this one decodes vendor-specific ids from any sender. If
     * the bytes run out before the sentinel, Netty's IndexOutOfBoundsException propagates, because
     * the id read sits outside the try.
     */
    public static TLongObjectMap<TypedParameter<?>> readParameterList(ChannelBuffer buffer) {
        TLongObjectMap<TypedParameter<?>> params = new TLongObjectHashMap<TypedParameter<?>>();
        int pid;

        while ((pid = buffer.readUnsignedShort()) != 1) {
            if (pid == 0) {
                // padding parameter, skip it
                skipParameter(buffer);
                continue;
            }
            // Saving the position at the length field lets any failure, including an unknown id,
            // rewind and skip exactly this entry's declared length.
            int idx = buffer.readerIndex();
            try {

                TypedParameter<?> p = readParameter(buffer, pid);
                params.put(pid, p);
            } catch (Throwable t) {
                LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                buffer.readerIndex(idx);
                skipParameter(buffer);
            }
        }
        // The sentinel id ends the loop, but its length word must still be consumed to leave the
        // reader just after the list.
        buffer.readUnsignedShort();//discard the Parameter list terminator's length
        return params;
    }

    /**
     * Passes each decoded entry to the setter registered for its id on target, instead of
     * collecting the results. Entries with no setter are skipped without decoding, so a codec runs
     * only for ids the caller wants. Vendor-specific ids are dropped unless friendlyVendor is
     * true.
     */
    public static void readParametersInto(ChannelBuffer buffer, Object target, TIntObjectMap<Method> setters, boolean friendlyVendor) {
        int pid;

        while ((pid = buffer.readUnsignedShort()) != 1) {
            if (pid == 0) {
                // padding parameter, skip it
                skipParameter(buffer);
                continue;
            }
            if ((pid & 0x8000) != 0 && !friendlyVendor) {
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParameter(buffer);//skips parameter
                continue;
            }
            int idx = buffer.readerIndex();
            Method target_method = setters.get(pid);

            if (target_method != null) {
                try {
                    // A setter declared to take TypedParameter receives the wrapper along with its
                    // id; any other setter gets the bare value. Its parameter type must therefore
                    // accept what the codec returns, or invoke throws and the entry is skipped.
                    if (target_method.getParameterTypes()[0].equals(TypedParameter.class)) {
                        target_method.invoke(target, readParameter(buffer, pid));
                    } else {
                        target_method.invoke(target, readParameter(buffer, pid).getValue());
                    }
                } catch (Throwable t) {
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                    // This catch also covers failures thrown by the setter itself. Rewinding to
                    // idx makes the skip land on the next id even when the codec has already
                    // consumed part of the entry.
                    buffer.readerIndex(idx);
                    skipParameter(buffer);
                }
            } else {
                LOG.trace("Parameter {} has a deserializer but no destination setter.", ParameterIds.describeId(pid));
                skipParameter(buffer);
            }
        }
        buffer.readUnsignedShort();//discard the Parameter list terminator's length
    }

    /**
     * Runs the same loop as readParametersInto but gathers every decodable entry in wire order,
     * keeping repeated ids as separate elements.
     */
    private static Collection<TypedParameter<?>> readParameterCollection(ChannelBuffer buffer, boolean friendlyVendor) {
        Collection<TypedParameter<?>> params = new ArrayList<TypedParameter<?>>();
        int pid;

        while ((pid = buffer.readUnsignedShort()) != 1) {
            if (pid == 0) {
                // padding parameter, skip it
                skipParameter(buffer);
                continue;
            }
            if ((pid & 0x8000) != 0 && !friendlyVendor) {
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor", String.format("%04x", pid));
                skipParameter(buffer);//skips parameter
                continue;
            }
            int idx = buffer.readerIndex();

            try {
                TypedParameter<?> p = readParameter(buffer, pid);
                params.add(p);
            } catch (Throwable t) {
                LOG.trace("Exception thrown reading a Parameter, skipping it : {}", t.toString());
                buffer.readerIndex(idx);
                skipParameter(buffer);
            }
        }
        buffer.readUnsignedShort();//discard the Parameter list terminator's length
        return params;
    }

    /**
     * Writes each parameter in iteration order and logs and drops any that fail. It then always
     * ends with the sentinel id 1 and length 0, so an empty collection produces just those four
     * bytes.
     */
    public static void writeParameters(ChannelBuffer buffer, Collection<TypedParameter<?>> params) {
        for (TypedParameter par : params) {
            try {
                writeParameter(buffer, par);
            } catch (Exception e) {
                LOG.warn("Error writing Parameter {} (Parameter ignored): {}", ParameterIds.describeId(par.getPid()), e.getMessage());
            }
        }
        buffer.writeShort(1);//PID_SENTINEL
        buffer.writeShort(0);//length 0
    }

    /**
     * Wraps each policy in a TypedParameter under its own parameter id, so the codec the table
     * holds for that id writes it. As in writeParameters, failures are logged and the sentinel is
     * always written.
     */
    private static void writePolicies(ChannelBuffer buffer, Collection<BaseQosPolicy> policies) {
        for (BaseQosPolicy par : policies) {
            try {
                writeParameter(buffer, new TypedParameter(par.getParameterId(), par));
            } catch (Exception e) {
                LOG.warn("Error writing policy {} (policy ignored): {}", ParameterIds.describeId(par.getParameterId()), e.getMessage());
            }
        }
        buffer.writeShort(1);//PID_SENTINEL
        buffer.writeShort(0);//length 0
    }

}
