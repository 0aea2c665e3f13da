/*
 * Holds one discovered participant's description and converts it to and from a serialized
 * parameter-list payload. An instance is built either from field values, where the key and the
 * inherited vendorId yield the federationId at once, or from a buffer, where defaults are set
 * first and readPayload then overwrites whatever parameters are present. getSerializedPayload
 * writes a four-byte encapsulation header and then one parameter per non-default field, so its
 * output can be parsed back by readPayload. The fields are plain references with no
 * synchronization, and copyFrom and clone share policy objects rather than copying them.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.Bytes2Codec;
import com.quavivex.cafe.ddsi.messages.parameters.GuidParameterCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec;
import com.quavivex.cafe.ddsi.messages.parameters.InlineQosParameters;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.SchedulingPolicyBase;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.ddsi.utils.TraceCategory;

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

public final class ParticipantData3 extends DiscoveredKeyedData implements 
CMParticipantData, ParticipantDataInterface {
	private static final long serialVersionUID = 4235419428242101903L;

	private static final Logger LOG = LoggerHolder.LOGGER;
	
	
	/**
	 * Sentinel compared with equals in getSerializedPayload: a name equal to it is left out of the
	 * payload, and the payload constructor starts every name at it so an absent parameter reads
	 * back as empty.
	 */
	private static final String EMPTY_STRING = "";

	private BuiltinTopicKey key;
	private String participant_name;
	private String node_name;
	private String exec_name;
	private TraceCategory serviceType;
	private EntityFactory entity_factory;
	private SchedulingPolicy watchdog_scheduling;
	private SchedulingPolicy listener_scheduling;

	/**
	 * Derived and never set directly: the key-based constructor and the end of a successful
	 * readPayload compute it. It stays null if readPayload stops early or if vendorId is null.
	 */
	private String federationId;
	
	/**
	 * Defaults are assigned before parsing because readPayload only replaces fields whose
	 * parameter is present; with a null buffer, an unsupported header or a missing GUID, key and
	 * federationId stay null.
	 */
	public ParticipantData3(final ChannelBuffer serializedData) {
		this.participant_name = EMPTY_STRING;
		this.node_name = EMPTY_STRING;
		this.exec_name = EMPTY_STRING;
		this.serviceType = TraceCategory.NONE;
		this.entity_factory = new EntityFactoryPolicy();
		this.watchdog_scheduling = new SchedulingPolicyBase.TransportPriorityPolicy();
		this.listener_scheduling = new SchedulingPolicyBase.ListenerSchedulingPolicy();
		
		readPayload(serializedData);
	}
	
	public ParticipantData3(final BuiltinTopicKey key, String name, 
			String nodeName, String execName, EntityFactory entityFactory, 
			SchedulingPolicy watchdogScheduling, SchedulingPolicy listenerScheduling,
			TraceCategory serviceType) {
		
		this.key = key;
		this.participant_name = name;
		this.node_name = nodeName;
		this.exec_name = execName;
		this.serviceType = serviceType;
		this.entity_factory = entityFactory;
		this.watchdog_scheduling = watchdogScheduling;
		this.listener_scheduling = listenerScheduling;

		// Reads the inherited vendorId as it is when this constructor runs. The key ints are
		// packed big-endian, four bytes each, so formatFederationId sees the key's leading bytes
		// in order.
		byte [] tmp = vendorId;
		int [] k = key.getValue();
		ByteBuffer bb = ByteBuffer.allocate(k.length * 4);
		bb.asIntBuffer().put(k);

		this.federationId = formatFederationId(tmp, bb.array());
	}
	
	public ParticipantData3(Guid pguid, String name, String nodeName, String execName,
			EntityFactory entityFactory, SchedulingPolicy watchdogScheduling,
			SchedulingPolicy listenerScheduling, TraceCategory serviceType) {
		// Wraps the GUID's bytes in a BuiltinTopicKeyImpl and delegates, so the federationId is
		// computed the same way as for a key argument.
		this(new BuiltinTopicKeyImpl(pguid.getBytes()), name, nodeName, execName, entityFactory, 
				watchdogScheduling, listenerScheduling, serviceType);
		
	}

	private static String federationIdFromKey(byte[] vid, int[] k) {
		ByteBuffer bb = ByteBuffer.allocate(k.length * 4);
		bb.asIntBuffer().put(k);
		
		return formatFederationId(vid, bb.array());
	}
	
	/**
	 * Renders the first 4 or 8 bytes of b as lowercase hex, choosing 4 when the first two vendor
	 * bytes match VENDOR_ID_ENTERPRISE. vid needs at least two bytes and b at least that many
	 * bytes. Example: with a non-enterprise vendor and b starting 0A 0B 0C 0D 01 02 03 04, the
	 * result is "0a0b0c0d:01020304".
	 */
	private static String formatFederationId(byte[] vid, byte[] b) {
		StringBuilder sb = new StringBuilder();
		
		if (vid == null || b == null) {
			return null;
		}
		
		// Enterprise vendors use the first 4 bytes, others 8 bytes split by a colon
		int l = (vid[0] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[0] && vid[1] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[1] ? 4 : 8);
		
		for (int i=0;i<l;i++) {
			// %02x on a Byte adds 256 to negative values, so 0xFF prints as "ff" and every byte
			// yields exactly two digits; the colon follows index 3 only in the 8-byte form.
			sb.append(String.format("%02x"+(l == 8 && i==3?":":""), b[i]));
		}
		
		return sb.toString();
	}
	
	@Override
	public final ChannelBuffer getSerializedPayload() {
		// Any statusInfo other than -1 yields null instead of a buffer, so callers must handle a
		// null payload.
		if (this.statusInfo != -1) {
			return null;
		}
		else {
			DynamicChannelBuffer sdata = new DynamicChannelBuffer(100); 
			
			// Encapsulation Scheme Identifier 
			sdata.writeByte(0x00);
			// The second header byte records the buffer's byte order, 3 for little-endian and 2
			// otherwise; readPayload maps these values back to the same order when wrapping the
			// rest.
			sdata.writeByte((sdata.order() == ByteOrder.LITTLE_ENDIAN ? 
					3 : 2));

			// Encapsulation Options
			sdata.writeShort(0x0000);

			// protocol version
			sdata.writeShort(21);
			Bytes2Codec.getInstance().writeParameter(sdata, this.protocolVersion);

			// vendor id
			sdata.writeShort(22);
			Bytes2Codec.getInstance().writeParameter(sdata, this.vendorId);

			// participant GUID
			sdata.writeShort(80);
			GuidParameterCodec gpc = GuidParameterCodec.getInstance();

			// Only the first three key ints go into the 12-byte GUID prefix. The Guid's id is the
			// fixed value 449, not taken from the key.
			int [] keyValue = key.getValue();

			ByteBuffer bb = ByteBuffer.allocate(12);
			bb.putInt(keyValue[0]);
			bb.putInt(keyValue[1]);
			bb.putInt(keyValue[2]);

			gpc.writeParameter(sdata, new Guid(bb.array(), 449));

			// Each string is written only when it differs from the empty sentinel; readPayload
			// then keeps its empty default, so empty names round-trip.
			if (!EMPTY_STRING.equals(participant_name)) {
				sdata.writeShort(98);
				StringCodec.getInstance().writeParameter(sdata, participant_name);
			}
			if (!EMPTY_STRING.equals(node_name)) {
				sdata.writeShort(32776);
				StringCodec.getInstance().writeParameter(sdata, node_name);
			}
			if (!EMPTY_STRING.equals(exec_name)) {
				sdata.writeShort(32777);
				StringCodec.getInstance().writeParameter(sdata, exec_name);
			}
			if (serviceType != TraceCategory.NONE) {
				sdata.writeShort(32779);
				IntegerCodec.getInstance().writeParameter(sdata, serviceType.value());
			}

			// Policies are gathered into one map and written as a single list by
			// ParameterRegistry. Only non-default values are added, so a default-valued policy is
			// absent and reads back as the payload constructor's default. The order follows the
			// hash map's iteration, not PID order.
			final TLongObjectMap<PidValue<?>> inlineQos = new TLongObjectHashMap<PidValue<?>>();
			if (entity_factory != null) {
				if (!entity_factory.isAutoEnableCreatedEntities()) {
					inlineQos.put(32780L, new PidValue<EntityFactory>(32780, entity_factory));
				}
			}
			if (watchdog_scheduling != null) {
				// A scheduling policy counts as non-default if its priority is not 0, its kind is
				// not PRIORITY_RELATIVE, or its class is not SCHEDULE_DEFAULT; any one difference
				// puts it in the payload.
				if (
						watchdog_scheduling.getPriority() != 0 ||
						watchdog_scheduling.getPriorityKind().compareTo(SchedulingPolicy.PriorityKind.PRIORITY_RELATIVE) != 0 ||
						watchdog_scheduling.getSchedulingClass().compareTo(SchedulingPolicy.SchedulingClass.SCHEDULE_DEFAULT) != 0) {
					inlineQos.put(32781L, new PidValue<SchedulingPolicy>(32781, watchdog_scheduling));
				}
			}
			if (listener_scheduling != null) {
				if (
						listener_scheduling.getPriority() != 0 ||
						listener_scheduling.getPriorityKind().compareTo(SchedulingPolicy.PriorityKind.PRIORITY_RELATIVE) != 0 ||
						listener_scheduling.getSchedulingClass().compareTo(SchedulingPolicy.SchedulingClass.SCHEDULE_DEFAULT) != 0) {
					inlineQos.put(32782L, new PidValue<SchedulingPolicy>(32782, listener_scheduling));
				}
			}
			ParameterRegistry.writeParameterList(sdata, inlineQos.valueCollection());
			
			return sdata;
		}
	}

	public final void readPayload(final ChannelBuffer serializedData) {
		if (serializedData != null) {
			// These two readByte calls advance readerIndex by 2, leaving it on the two
			// encapsulation-option bytes.
			final byte encapsulationSchemeId = serializedData.readByte();
			final byte encapsulationSchemeIdOptions = serializedData.readByte();
			if (encapsulationSchemeId != 0) {
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationSchemeId, encapsulationSchemeIdOptions));
				return;
			}
			final ChannelBuffer scdata;
			// even options are big endian, odd ones little endian
			switch (encapsulationSchemeIdOptions) {
			case 0:
				// The wrapped view shares the backing array and starts 2 bytes past readerIndex to
				// skip the options. Example: for a buffer whose header begins at array offset 0,
				// readerIndex is 2 here, so the view starts at 4 and is 2 bytes shorter than what
				// remains.
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, serializedData.array(), 
						serializedData.arrayOffset() + serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 1:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						serializedData.array(), serializedData.arrayOffset() + 
						serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 2:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, serializedData.array(), 
						serializedData.arrayOffset() + serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			case 3:
				scdata = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						serializedData.array(), serializedData.arrayOffset() + 
						serializedData.readerIndex() + 2, 
						serializedData.readableBytes() - 2);
				break;
			default:
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationSchemeId, encapsulationSchemeIdOptions));
				return;
			}
			
			// Each handled PID is removed from the map after it is copied into a field; parameters
			// with other PIDs are left in the map and have no effect.
			final TLongObjectMap<PidValue<?>> inlineQos = ParameterRegistry.readParameterList(scdata);
			PidValue<?> pv = inlineQos.get(21L);

			if (pv != null) {
				this.protocolVersion = (byte []) pv.getValue();
				inlineQos.remove(21L);
			}

			pv = (PidValue<?>) inlineQos.get(22L);
			if (pv != null) {
				this.vendorId = (byte []) pv.getValue();
				inlineQos.remove(22L);
			}


			final PidValue<?> guidValue = inlineQos.get(80L);
			// Without a GUID, parsing stops here: protocolVersion and vendorId may already be
			// replaced, while key, the names, the policies and federationId keep their earlier
			// values.
			if (guidValue == null) {
				LOG.error(new StringBuilder().append("Mandatory parameter ").append(InlineQosParameters.nameOf(80)).append(" is missing from ChannelBuffer.").toString());
				return;
			}
			else {
				this.key = new BuiltinTopicKeyImpl(((Guid) guidValue.getValue()).getBytes());
				inlineQos.remove(80L);
			}
			
			pv = inlineQos.get(98L);
			if (pv != null) {
				this.participant_name = (String) pv.getValue();
				inlineQos.remove(98L);
			}
			
			pv = inlineQos.get(32776L);
			if (pv != null) {
				this.node_name = (String) pv.getValue();
				inlineQos.remove(32776L);
			}
			
			pv = inlineQos.get(32777L);
			if (pv != null) {
				this.exec_name = (String) pv.getValue();
				inlineQos.remove(32777L);
			}
			
			pv = inlineQos.get(32779L);
			if (pv != null) {
				// The integer written by getSerializedPayload from serviceType.value() is turned
				// back into the enum.
				this.serviceType = TraceCategory.fromInteger((Integer) pv.getValue());
				inlineQos.remove(32779L);
			}
			
			pv = inlineQos.get(32780L);
			if (pv != null) {
				this.entity_factory = (EntityFactory) pv.getValue();
				inlineQos.remove(32780L);
			}
			
			pv = inlineQos.get(32781L);
			if (pv != null) {
				this.watchdog_scheduling = (SchedulingPolicy) pv.getValue();
				inlineQos.remove(32781L);
			}
			
			pv = inlineQos.get(32782L);
			if (pv != null) {
				this.listener_scheduling = (SchedulingPolicy) pv.getValue();
				inlineQos.remove(32782L);
			}
			
			Object o = guidValue.getValue();
			Guid g = (Guid) o;

			// Uses vendorId from this payload, or its earlier value if PID 22 was absent, together
			// with the GUID's bytes.
			this.federationId = formatFederationId(vendorId, g.getBytes());
		}
	}


	/**
	 * Builds the same 12-byte, fixed-id GUID that getSerializedPayload writes, from the first
	 * three ints of kv.
	 */
	private static Guid keyToStruct(BuiltinTopicKey kv) {
		int [] keyValue = kv.getValue();

		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.putInt(keyValue[0]);
		bb.putInt(keyValue[1]);
		bb.putInt(keyValue[2]);

		return new Guid(bb.array(), 449);
	}
	
	@Override
	public final ServiceEnvironment getEnvironment() {
		// Returns the factory's shared environment rather than a per-instance one.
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
	public final SchedulingPolicy getWatchdogScheduling() {
		return this.watchdog_scheduling;
	}

	@Override
	public final SchedulingPolicy getListenerScheduling() {
		return this.listener_scheduling;
	}

	@Override
	public final void copyFrom(CMParticipantData other) {
		this.key = other.getKey();
		this.participant_name = other.getParticipantName();
		this.node_name = other.getNodeName();
		this.exec_name = other.getExecName();
		this.serviceType = other.getServiceType();
		this.entity_factory = other.getEntityFactory();
		this.watchdog_scheduling = other.getWatchdogScheduling();
		this.listener_scheduling = other.getListenerScheduling();

	}

	@Override
	public final CMParticipantData clone() {
		// Builds the copy through the key-based constructor, so its federationId comes from the
		// new instance's own inherited vendorId; statusInfo and protocolVersion are not passed
		// along.
		return new ParticipantData3(this.key, this.participant_name, this.node_name, 
				this.exec_name, this.entity_factory, this.watchdog_scheduling, 
				this.listener_scheduling, this.serviceType);
	}

	@Override
	public final TraceCategory getServiceType() {
		return this.serviceType;
	}

	@Override
	public final String federationId() {
		return this.federationId;
	}

}
