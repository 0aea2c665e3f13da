/*
 * Holds one participant's description and converts it to and from a parameter-list payload. The
 * buffer constructor sets defaults and then lets readPayload overwrite them with whatever
 * parameters arrive. The value constructors take the fields directly. Both paths compute
 * federationId from the vendor id and the participant's prefix bytes. getSerializedPayload writes
 * the header, protocol version, vendor id, GUID and process id, plus only those optional fields
 * that differ from their defaults, so on reading any omitted field keeps its default.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.GuidCodec;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterIds;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.EntityFactoryPolicy;
import com.quavivex.cafe.ddsi.policy.SchedulingPolicies;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.SystemUtils;
import com.quavivex.cafe.ddsi.utils.TraceCategory;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

/**
 * Participant data holding the participant's key, names, service type, process id, entity factory and
 * scheduling policies, serialized to and read from a parameter list payload.
 */
public final class BuiltinParticipantData extends GuidDiscoveredData implements CMParticipantData, Participant
{
    private static final long serialVersionUID = 4235419428242101903L;
    
    /**
     * Used for warnings about unsupported encapsulation schemes and for the error when the GUID
     * parameter is missing.
     */
    private static final Logger LOG = Loggers.msgsLogger;
    
    /**
     * Default value for the three names, and in getSerializedPayload the marker that a name is
     * left out of the payload.
     */
    private static final String EMPTY_STRING = "";

	private BuiltinTopicKey key;
	private String participant_name;
	private String node_name;
	private String exec_name;
	private TraceCategory serviceType;
	private EntityFactory entity_factory;
	private SchedulingPolicy watchdog_scheduling, listener_scheduling;
	/**
	 * Hex text built by formatFederationId. It is null when the vendor id or the key bytes are
	 * null, and it stays unset if readPayload returns before reaching it.
	 */
	private String federationId;
	/**
	 * Starts as this process's id in every constructor and is replaced by the received value when
	 * parameter 32778 is present.
	 */
	private int    processId;
	
	
	
	/**
	 * Defaults are set before reading so that any optional parameter missing from the buffer keeps
	 * them. If the GUID parameter is absent, readPayload returns early and key and federationId
	 * stay null.
	 */
	public BuiltinParticipantData(ChannelBuffer buffer)
	{
	    participant_name    = EMPTY_STRING;
	    node_name           = EMPTY_STRING;
        exec_name           = EMPTY_STRING;
        serviceType         = TraceCategory.NONE;
	    entity_factory      = new EntityFactoryPolicy();
	    watchdog_scheduling = new SchedulingPolicies.SchedulingPriorityPolicy();
	    listener_scheduling = new SchedulingPolicies.SchedulingClassPolicy();
	    processId = SystemUtils.Instance().getProcessId();
	    readPayload(buffer);
	}
	
	/**
	 * The key must not be null, because its ints feed federationId. A null or empty exec_name
	 * falls back to the local executable name. federationId uses the inherited vendorId as it
	 * stands during construction, and a null vendorId gives a null federationId.
	 */
	public BuiltinParticipantData(BuiltinTopicKey key, String participant_name, String node_name, String exec_name, EntityFactory f, SchedulingPolicy wdsched, SchedulingPolicy lisched, TraceCategory servicetype)
	{
		this.key                = key; 
		this.participant_name   = participant_name;
		this.node_name          = node_name; 
		if ((exec_name != null) && !exec_name.isEmpty()) {
		    this.exec_name      = exec_name; 
		} else {
		    this.exec_name      = SystemUtils.Instance().getExecName();
		}
		this.serviceType        = servicetype;
		this.entity_factory     = f;
		this.watchdog_scheduling= wdsched;
		this.listener_scheduling= lisched;
		byte [] vendorId = this.vendorId;
		federationId = federationIdFromKey(vendorId, key.getValue());
		processId = SystemUtils.Instance().getProcessId();
	}
	
	public BuiltinParticipantData(GUID_t participantKey, String participant_name, String node_name, String exec_name, EntityFactory f, SchedulingPolicy wdsched, SchedulingPolicy lisched, TraceCategory servicetype)
	{
		// Only the prefix of participantKey is used to build the key.
		this (new BuiltinParticipantKey(participantKey.getGuidPrefix()), participant_name, node_name, exec_name, f, wdsched, lisched, servicetype);
	}
	
	private static String federationIdFromKey(byte[] vendorId, int[] k) {
        // Each int takes four bytes in ByteBuffer's default big-endian order. For example,
        // {0x01020304, 0x05060708, …} becomes bytes 01 02 03 04 05 06 07 08, which
        // formatFederationId then renders.
        ByteBuffer bufhelper = ByteBuffer.allocate(k.length << 2);
        IntBuffer intwrapper = bufhelper.asIntBuffer();
        intwrapper.put(k);
        byte [] key = bufhelper.array();        
        return formatFederationId(vendorId, key);
	    
	}
	
	/**
	 * Returns null when either array is null. Otherwise it renders each byte as two lowercase hex
	 * digits. With bytes 01..08, the eight-byte form is "01020304:05060708" and the four-byte form
	 * is "01020304". The key must hold at least keylen bytes.
	 */
	private static String formatFederationId(byte[] vendorId, byte[] key)
	{
	    String result = null;
	    if ((vendorId != null) && (key != null)) {
	        // The enterprise vendor gets the short id, every other vendor the full id
	        int keylen = 8;
	        if (vendorId[0] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[0] && vendorId[1] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[1]) {
	            keylen = 4;
	        }
	        StringBuilder strb = new StringBuilder();
	        for (int i = 0; i < keylen; i++) {
	            String seperator = "";
	            // i == 3 puts the colon after the fourth byte, and only in the eight-byte form.
	            if (keylen == 8 && i == 3) {
	                seperator = ":";
	            }
	            String octstr = String.format("%02x" + seperator, key[i]);
	            strb.append(octstr);
	        }
	        result = strb.toString();
	    }
	    return result;
	}
	
	/**
	 * Returns null unless statusInfo is -1, and builds a new buffer on each call. After the
	 * header, each field is a parameter id short followed by the value its codec writes.
	 */
	@Override
	public final ChannelBuffer getSerializedPayload() {
		if (statusInfo == -1) {
			DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
			/* encapsulation scheme in the buffer's byte order, followed by two option bytes */
			buffer.writeByte(0x00);
			// The scheme byte is 3 for a little-endian buffer and 2 otherwise. These match the
			// PL_CDR_LE and PL_CDR_BE cases in readPayload, so the reader reads the values in the
			// byte order they were written in.
			buffer.writeByte(buffer.order()==ByteOrder.LITTLE_ENDIAN?3:2);
			buffer.writeShort(0x0000);
			/* writing protocolVersion */
			buffer.writeShort(21);
			ShortBytesSerializer.getInstance().write(buffer, protocolVersion);

			/* writing vendorId */
			buffer.writeShort(22);
			ShortBytesSerializer.getInstance().write(buffer, vendorId);


			/* writing guid */
			buffer.writeShort(80);
	    	GuidCodec codec = GuidCodec.getInstance();
	    	int[] k = key.getValue();
	    	GUID_t guid;
	    	// The GUID prefix is the key's first three ints written big-endian into 12 bytes, so
	    	// the key's value array must hold at least three ints.
	    	ByteBuffer bfr = ByteBuffer.allocate(12);
	    	bfr.putInt(k[0]);
	    	bfr.putInt(k[1]);
	    	bfr.putInt(k[2]);
	    	guid = new GUID_t(bfr.array(), 449);
			codec.write(buffer, guid);

			
			/* writing participant name */
			if(!EMPTY_STRING.equals(participant_name)) {
				buffer.writeShort(98);
				StringCodec.getInstance().write(buffer, participant_name);
			}
			/* writing node name */
			if(!EMPTY_STRING.equals(node_name)) {
				buffer.writeShort(32776);
				StringCodec.getInstance().write(buffer, node_name);
			}
			/* writing exec name */
			if(!EMPTY_STRING.equals(exec_name)) {
				buffer.writeShort(32777);
				StringCodec.getInstance().write(buffer, exec_name);
			}
			/* writing servicetype */
			if(serviceType != TraceCategory.NONE) {
				buffer.writeShort(32779);
				IntegerCodec.getInstance().write(buffer, serviceType.value());
			}
			/* writing process id */
			buffer.writeShort(32778);
			IntegerCodec.getInstance().write(buffer, processId);
				
			// Writing entityfactory	
			TLongObjectMap paramsMap = new TLongObjectHashMap();
			if ((entity_factory != null) && !(entity_factory.isAutoEnableCreatedEntities())) {
							paramsMap.put(32780L, new TypedParameter<Object>(32780, entity_factory));
			}
			
			// Writing watchdog scheduling
			if ((watchdog_scheduling != null) && !((watchdog_scheduling.getPriority() == 0) && (watchdog_scheduling.getPriorityKind().compareTo(com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy.PriorityKind.PRIORITY_RELATIVE) == 0) && (watchdog_scheduling.getSchedulingClass().compareTo(com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy.SchedulingClass.SCHEDULE_DEFAULT) == 0))) {
				paramsMap.put(32781L, new TypedParameter<Object>(32781, watchdog_scheduling));
			}
			
			// Writing listener scheduling
			if ((listener_scheduling != null) && !((listener_scheduling.getPriority() == 0) && (listener_scheduling.getPriorityKind().compareTo(com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy.PriorityKind.PRIORITY_RELATIVE) == 0) && (listener_scheduling.getSchedulingClass().compareTo(com.quavivex.cafe.ddsi.core.policy.SchedulingPolicy.SchedulingClass.SCHEDULE_DEFAULT) == 0))) {
				paramsMap.put(32782L, new TypedParameter<Object>(32782, listener_scheduling));
			}
			
			/* writing sending parameters to the buffer */
			ParameterListCodec.writeParameters(buffer, paramsMap.valueCollection());	
			
			return buffer;
		}

		return null;
	}

	/**
	 * Expects an array-backed buffer positioned at the two encapsulation bytes. The content view
	 * wraps the backing array starting after the two option bytes, so the source's reader index
	 * only moves past the first two bytes. Unsupported schemes are logged and leave every field
	 * unchanged.
	 */
	public final void readPayload(ChannelBuffer buffer)
	{
		if (buffer != null) {
			byte encapType0 = buffer.readByte();
			byte encapType1 = buffer.readByte();
			switch (encapType0) {
			case 0x00: /* encapsulation type : CDR */
				ChannelBuffer contentBuffer;
				switch (encapType1) {
				case 0x00: //CDR_BE
					contentBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes()-2);
					break;
				case 0x01: //CDR_LE
					contentBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes()-2);
					break;
				case 0x02: //PL_CDR_BE
					contentBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes()-2);
					break;
				case 0x03: //PL_CDR_LE
					contentBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, buffer.array(), buffer.arrayOffset() + buffer.readerIndex() + 2, buffer.readableBytes()-2);
					break;
				default:
					LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", 
						String.format("0x%02X%02X", encapType0, encapType1));
					return;
				}
				// Each recognized parameter is removed from the map once applied. Parameters with
				// other ids stay in the map and are not used.
				TLongObjectMap<TypedParameter<?>> parameterList = ParameterListCodec.readParameterList(contentBuffer);
			
			// Protocol version and vendor id are applied before the GUID, so the federationId
			// computed below uses the received vendor id. If parameter 22 is absent, the previous
			// vendorId stays.
			TypedParameter<?> param = (TypedParameter<?> )parameterList.get(21L);
			if(param != null) {
				this.protocolVersion = (byte[])param.getValue();
				parameterList.remove(21L);
			}
			param = (TypedParameter<?> )parameterList.get(22L);
			if(param != null) {
				this.vendorId = (byte[])param.getValue();
				parameterList.remove(22L);
			}

			GUID_t guid;
			param = (TypedParameter<?> )parameterList.get(80L);
			if(param != null) {
				guid = (GUID_t) param.getValue();
    			this.key = new BuiltinParticipantKey(guid.getGuidPrefix());
				parameterList.remove(80L);
				
			} else {
				// Returning here skips the names, policies, federationId and processId, which keep
				// their earlier values.
				LOG.error("Mandatory parameter " + ParameterIds.describeId(80) + " is missing from ChannelBuffer.");
				return;
			}			
			param = (TypedParameter<?> )parameterList.get(98L);
			if(param != null) {
				this.participant_name = (String) param.getValue();
				parameterList.remove(98L);
			}
			param = (TypedParameter<?> )parameterList.get(32776L);
			if(param != null) {
				this.node_name = (String) param.getValue();
				parameterList.remove(32776L);
			}
			param = (TypedParameter<?> )parameterList.get(32777L);
			if(param != null) {
				this.exec_name = (String) param.getValue();
				parameterList.remove(32777L);
			}
			param = (TypedParameter<?> )parameterList.get(32779L);
			if(param != null) {
				this.serviceType = TraceCategory.fromValue((Integer) param.getValue());
				parameterList.remove(32779L);
			}
			param = (TypedParameter<?> )parameterList.get(32780L);
			if(param != null) {
				this.entity_factory = (EntityFactory) param.getValue();
				parameterList.remove(32780L);
			}
			param = (TypedParameter<?> )parameterList.get(32781L);
			if(param != null) {
				this.watchdog_scheduling = (SchedulingPolicy) param.getValue();
				parameterList.remove(32781L);
			}
			param = (TypedParameter<?> )parameterList.get(32782L);
			if(param != null) {
				this.listener_scheduling = (SchedulingPolicy) param.getValue();
				parameterList.remove(32782L);
			}
			
			// Uses the received GUID's prefix bytes directly rather than repacking the key's ints,
			// but formats them the same way as the value constructors.
			federationId = formatFederationId(vendorId, guid.getGuidPrefix());
			
			param = (TypedParameter<?> )parameterList.get(32778L);
			if(param != null) {
				this.processId = (Integer) param.getValue();
				parameterList.remove(32778L);
			}
			break;
			
			default:
				LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapType0, encapType1));
			}
		}
	}
	
	/**
	 * Builds a GUID whose 12-byte prefix holds the key's first three ints. This is the same layout
	 * getSerializedPayload writes.
	 */
	private static GUID_t guidFromKey(BuiltinTopicKey k) 
	{
		int [] bti = k.getValue();
    	ByteBuffer bb = ByteBuffer.allocate(12);
    	bb.putInt(bti[0]);
    	bb.putInt(bti[1]);
    	bb.putInt(bti[2]);
    	GUID_t guid = new GUID_t(bb.array(), 449);
		return guid;
	}
	
	/**
	 * The environment comes from the participant factory and is the same for every instance.
	 */
	public final ServiceEnvironment getEnvironment() {
		return DDSIParticipantFactory.getServiceEnvironment();
	}
	
	public final BuiltinTopicKey getKey() { return key; }
	
    public final String getParticipantName() { return participant_name; }
	
	public final String getNodeName() { return node_name; }
	
	public final String getExecName() { return exec_name; }
	
	public final TraceCategory getServiceType() { return serviceType; }
	
	public final EntityFactory getEntityFactory() { return entity_factory; }
	
	public final SchedulingPolicy getWatchdogScheduling() { return watchdog_scheduling; }
	
	public final SchedulingPolicy getListenerScheduling() { return listener_scheduling; }
	
	public final int getProcessPid() { return processId; }
	
	public final String federationId() {
	    return federationId;
	}
	
	/**
	 * Copies references, so the key and policy objects are shared with data. federationId,
	 * protocolVersion and vendorId keep their current values.
	 */
	public final void copyFrom(CMParticipantData data) {
		key = data.getKey();
		participant_name = data.getParticipantName();
		node_name = data.getNodeName();
		exec_name = data.getExecName();
		processId = data.getProcessPid();
		serviceType = data.getServiceType();
		entity_factory = data.getEntityFactory();
		watchdog_scheduling = data.getWatchdogScheduling();
		listener_scheduling = data.getListenerScheduling();
	}
	
	/**
	 * Going through the constructor recomputes federationId; processId is copied from this one.
	 * An empty exec name becomes the local one.
	 */
	public final CMParticipantData clone() {
		// The key and policy objects are passed by reference, so the clone shares them with this
		// instance.
		BuiltinParticipantData clone = new BuiltinParticipantData(key, participant_name, node_name, exec_name, entity_factory, watchdog_scheduling, listener_scheduling, serviceType);
		clone.processId = processId;
		return clone;
	}

}
