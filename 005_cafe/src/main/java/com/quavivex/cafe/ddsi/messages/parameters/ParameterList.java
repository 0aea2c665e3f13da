/*
 * Reads and writes parameter lists in which each entry starts with a 16-bit PID and the list ends
 * with PID 1 followed by a 16-bit length. A static table maps each known PID to the ParameterCodec
 * that turns its payload into an object and back. The readers walk the list entry by entry until
 * the sentinel, decoding through readParameter. They differ only in where results go: a map keyed
 * by PID, setter methods on a target object, or a list. On the write side, writeParameter emits
 * one PID and its payload, and the collection writers loop over it and then append the sentinel.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.policy.DeadlinePolicy;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityServicePolicy;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.GroupDataPolicy;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicy;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetPolicy;
import com.quavivex.cafe.ddsi.policy.LifespanPolicy;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicyImpl;
import com.quavivex.cafe.ddsi.policy.OwnershipPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipStrengthPolicy;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.PresentationPolicy;
import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReaderLifespanPolicyImpl;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.policy.SchedulingPolicyBase;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.ddsi.policy.TransportPriorityPolicy;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecyclePolicy;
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
 * Utility class to read and write parameter PIDs.
 */
public final class ParameterList {

    private static final Logger LOG = Loggers.msgsLogger;

    /**
     * Filled once by the static block and only read after that. A PID missing here makes
     * readParameter throw and writeParameter refuse. Several PIDs share one singleton codec, while
     * each policy-backed PID gets its own ClassBasedParameter bound to that class.
     */
    private static TIntObjectMap<ParameterCodec> codecs = new TIntObjectHashMap<ParameterCodec>();

    static {
        // A second put for the same PID would replace the first codec; every PID below is
        // registered once.
        codecs.put(44, new ClassBasedParameter(UserDataPolicy.class));
        codecs.put(5, StringParameter.getInstance());
        codecs.put(7, StringParameter.getInstance());
        codecs.put(45, new ClassBasedParameter(GroupDataPolicy.class));
        codecs.put(46, new ClassBasedParameter(TopicDataPolicy.class));
        codecs.put(29, new ClassBasedParameter(DurabilityPolicy.class));
        codecs.put(30, new ClassBasedParameter(DurabilityServicePolicy.class));
        codecs.put(90, EntityKeyWriter.getInstance());
        codecs.put(35, new ClassBasedParameter(DeadlinePolicy.class));
        codecs.put(39, new ClassBasedParameter(LatencyBudgetPolicy.class));
        codecs.put(27, new ClassBasedParameter(LivelinessPolicy.class));
        codecs.put(26, new ClassBasedParameter(ReliabilityPolicy.class));
        codecs.put(43, new ClassBasedParameter(LifespanPolicy.class));
        codecs.put(37, new ClassBasedParameter(DestinationOrderPolicy.class));
        codecs.put(64, new ClassBasedParameter(HistoryPolicy.class));
        codecs.put(65, new ClassBasedParameter(ResourceLimitsPolicy.class));
        codecs.put(31, new ClassBasedParameter(OwnershipPolicy.class));
        codecs.put(6, new ClassBasedParameter(OwnershipStrengthPolicy.class));
        codecs.put(33, new ClassBasedParameter(PresentationPolicy.class));
        codecs.put(41, new ClassBasedParameter(PartitionPolicy.class));
        codecs.put(4, new ClassBasedParameter(TimeBasedFilterPolicy.class));
        codecs.put(73, new ClassBasedParameter(TransportPriorityPolicy.class));
        codecs.put(21, FixedBytesParameter.getInstance());
        codecs.put(47, EntityStructParameter.getInstance());
        codecs.put(48, EntityStructParameter.getInstance());
        codecs.put(49, EntityStructParameter.getInstance());
        codecs.put(72, EntityStructParameter.getInstance());
        codecs.put(50, EntityStructParameter.getInstance());
        codecs.put(51, EntityStructParameter.getInstance());
        codecs.put(14, UnsignedLongParameter.getInstance());
        codecs.put(13, UnsignedLongParameter.getInstance());
        codecs.put(70, UnsignedLongParameter.getInstance());
        codecs.put(68, UnsignedLongParameter.getInstance());
        codecs.put(2, DurationParameter.getInstance());
        codecs.put(67, BooleanParameter.getInstance());
        codecs.put(98, StringParameter.getInstance());
        codecs.put(112, KeyHashParameter.getInstance());
        codecs.put(52, IntParameterWriters.getInstance());
        codecs.put(53, ContentFilterParameter.getInstance());
        codecs.put(80, EntityKeyWriter.getInstance());
        codecs.put(82, EntityKeyWriter.getInstance());
        codecs.put(81, IntegerParameter2.getInstance());
        codecs.put(83, IntegerParameter2.getInstance());
        codecs.put(88, IntegerParameter.getInstance());
        codecs.put(96, IntParameterWriters.getInstance());
        codecs.put(69, AddressParameter.getInstance());
        codecs.put(17, AddressParameter.getInstance());
        codecs.put(12, AddressParameter.getInstance());
        codecs.put(11, AddressParameter.getInstance());
        codecs.put(113, IntegerParameter2.getInstance());
        codecs.put(22, FixedBytesParameter.getInstance());
        // PIDs from 32768 (0x8000) upward have the vendor bit set, so readIntoObject and
        // readParameterCollection skip them unless the sender is a friend vendor. readParameterMap
        // keeps them.
        codecs.put(32771, new ClassBasedParameter(WriterDataLifecyclePolicy.class));
        codecs.put(32770,
                   new ClassBasedParameter(ReaderDataLifecyclePolicy.class));
        codecs.put(32783, new ClassBasedParameter(KeyListPolicy.class));
        codecs.put(32784, new ClassBasedParameter(ReaderLifespanPolicyImpl.class));

        codecs.put(32785, new ClassBasedParameter(NamedEnabledPolicyImpl.class));
        codecs.put(32780, new ClassBasedParameter(EntityFactoryPolicy.class));

        codecs.put(32776, StringParameter.getInstance());
        codecs.put(32777, StringParameter.getInstance());

        codecs.put(32779, IntParameterWriters.getInstance());

        codecs.put(32781, new ClassBasedParameter(
                SchedulingPolicyBase.BasicSchedulingPolicy.class));
        codecs.put(32782, new ClassBasedParameter(
                SchedulingPolicyBase.ExtendedSchedulingPolicy.class));

        codecs.put(32768, IntegerParameter.getInstance());

        codecs.put(32786, StringParameter.getInstance());
        codecs.put(32787, StringParameter.getInstance());
        codecs.put(32791, StringParameter.getInstance());
        codecs.put(32792, StringParameter.getInstance());
    }

    private ParameterList() {
        // Utility class, not instantiable
    }

    /**
     * Decodes the payload of a PID the caller has already read and wraps it with that PID. When
     * there is no codec it logs and throws; every caller catches this, rewinds to just after the
     * PID and skips the entry by its length.
     */
    private static Parameter<?> readParameter(ChannelBuffer data, int pid) throws Exception {
        ParameterCodec codec = codecs.get(pid);
        if (codec == null) {
            // Bit 0x8000 picks the first log line: 0x0063 logs a warning, while 0x8063 logs at
            // trace.
            if ((pid & 0x8000) == 0) {
                LOG.warn("Received a message with an unrecognized reserved PID {} ignore it",
                         String.format("0x%04x", pid));
            } else if ((pid & 0x8000) != 0) {
                LOG.trace("Received a message with a vendor specific PID {} ignore it",
                          String.format("0x%04x", pid));
            }
            // Bit 0x4000 is tested separately, so each unknown PID logs twice; 0x4005, for
            // example, gives two warnings.
            if ((pid & 0x4000) == 0) {
                LOG.trace("Received a message with an unrecognized PID {} ignore it",
                          String.format("0x%04x", pid));
            } else if ((pid & 0x4000) != 0) {
                LOG.warn("Received a message with an unrecognized PID {}. " + "This should lead to incompatible QoS, but it's not yet supported",
                         String.format("0x%04x", pid));
            }
            throw new Exception();
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("   read Parameter: {}", ParameterIds.getParameterName(pid));
        }
        // The reader loops go on to the next PID once this returns, so the codec must leave the
        // reader index at the end of this entry.
        return new Parameter<Object>(pid, codec.read(data));
    }

    /**
     * Writes one entry as a 16-bit PID followed by the codec's output. An unknown PID throws
     * before any byte is written, and a codec Throwable is turned into an Exception that carries
     * its message.
     */
    private static void writeParameter(final ChannelBuffer data, Parameter<?> value) throws Exception {
        ParameterCodec codec =  codecs.get(value.getParameterId());
        if (codec == null) {
            throw new Exception(String.format("Unkown PID: 0x%04x", value.getParameterId()));
        }
        // The mark is set before the PID, so a failing codec rolls back the PID together with any
        // partial payload and leaves the buffer exactly as it was.
        data.markWriterIndex();
        data.writeShort(value.getParameterId());
        try {
            codec.write(data, value.getValue());
        } catch(Throwable t) {
            data.resetWriterIndex();
            throw new Exception("Internal error: " + t.getMessage());
        }
    }

    /**
     * Must be called with the reader index just after a PID. For example, with length 0x0008 it
     * consumes those 2 length bytes plus 8 payload bytes.
     */
    private static void skipParameter(ChannelBuffer data) {
        int skip = data.readUnsignedShort();
        data.skipBytes(skip);
    }

    /**
     * Read a complete parameter list from the input buffer.
     *
     * @param data buffer to read from
     * @return the parameter map
     */
    public static TLongObjectMap<Parameter<?>> readParameterMap(final ChannelBuffer data) {
        // Keys are PIDs widened to long; if a PID appears twice, the later entry replaces the
        // earlier one.
        TLongObjectMap<Parameter<?>> pMap = new TLongObjectHashMap<Parameter<?>>();

        int pid;
        do {
            // The loop stops only after reading PID 1. Without a sentinel, reading runs to the end
            // of the buffer and the buffer throws. PID 0 is never decoded, only skipped.
            pid = data.readUnsignedShort();
            if (pid == 0) {
                skipParameter(data);
            } else if (pid != 1) { // 1 is the sentinel PID
                // Marks the position just after the PID, so a failed decode can rewind here and
                // skip the whole entry by its length, however much the codec consumed.
                int readerIndex = data.readerIndex();
                try {
                    pMap.put(pid, readParameter(data, pid));
                } catch (Throwable e) {
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", e.toString());
                    // Error skip the parameter
                    data.readerIndex(readerIndex);
                    skipParameter(data);
                }
            }
        } while (pid != 1);
        // Consumes the sentinel's length so the reader index ends after the whole list.
        data.readUnsignedShort(); // skip length field
        return pMap;
    }

    /**
     * Reads a complete parameter list form the input buffer and call the relative setter on the passed object.
     *
     * @param data input buffer
     * @param dst object where to set values to
     * @param dstSetters map with methods to set values to
     * @param friendVendor hint to true if source was a friend vendor
     */
    public static void readIntoObject(final ChannelBuffer data,
                                      final Object dst,
                                      final TIntObjectMap<Method> dstSetters,
                                      final boolean friendVendor) {
        int pid;
        do {
            pid = data.readUnsignedShort();
            if (pid == 0) {
                skipParameter(data);
            } else if (((pid & 0x8000) != 0) && !friendVendor) {
                // Vendor-specific PIDs are decoded only when friendVendor is true; otherwise they
                // are skipped by length, like PID 0.
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor",
                          String.format("%04x", pid));
                skipParameter(data);
            } else  if (pid != 1) {
                int readerIndex = data.readerIndex();
                // dstSetters maps a PID to a one-argument setter on dst. A PID with no setter is
                // skipped without being decoded.
                Method method = dstSetters.get(pid);
                if (method != null) {
                    try {
                        // A setter whose first parameter type is Parameter receives the wrapper
                        // with its PID; any other setter receives the bare value, so its type must
                        // accept what the codec returns.
                        if (method.getParameterTypes()[0].equals(Parameter.class)) {
                            method.invoke(dst, readParameter(data, pid));
                        } else {
                            method.invoke(dst, readParameter(data, pid).getValue());
                        }
                    } catch (Throwable e) {
                        LOG.trace("Exception thrown reading a Parameter, skipping it : {}", e.toString());
                        // Error skip the parameter
                        data.readerIndex(readerIndex);
                        // Unknown PIDs, codec errors and failures from invoke are all handled the
                        // same way; setters already called for earlier entries stay applied.
                        skipParameter(data);
                    }
                } else {
                    LOG.trace("Parameter {} has a deserializer but no destination setter.",
                              ParameterIds.getParameterName(pid));
                    skipParameter(data);
                }
            }
        } while (pid != 1);
        data.readUnsignedShort(); // Skip length
    }

    /**
     * Walks the list like readIntoObject but collects each decoded Parameter in arrival order, so
     * duplicate PIDs are all kept.
     */
    private static Collection<Parameter<?>> readParameterCollection(final ChannelBuffer data, final boolean friendVendor) {
        Collection<Parameter<?>> params = new ArrayList<Parameter<?>>();
        int pid;
        do {
            pid = data.readUnsignedShort();
            if (pid == 0) {
                skipParameter(data);
            } else if (((pid & 0x8000) != 0) && !friendVendor) {
                LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor",
                          String.format("%04x", pid));
                skipParameter(data);
            } else if (pid != 1) {
                int readerIndex = data.readerIndex();
                try {
                    Parameter<?> parameter = readParameter(data, pid);
                    if (parameter != null) {
                        params.add(parameter);
                    }
                } catch(Throwable e) {
                    LOG.trace("Exception thrown reading a Parameter, skipping it : {}", e.toString());
                    // Error skip the parameter
                    data.readerIndex(readerIndex);
                    skipParameter(data);
                }
            }
        } while(pid != 1);
        data.readUnsignedShort();  // Skip length
        return params;
    }

    /**
     * Writes the given parameters followed by the sentinel.
     *
     * @param buffer buffer to write
     * @param values values to be serialized
     */
    public static void writeParameterCollection(final ChannelBuffer buffer, final Collection<Parameter<?>> values) {
        // Entries are written in the collection's iteration order. A failing entry is logged and
        // left out, with its bytes already rolled back, and the remaining entries are still
        // written.
        for (Parameter<?> param : values) {
            try {
                ParameterList.writeParameter(buffer, param);
            } catch(Exception e) {
                LOG.warn("Error writing Parameter {} (Parameter ignored): {}",
                         ParameterIds.getParameterName(param.getParameterId()), e.getMessage());
            }
        }
        // Sentinel PID 1 with length 0; an empty collection produces just these 4 bytes.
        buffer.writeShort(1); // Write the Sentinel
        buffer.writeShort(0);
    }

    /**
     * Each policy is written under its own policy id, so that id must be in the codec table or the
     * policy is logged and dropped. The list then ends with the same sentinel.
     */
    private static void writePolicies(final ChannelBuffer data, final Collection<QosPolicyBase> values) {

        for (QosPolicyBase value : values) {
            try {
                ParameterList.writeParameter(data, new Parameter<QosPolicyBase>(value.getPolicyId(), value));

            } catch(Exception ioe) {
                LOG.warn("Error writing policy {} (policy ignored): {}", ParameterIds.getParameterName(value.getPolicyId()),
                          ioe.getMessage());
            }
        }
        data.writeShort(1); // Write the Sentinel
        data.writeShort(0);
    }
}
