/*
 * Holds the discovery description of a participant and converts it to and from a parameter-list
 * payload. getSerializedPayload writes an encapsulation header, then the protocol version, vendor
 * id and participant GUID. It then writes the names and service type that differ from their
 * defaults, the process id, and the non-default QoS settings as a parameter list. readPayload
 * reverses this for the payload constructor, which first sets defaults so that absent parameters
 * keep them. federationId is derived from the vendor id and the participant key's bytes, both in
 * the key-based constructor and after a payload is read.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.Scheduling;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.IntSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParticipantGuidSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;
import com.quavivex.cafe.ddsi.policy.EntityFactoryImpl;
import com.quavivex.cafe.ddsi.policy.SchedulingImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.ServiceType;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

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

public class CMParticipantDataImpl extends EntityDiscoveredData implements  
        BuiltinTopicData, CMParticipantData {
    private static final long serialVersionUID = 4235419428242101903L;
    private static final Logger LOG = Loggers.LOGGER_MESSAGES; 
    private static final String EMPTY_STRING = "";
    /**
     * Participant key; its first three ints carry the 12-byte GUID prefix that serialization
     * writes and reading restores.
     */
    private BuiltinTopicKey key;
    private String participant_name;
    private String node_name;
    private String exec_name;
    private ServiceType serviceType;
    private EntityFactory entity_factory;
    private Scheduling watchdog_scheduling;
    private Scheduling listener_scheduling;
    /**
     * Hex string from buildFederationId; null when the vendor id or key bytes were null at build
     * time, or when payload reading stopped before the GUID step.
     */
    private String federationId;
    /**
     * Starts as this process's id in both constructors; a payload replaces it only when it carries
     * PID_QUAVIVEX_PROCESS_ID.
     */
    private int processId;
    
    public CMParticipantDataImpl(ChannelBuffer serializedPayload) {
        // Defaults set before reading so that any parameter the payload lacks keeps its value
        // here; getSerializedPayload leaves out empty names and ServiceType.NONE, so those read
        // back unchanged.
        this.participant_name = EMPTY_STRING;
        this.node_name = EMPTY_STRING;
        this.exec_name = EMPTY_STRING;
        this.serviceType = ServiceType.NONE;
        this.entity_factory = new EntityFactoryImpl();
        this.watchdog_scheduling = new SchedulingImpl.WatchdogScheduling();
        this.listener_scheduling = new SchedulingImpl.ListenerScheduling();
        this.processId = SystemUtils.Instance().getProcessId();
        // Runs last so the defaults above survive for every parameter the payload lacks; if
        // reading stops early on a bad header or a missing GUID, key and federationId stay null.
        this.readPayload(serializedPayload);
    }
    
    public CMParticipantDataImpl(  BuiltinTopicKey key, 
                             String participant_name, 
                             String node_name,
                             String exec_name,
                             EntityFactory entity_factory,
                             Scheduling watchdog_scheduling,
                             Scheduling listener_scheduling,
                             ServiceType serviceType) {
        this.key = key;
        this.participant_name = participant_name;
        this.node_name = node_name;

        // Falls back to the name of the current executable when none is given.
        if (null != exec_name && !exec_name.isEmpty()) {
            this.exec_name = exec_name;
        } else {
            this.exec_name = SystemUtils.Instance().getExecName();
        }
        this.serviceType = serviceType;
        this.entity_factory = entity_factory; 
        this.watchdog_scheduling = watchdog_scheduling;
        this.listener_scheduling = listener_scheduling;
        // key must be non-null since its values are read here; vendorId is the inherited field as
        // it stands during construction, and a null there leaves federationId null.
        this.federationId = buildFederationId(vendorId, key.getValue());
        this.processId = SystemUtils.Instance().getProcessId();
    }
    
    public CMParticipantDataImpl(  GUID_t guid, 
                                 String participant_name, 
                                 String node_name,
                                 String exec_name,
                                 EntityFactory entity_factory,
                                 Scheduling watchdog_scheduling,
                                 Scheduling listener_scheduling,
                                 ServiceType serviceType) {
        // Keeps only the GUID prefix; the entity id part of guid is dropped, and serialization
        // later writes ENTITYID_PARTICIPANT in its place.
        this( new BuiltinTopicKeyImpl(guid.getGuidPrefix()),
                participant_name, 
                node_name, 
                exec_name,
                entity_factory, 
                watchdog_scheduling,                 
                listener_scheduling,
                serviceType);
    }
    
    /**
     * Packs each int into four big-endian bytes, ByteBuffer's default order, so a key starting
     * {0x0a0b0c0d, 0x01020304} becomes bytes 0a 0b 0c 0d 01 02 03 04; the eight-byte form needs at
     * least two ints.
     */
    private String buildFederationId(byte[] vendorId, int[] value) {
        byte[] byteValue = null;
        ByteBuffer bb = ByteBuffer.allocate(value.length * 4);
        IntBuffer intBuffer = bb.asIntBuffer();
        intBuffer.put(value);
        byteValue = bb.array();
        return buildFederationId(vendorId, byteValue); 
    }

    /**
     * vendorId needs at least two bytes and value at least 4 or 8, or indexing throws; a null for
     * either returns null.
     */
    private String buildFederationId(byte[] vendorId, byte[] value) {
        if (vendorId != null && value != null) {
            // Enterprise vendor ids use the first 4 bytes, others the first 8 split by ':'
            int bytesToProcess = vendorId[0] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[0] && vendorId[1] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[1] ? 4 : 8;
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < bytesToProcess; ++i)
                hex.append(String.format("%02x" + (bytesToProcess == 8 && i == 3 ? ":" : ""), value[i]));
            return hex.toString();
        }
        return null;
    }
    
    
    /*
     * ----------------------------------------------------------------------- 
     * ------------------------- BuiltinTopicData ---------------------------- 
     * -----------------------------------------------------------------------
     */
    @Override
    public ChannelBuffer getSerializedPayload() { 
        // Any statusInfo other than -1 yields null instead of a payload, so callers must handle
        // null.
        if (statusInfo != -1) // DataLifecycle
            return null;

        // The capacity of 100 is only a starting size; the dynamic buffer grows as parameters are
        // written.
        DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);

        // --- encoding scheme (PL_CDR_LE : PL_CDR_BE)
        buffer.writeByte(0);
        // The scheme byte follows the buffer's own byte order, which also governs every short and
        // int written below, so a reader can pick the same order from it; the zero short after it
        // is the options field.
        buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 3 : 2);
        buffer.writeShort(0);

        // --- ProtocolVersion
        buffer.writeShort(PID.PID_PROTOCOL_VERSION);
        // Each parameter is a PID short followed by whatever the serializer writes for its value.
        ProtocolVersionSerializer.GetInstance().write(buffer, this.protocolVersion);

        // --- Vendor ID
        buffer.writeShort(PID.PID_VENDORID);
        // The vendor id is written with the same serializer as the protocol version.
        ProtocolVersionSerializer.GetInstance().write(buffer, this.vendorId);

        // --- PID_PARTICIPANT_GUID
        buffer.writeShort(PID.PID_PARTICIPANT_GUID);
        // The GUID is rebuilt from the key's first three ints plus ENTITYID_PARTICIPANT;
        // readPayload turns it back into a key from the prefix alone.
        ParticipantGuidSerializer.GetInstance().write(buffer, CMParticipantDataImpl.builtinTopicKeyToParticipantGUID(this.key));

        // --- PID_PARTICIPANT_NAME
        if (!EMPTY_STRING.equals(this.participant_name)) {
            // An empty name is left out, and readPayload then keeps its empty-string default, so
            // it reads back as empty.
            buffer.writeShort(PID.PID_ENTITY_NAME);
            StringSerializer.GetInstance().write(buffer, this.participant_name);
        }
            

        // --- PID_NODE_NAME
        if (!EMPTY_STRING.equals(this.node_name)) {
            buffer.writeShort(PID.PID_QUAVIVEX_NODE_NAME);
            StringSerializer.GetInstance().write(buffer, this.node_name);
        }
            
        // --- EXEC_NAME
        if (!EMPTY_STRING.equals(this.exec_name)) {
            buffer.writeShort(PID.PID_QUAVIVEX_EXEC_NAME);
            StringSerializer.GetInstance().write(buffer, this.exec_name);
        }

        // --- SERVICE_TYPE
        if (this.serviceType != ServiceType.NONE) {
            // ServiceType.NONE is omitted and is also the default a reader starts from.
            buffer.writeShort(PID.PID_QUAVIVEX_SERVICE_TYPE);
            IntSerializer.GetInstance().write(buffer, this.serviceType.value());
        }

        // PROCESS_ID            
        buffer.writeShort(PID.PID_QUAVIVEX_PROCESS_ID);
        // The process id is written every time, unlike the optional fields above.
        IntSerializer.GetInstance().write(buffer, this.processId);
        
        //------ QoS ---------------------------------------------------------
        TLongObjectHashMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
        
        // --- PID_ENTITY_FACTORY
        if(this.entity_factory != null && !this.entity_factory.isAutoEnableCreatedEntities()) {
            // Written only when auto-enable is off; a reader that finds no such parameter keeps
            // the EntityFactoryImpl its constructor created.
            QoS.put(PID.PID_QUAVIVEX_ENTITY_FACTORY, new Parameter<EntityFactory>(PID.PID_QUAVIVEX_ENTITY_FACTORY, this.entity_factory));
        }
                
        // --- WATCHDOG_SCHEDULING
        if(this.watchdog_scheduling != null && 
                        (this.watchdog_scheduling.getPriority()!=0 ||
                        this.watchdog_scheduling.getSchedulingPriorityKind().compareTo(Scheduling.SchedulingPriorityKind.PRIORITY_RELATIVE)!=0 ||
                        this.watchdog_scheduling.getSchedulingClassKind().compareTo(Scheduling.SchedulingClassKind.SCHEDULE_DEFAULT)!=0))
        {
            // Written only when priority, priority kind or class kind differs from 0,
            // PRIORITY_RELATIVE or SCHEDULE_DEFAULT; the listener block below uses the same test.
            QoS.put(PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING, new Parameter<Scheduling>(PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING, this.watchdog_scheduling));
        }
        
        // --- LISTENER_SCHEDULING
        if(this.listener_scheduling != null && 
                        (this.listener_scheduling.getPriority()!=0 ||
                        this.listener_scheduling.getSchedulingPriorityKind().compareTo(Scheduling.SchedulingPriorityKind.PRIORITY_RELATIVE)!=0 ||
                        this.listener_scheduling.getSchedulingClassKind().compareTo(Scheduling.SchedulingClassKind.SCHEDULE_DEFAULT)!=0))
        {
            QoS.put(PID.PID_QUAVIVEX_LISTENER_SCHEDULING, new Parameter<Scheduling>(PID.PID_QUAVIVEX_LISTENER_SCHEDULING, this.listener_scheduling));
        }
                
        // Closes the payload with the QoS parameter list; an empty map still goes through this
        // call.
        ParameterListSerializer.write(buffer, QoS.valueCollection());
        
        return buffer;
    }
        
    /**
     * Expects a buffer positioned at the two scheme bytes and backed by an array, since the rest
     * is wrapped from payload.array(); a null payload leaves every field as it was.
     */
    public void readPayload(ChannelBuffer payload) {
        
        if (payload != null) {
            // --- EncodingScheme
            byte encapsulationScheme1 = payload.readByte(); 
            // These two reads move payload's reader index by two; the rest is parsed from a
            // wrapped view, so payload's index stays just past these bytes.
            byte encapsulationScheme2 = payload.readByte(); 
            if(encapsulationScheme1 != 0x00)
            {
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
                return;
            }
            ChannelBuffer buffer = null;
            // Plain CDR and parameter-list schemes are handled alike: the second byte only picks
            // the byte order, so 00 03 selects little-endian, and the content is always parsed as
            // a parameter list.
            switch (encapsulationScheme2) {
                case 0: // CDR_BE
                    // The offset skips the two option bytes after the scheme bytes, and the view
                    // shares payload's array rather than copying it.
                    buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
                    break;
                case 1: // CDR_LE
                    buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
                    break;
                case 2: // PL_CDR_BE
                    buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
                    break;
                case 3: // PL_CDR_LE
                    buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2, payload.readableBytes() - 2);
                    break;
                default: 
                    LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}", String.format("0x%02X%02X", encapsulationScheme1, encapsulationScheme2));
                    return;
            }

            // Each parameter the method recognizes is fetched below by its PID and then removed
            // from this map.
            TLongObjectMap<Parameter<?>> params = ParameterListSerializer.read(buffer, true);

            // --- PID_PROTOCOL_VERSION
            Parameter<byte[]> pv = (Parameter<byte[]>)params.get(PID.PID_PROTOCOL_VERSION);
            if (pv != null) {
                this.protocolVersion = pv.getValue();
                params.remove(PID.PID_PROTOCOL_VERSION);
            }

            // --- PID_VENDOR_ID --
            Parameter<byte[]> vi = (Parameter<byte[]>)params.get(PID.PID_VENDORID);
            if (vi != null) {
                this.vendorId = vi.getValue();
                params.remove(PID.PID_VENDORID);
            }

            // --- PID_PARTICIPANT_GUID --
            Parameter<GUID_t> pg = (Parameter<GUID_t>)params.get(PID.PID_PARTICIPANT_GUID);
            if (pg != null)  {
                GUID_t pguid = pg.getValue();
                this.key = new BuiltinTopicKeyImpl(pguid.getGuidPrefix());
                params.remove(PID.PID_PARTICIPANT_GUID);
            } else {
                // Without the GUID the method stops here: protocolVersion and vendorId may already
                // be set, but key, federationId and every later field keep their prior values.
                LOG.error("Mandatory parameter " + PID.getParameterIdToString(PID.PID_PARTICIPANT_GUID) + " is missing from ChannelBuffer.");
                return;
            }
            
            // --- PID_PARTICIPANT_NAME
            Parameter<String> en = (Parameter<String>)params.get(PID.PID_ENTITY_NAME);
            if (en != null)  {
                this.participant_name = en.getValue();
                params.remove(PID.PID_ENTITY_NAME);
            }
            // --- PID_NODE_NAME
            Parameter<String> nn = (Parameter<String>)params.get(PID.PID_QUAVIVEX_NODE_NAME);
            if (nn != null)  {
                this.node_name = nn.getValue();
                params.remove(PID.PID_QUAVIVEX_NODE_NAME);
            }
            
            // --- PID_EXEC_NAME
            Parameter<String> exn = (Parameter<String>)params.get(PID.PID_QUAVIVEX_EXEC_NAME);
            if (exn != null)  {
                this.exec_name = exn.getValue();
                params.remove(PID.PID_QUAVIVEX_EXEC_NAME);
            }
            // --- SERVICE_TYPE
            Parameter<Integer> st = (Parameter<Integer>)params.get(PID.PID_QUAVIVEX_SERVICE_TYPE);
            if (st != null)  {
                // Turns the int written from serviceType.value() back into a ServiceType.
                this.serviceType = ServiceType.fromInteger(st.getValue());
                params.remove(PID.PID_QUAVIVEX_SERVICE_TYPE);
            }
                    
            // ------ QoS --------------------------------------

            // --- PID_ENTITY_FACTORY
            Parameter<EntityFactory> ent = (Parameter<EntityFactory>)params.get(PID.PID_QUAVIVEX_ENTITY_FACTORY);
             if (ent != null) {
                 this.entity_factory = ent.getValue();
                 params.remove(PID.PID_QUAVIVEX_ENTITY_FACTORY);
             }
                    
             // --- WATCHDOG_SCHEDULING
             Parameter<Scheduling> wds = (Parameter<Scheduling>)params.get(PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING);
             if (wds != null) {
                 this.watchdog_scheduling = wds.getValue();
                 params.remove(PID.PID_QUAVIVEX_WATCHDOG_SCHEDULING);
             }
                    
             // --- LISTENER_SCHEDULING
             Parameter<Scheduling> lss = (Parameter<Scheduling>)params.get(PID.PID_QUAVIVEX_LISTENER_SCHEDULING);
             if (lss != null) {
                 this.listener_scheduling = lss.getValue();
                 params.remove(PID.PID_QUAVIVEX_LISTENER_SCHEDULING);
             }
            
             // Computed after vendorId has been read, so the enterprise check uses the sender's
             // vendor id when one was sent; the prefix bytes are used directly, without the int
             // packing of the key-based path.
             this.federationId = buildFederationId(this.vendorId, pg.getValue().getGuidPrefix());
             
             Parameter<Integer> pid = (Parameter<Integer>)params.get(PID.PID_QUAVIVEX_PROCESS_ID);
             if(pid != null) {
                 // Without this parameter processId keeps the local id set by the constructor.
                 this.processId = pid.getValue().intValue();
                 params.remove(PID.PID_QUAVIVEX_PROCESS_ID);
             }
        }
    }
    
    /**
     * key must be non-null with at least three ints; each is written big-endian into the 12-byte
     * prefix, so {1,2,3} becomes 00 00 00 01 00 00 00 02 00 00 00 03.
     */
    private static GUID_t builtinTopicKeyToParticipantGUID(BuiltinTopicKey key) {
      int[] value = key.getValue();
      ByteBuffer bb = ByteBuffer.allocate(12);
      bb.putInt(value[0]);
      bb.putInt(value[1]);
      bb.putInt(value[2]);
      return new GUID_t(bb.array(), EntityId_t.ENTITYID_PARTICIPANT);
    }

    /* ----------------------------------------------------------------------
     * ----------------  Entity & CMParticipant interface -------------------
     * ---------------------------------------------------------------------- 
     */
    @Override
    public ServiceEnvironment getEnvironment() {
        // Every instance reports the factory's shared service environment.
        return DDSIParticipantFactory.getServiceEnvironment();
    }
    
    /* ----------------------------------------------------------------------
     * ---------------------  Local Entity interface ------------------------
     * ---------------------------------------------------------------------- 
     */
    @Override
    public String getNodeName() {
        
        return this.node_name;
    }

    @Override
    public String getExecName() {
        
        return this.exec_name;
    }
    
    /*
     * ----------------------------------------------------------------------- 
     * ----------------------------- CMParticipant --------------------------- 
     * -----------------------------------------------------------------------
     */
    @Override
    public BuiltinTopicKey getKey() {

        return this.key;
    }

    @Override
    public String getParticipantName() {

        return this.participant_name;
    }

    @Override
    public EntityFactory getEntityFactory() {
        
        return this.entity_factory;
    }

    @Override
    public Scheduling getWatchdogScheduling() {
        
        return this.watchdog_scheduling;
    }
    
    @Override
    public Scheduling getListenerScheduling() {
        
        return this.listener_scheduling;
    }
    
    @Override
    public void copyFrom(CMParticipantData src) {
        // Copies the participant fields from src, but leaves federationId and the inherited
        // protocol version, vendor id and status info as they were.
        this.key = src.getKey();
        this.participant_name = src.getParticipantName();
        this.node_name = src.getNodeName();
        this.exec_name = src.getExecName();
        this.processId = src.getProcessPid();
        
        this.serviceType = src.getServiceType();
        this.entity_factory = src.getEntityFactory();
        this.watchdog_scheduling = src.getWatchdogScheduling();
        this.listener_scheduling = src.getListenerScheduling();
    }
    
    @Override
    public CMParticipantData clone() {
        // Goes through the constructor, so federationId is recomputed there rather than copied;
        // processId is copied afterwards. An empty exec_name also becomes the current executable name.
        CMParticipantDataImpl copy = new CMParticipantDataImpl(
                this.key,
                this.participant_name,
                this.node_name,
                this.exec_name,
                this.entity_factory,
                this.watchdog_scheduling,
                this.listener_scheduling,
                this.serviceType);
        copy.processId = this.processId;
        return copy;
    }
    
    @Override
    public ServiceType getServiceType() {
        return this.serviceType;
    }
    
    @Override	
    public String federationId() {
        return this.federationId;
    }

    @Override
    public int getProcessPid() {
        return this.processId;
    }
}
