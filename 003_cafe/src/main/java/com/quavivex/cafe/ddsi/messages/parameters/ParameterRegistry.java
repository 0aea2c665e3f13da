package com.quavivex.cafe.ddsi.messages.parameters;

import com.quavivex.cafe.ddsi.policy.AbstractPolicy;
import com.quavivex.cafe.ddsi.policy.DeadlinePolicy;
import com.quavivex.cafe.ddsi.policy.DestinationOrderPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityPolicy;
import com.quavivex.cafe.ddsi.policy.DurabilityServicePolicy;
import com.quavivex.cafe.ddsi.policy.DurationFlagPolicyImpl;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.GroupDataPolicy;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicyImpl;
import com.quavivex.cafe.ddsi.policy.LatencyBudgetPolicy;
import com.quavivex.cafe.ddsi.policy.LifespanPolicy;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipPolicy;
import com.quavivex.cafe.ddsi.policy.OwnershipStrengthPolicy;
import com.quavivex.cafe.ddsi.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.policy.PresentationPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReliabilityPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.policy.SchedulingPolicies;
import com.quavivex.cafe.ddsi.policy.TimeBasedFilterPolicy;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.ddsi.policy.TransportPriorityPolicy;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecyclePolicy;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class ParameterRegistry {
	private static final Logger LOG = com.quavivex.cafe.ddsi.utils.LoggerHolder.LOG;

	private ParameterRegistry() {
	}

	// Maps each PID to the codec for its body. The static block fills it once and it is only read
	// after that. Several PIDs share one singleton codec, while each policy PID gets its own
	// DeserializingCodec bound to its class. A PID missing here fails both reading and writing.
	static private TIntObjectMap<ParameterCodec> codecsByPid = new TIntObjectHashMap<ParameterCodec>();
	static {
		codecsByPid.put(0x2c, new DeserializingCodec(UserDataPolicy.class));
		codecsByPid.put(0x05, StringCodec.getInstance());
		codecsByPid.put(0x07, StringCodec.getInstance());
		codecsByPid.put(0x2d, new DeserializingCodec(GroupDataPolicy.class));
		codecsByPid.put(0x2e, new DeserializingCodec(TopicDataPolicy.class));
		codecsByPid.put(0x1d, new DeserializingCodec(DurabilityPolicy.class));
		codecsByPid.put(0x1e,
				new DeserializingCodec(DurabilityServicePolicy.class));
		codecsByPid.put(0x5a, GuidParameterCodec.getInstance());
		codecsByPid.put(0x23, new DeserializingCodec(DeadlinePolicy.class));
		codecsByPid.put(0x27, new DeserializingCodec(LatencyBudgetPolicy.class));
		codecsByPid.put(0x1b, new DeserializingCodec(LivelinessPolicy.class));
		codecsByPid.put(0x1a, new DeserializingCodec(ReliabilityPolicy.class));
		codecsByPid.put(0x2b, new DeserializingCodec(LifespanPolicy.class));
		codecsByPid.put(0x25,
				new DeserializingCodec(DestinationOrderPolicy.class));
		codecsByPid.put(0x40, new DeserializingCodec(HistoryPolicy.class));
		codecsByPid.put(0x41,
				new DeserializingCodec(ResourceLimitsPolicy.class));
		codecsByPid.put(0x1f, new DeserializingCodec(OwnershipPolicy.class));
		codecsByPid.put(0x06,
				new DeserializingCodec(OwnershipStrengthPolicy.class));
		codecsByPid.put(0x21, new DeserializingCodec(PresentationPolicy.class));
		codecsByPid.put(0x29, new DeserializingCodec(PartitionPolicy.class));
		codecsByPid.put(0x04, new DeserializingCodec(TimeBasedFilterPolicy.class));
		codecsByPid.put(0x49, new DeserializingCodec(
				TransportPriorityPolicy.class));
		codecsByPid.put(0x15, ByteArrayCodec.getInstance());
		codecsByPid.put(0x2f, StructValueCodec.getInstance());
		codecsByPid.put(0x30, StructValueCodec.getInstance());
		codecsByPid.put(0x31, StructValueCodec.getInstance());
		codecsByPid.put(0x48, StructValueCodec.getInstance());
		codecsByPid.put(0x32, StructValueCodec.getInstance());
		codecsByPid.put(0x33, StructValueCodec.getInstance());
		codecsByPid.put(0x0e, UnsignedIntCodec.getInstance());
		codecsByPid.put(0x0d, UnsignedIntCodec.getInstance());
		codecsByPid.put(0x46, UnsignedIntCodec.getInstance());
		codecsByPid.put(0x44, UnsignedIntCodec.getInstance());
		codecsByPid.put(0x02, DurationCodec.getInstance());
		codecsByPid.put(0x43, BooleanCodec.getInstance());
		codecsByPid.put(0x62, StringCodec.getInstance());
		codecsByPid.put(0x70, KeyHashCodec.getInstance());
		codecsByPid.put(0x34, IntegerCodec.getInstance());
		codecsByPid.put(0x35, StructCodec.getInstance());

		codecsByPid.put(0x50, GuidParameterCodec.getInstance());
		codecsByPid.put(0x52, GuidParameterCodec.getInstance());
		codecsByPid.put(0x51, ParameterCodecs.getInstance());
		codecsByPid.put(0x53, ParameterCodecs.getInstance());
		codecsByPid.put(0x58, IntCodec2.getInstance());
		codecsByPid.put(0x60, IntegerCodec.getInstance());
		
		codecsByPid.put(0x45, Bytes4Codec.getInstance());
		codecsByPid.put(0x11, Bytes4Codec.getInstance());
		codecsByPid.put(0x0c, Bytes4Codec.getInstance());
		codecsByPid.put(0x0b, Bytes4Codec.getInstance());
		
		codecsByPid.put(0x71, ParameterCodecs.getInstance());

		codecsByPid.put(0x16, ByteArrayCodec.getInstance());

		// CAFE parameter IDs
		codecsByPid.put(0x8003, new DeserializingCodec(
				WriterDataLifecyclePolicy.class));
		codecsByPid.put(0x8002, new DeserializingCodec(
				ReaderDataLifecyclePolicy.class));
		codecsByPid.put(0x800f, new DeserializingCodec(KeyListPolicyImpl.class));
		codecsByPid.put(0x8010, new DeserializingCodec(
				DurationFlagPolicyImpl.class));
		codecsByPid.put(0x8011, new DeserializingCodec(
				NamedEnabledPolicy.class));
		codecsByPid.put(0x800c, new DeserializingCodec(EntityFactoryPolicy.class));

		codecsByPid.put(0x8008, StringCodec.getInstance());
		codecsByPid.put(0x8009, StringCodec.getInstance());
		codecsByPid.put(0x800b, IntegerCodec.getInstance());
		codecsByPid.put(0x800D, new DeserializingCodec(SchedulingPolicies.AlternateSchedulingPolicy.class));
		codecsByPid.put(0x800E, new DeserializingCodec(SchedulingPolicies.SchedulingPolicy.class));
		
		codecsByPid.put(0x8000, IntCodec2.getInstance());
		
		codecsByPid.put(0x8012, StringCodec.getInstance());
		codecsByPid.put(0x8013, StringCodec.getInstance());

	}

	// Expects the reader index on the length field that follows the PID. An unregistered PID is
	// logged according to its 0x8000 and 0x4000 bits and then thrown, so the caller rewinds and
	// skips it by its length.
	private static PidValue<?> readParameter(ChannelBuffer buffer, int pid)
			throws Exception {
		PidValue ret = null;
		final ParameterCodec codec;

		if ((codec = codecsByPid.get(pid)) == null) {
			// parameter is undefined...

			// check for reserved range
			if ((pid & 0x8000) == 0) {
				LOG.warn("Received a message with an unrecognized reserved PID {} ignore it",
						String.format("0x%04x", pid));
			} else if ((pid & 0x8000) != 0) {
				LOG.trace("Received a message with a vendor specific PID {} ignore it",
						String.format("0x%04x", pid));
			}
			// check if must be understood
			if ((pid & 0x4000) == 0) {
				LOG.trace("Received a message with an unrecognized PID {} ignore it",
						String.format("0x%04x", pid));
			} else if ((pid & 0x4000) != 0) {
				LOG.warn("Received a message with an unrecognized PID {}. This should lead to incompatible QoS, but it's not yet supported",
						String.format("0x%04x", pid));
			}

			// The exception has no message, and callers only log it at trace level and skip the
			// parameter, so the warnings above are the only visible record of the PID.
			throw new Exception();
		}

		if(LOG.isTraceEnabled())
			LOG.trace("   read Parameter: {}", InlineQosParameters.describePid(pid));
		// a codec exists for the parameter: deserialize
		final Object val = codec.readParameter(buffer);
		// create the value setting pair
		ret = new PidValue(pid, val);
		return ret;
	}

	private static void writeParameter(ChannelBuffer buffer,
			PidValue<?> pidValue) throws Exception {
		ParameterCodec codec = codecsByPid.get(pidValue.getPid());
		if (codec == null) {
			throw new Exception(String.format("Unkown PID: 0x%04x",
					pidValue.getPid()));
		}
		// The mark is set before the PID, so a failing codec rolls back the PID and any partial
		// body. The buffer then ends at the last complete parameter.
		buffer.markWriterIndex();
		buffer.writeShort(pidValue.getPid());
		try {
			codec.writeParameter(buffer, pidValue.getValue());
		} catch (Throwable e) {
			// exception writing parameter. Discard it and go on
			buffer.resetWriterIndex();
			// Any Throwable from the codec becomes a plain Exception, so the list writers can log
			// it and move on to the next item.
			throw new Exception("Internal error: " + e.getMessage());
		}
	}

	// The reader must be on the length field. This reads the unsigned 16-bit length (0 to 65535)
	// and skips that many bytes. If the length runs past the buffer end, skipBytes throws and
	// nothing here catches it.
	private static void skipParameter(ChannelBuffer buffer) {
		// the parameter length is read, then its body is skipped
		buffer.skipBytes(buffer.readUnsignedShort());
	}

	/**
	 * Parses a parameter list. A buggy parameter is discarded and parsing
	 * goes on with the next one, instead of discarding the whole packet on the
	 * first offending parameter.
	 * 
	 * 
	 * @param buffer
	 *            the input buffer
	 * @return a map of PIDs -> Parameter Values
	 * 
	 */
	public static TLongObjectMap<PidValue<?>> readParameterList(
			ChannelBuffer buffer) {
		// Keyed by PID, so a PID that appears twice keeps only the later value. Unlike the other
		// readers, this one decodes vendor PIDs (bit 0x8000 set) whenever a codec is registered
		// for them.
		final TLongObjectMap<PidValue<?>> parameters = new TLongObjectHashMap<PidValue<?>>();
		int pid;

		// Stops only at the sentinel PID 0x0001. A buffer without one ends in an exception from
		// readUnsignedShort that leaves this method.
		do {
			// Read unsigned so that PIDs such as 0x8003 stay positive and match the registry keys.
			pid = buffer.readUnsignedShort();
			if (pid == 0x0000) {
				skipParameter(buffer);
			} else if (pid != 0x0001) { // all others Pids deserialise normally
				// Position of the length field. On failure the reader returns here and skips the
				// declared length, however many bytes the codec had already consumed.
				final int parameterStart = buffer.readerIndex();
				try {
					parameters.put(pid, readParameter(buffer, pid));

				} catch (Throwable e) {
					LOG.trace("Exception thrown reading a Parameter, skipping it : {}",
							e.toString());
					// Seek to the next one
					buffer.readerIndex(parameterStart);
					skipParameter(buffer);
				}
			}
		} while (pid != 0x0001); // exit on PID = PID_SENTINEL

		// The sentinel's length is consumed so the reader ends just past the list; its value is
		// not checked.
		buffer.readUnsignedShort(); // read sentinel length (dummy 0)
		return parameters;
	}

	/**
	 * Parses a parameter list into the setters of a target object. A buggy
	 * parameter is discarded and parsing goes on with the next one, instead of
	 * discarding the whole packet on the first offending parameter.
	 * 
	 * 
	 * @param buffer
	 *            the input buffer
	 * @param target
	 *            the target POJO holding the fields that will receive the
	 *            values
	 * @param int2Method
	 *            the map from PIDs to setter methods
	 * @param friendVendor
	 *            true if the vendor of the parameters being read is its friend,
	 *            so that it should understand its private protocol stuff
	 */
	public static void readParameterSetters(ChannelBuffer buffer,
			Object target, TIntObjectMap<Method> int2Method,
			boolean friendVendor) {
		int pid;

		do {
			// When friendVendor is false, any PID with bit 0x8000 set is skipped by its length
			// before any setter or codec lookup.
			pid = buffer.readUnsignedShort();
			// Skip rule with PID 0x0000
			if (pid == 0x0000) {
				skipParameter(buffer);
			}
			// if rule on vendor specific PID to be skipped
			else if (((pid & 0x8000) != 0) && !friendVendor) {
				LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor",
						String.format("%04x", pid));
				skipParameter(buffer);
			}
			// all others Pids deserialise normally
			else if (pid != 0x0001) {
				final int parameterStart = buffer.readerIndex();

				final Method setter;
				// A PID with no setter is skipped by its length, even when a codec exists for it.
				if ((setter = int2Method.get(pid)) != null) {
					try {
						// A setter taking PidValue gets the whole pair, and any other setter gets
						// only the decoded value. A reflection failure, such as a value of the
						// wrong type for the setter, is caught below and the parameter is skipped.
						if (setter.getParameterTypes()[0]
								.equals(PidValue.class)) {
							setter.invoke(target, readParameter(buffer, pid));
						} else {
							setter.invoke(target,
									readParameter(buffer, pid).getValue());
						}
					} catch (Throwable e) {
						LOG.trace("Exception thrown reading a Parameter, skipping it : {}",
								e.toString());
						// Seek to the next one
						buffer.readerIndex(parameterStart);
						skipParameter(buffer);
					}
				} else {
					LOG.trace("Parameter {} has a deserializer but no destination setter.",
							InlineQosParameters.describePid(pid));
					skipParameter(buffer);
				}
			}
		} while (pid != 0x0001); // exit on PID = PID_SENTINEL

		buffer.readUnsignedShort(); // read sentinel length (dummy 0)
		return;
	}

	/**
	 * Parses a parameter list. A buggy parameter is discarded and parsing
	 * goes on with the next one, instead of discarding the whole packet on the
	 * first offending parameter.
	 * 
	 * 
	 * @param buffer
	 *            the input buffer
	 * @param friendVendor
	 *            true if the vendor of the parameters being read is its friend,
	 *            so that it should understand its private protocol stuff
	 * @return the collection of Parameter Values
	 * 
	 */
	private static Collection<PidValue<?>> readParameterCollection(
			ChannelBuffer buffer, boolean friendVendor) {
		// A list rather than a map, so both repeated PIDs and wire order are kept.
		final Collection<PidValue<?>> parameters = new ArrayList<PidValue<?>>();
		int pid;

		do {
			pid = buffer.readUnsignedShort();
			// Skip rule with PID 0x0000
			if (pid == 0x0000) {
				skipParameter(buffer);
			}
			// if rule on vendor specific PID to be skipped
			else if (((pid & 0x8000) != 0) && !friendVendor) {
				LOG.debug("Skip vendor specific Param {} as coming from non-friend vendor",
						String.format("%04x", pid));
				skipParameter(buffer);
			}
			// all others Pids deserialise normally
			else if (pid != 0x0001) {
				final int parameterStart = buffer.readerIndex();
				try {
					final PidValue<?> pidValue = readParameter(buffer, pid);
					if (pidValue != null) {
						parameters.add(pidValue);
					}

				} catch (Throwable e) {
					LOG.trace("Exception thrown reading a Parameter, skipping it : {}",
							e.toString());
					// Seek to the next one
					buffer.readerIndex(parameterStart);
					skipParameter(buffer);
				}
			}
		} while (pid != 0x0001); // exit on PID = PID_SENTINEL

		buffer.readUnsignedShort(); // read sentinel length (dummy 0)
		return parameters;
	}

	// A failing parameter is rolled back and logged, and the rest are still written. The sentinel
	// 0x0001 with length 0 always closes the list, so an empty collection yields just those four
	// bytes.
	public static void writeParameterList(ChannelBuffer buffer,
			Collection<PidValue<?>> pidValues) {
		for (PidValue<?> pidValue : pidValues) {
			try {
				writeParameter(buffer, pidValue);
			} catch (Exception e) {
				LOG.warn("Error writing Parameter {} (Parameter ignored): {}",
						InlineQosParameters.describePid(pidValue.getPid()),
						e.getMessage());
			}
		}

		buffer.writeShort(0x0001); // sentinel PID
		buffer.writeShort(0); // sentinel PID LENGTH: 0
		return;
	}

	// Each policy is written under its own getPolicyId, with the same per-item rollback and
	// closing sentinel as writeParameterList.
	private static void writePolicies(ChannelBuffer buffer,
			Collection<AbstractPolicy> policies) {
		for (AbstractPolicy policy : policies) {
			try {
				writeParameter(buffer,
						new PidValue<AbstractPolicy>(policy.getPolicyId(),
								policy));
			} catch (Exception e) {
				LOG.warn("Error writing policy {} (policy ignored): {}",
						InlineQosParameters.describePid(policy.getPolicyId()),
						e.getMessage());
			}
		}

		buffer.writeShort(0x0001); // sentinel PID
		buffer.writeShort(0); // sentinel PID LENGTH: 0
		return;
	}
}
