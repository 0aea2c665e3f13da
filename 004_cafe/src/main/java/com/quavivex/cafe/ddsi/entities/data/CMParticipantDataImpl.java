/*
 * Holds a participant's discovery data and converts it to and from a serialized parameter list.
 * One constructor decodes a received payload: it sets defaults first and then lets readPayload
 * overwrite them from whichever parameters are present. The other constructors take the values
 * directly, keyed either by a BuiltinTopicKey or by a GUID's prefix. getSerializedPayload writes
 * the same parameter ids that readPayload looks up, so the two must change together. federationId
 * is never sent; it is derived from the inherited vendorId and the key's value whenever a key is
 * set by a constructor or by readPayload.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.core.policy.Scheduling;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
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

public class CMParticipantDataImpl extends EntityDiscoveredData implements BuiltinTopicData, CMParticipantData {

    @SuppressWarnings("compatibility:4235419428242101903")
    private static final long serialVersionUID = 4235419428242101903L;
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;

    /**
     * Marks an absent name: getSerializedPayload omits any name equal to it, and readPayload
     * leaves it in place when the matching parameter is missing.
     */
    private static final String EMPTY_STRING = "";

    private BuiltinTopicKey key;
    private String participant_name;
    private String node_name;
    private String exec_name;
    private ServiceType serviceType;
    private EntityFactory entity_factory;
    private Scheduling watchdog_scheduling;
    private Scheduling listener_scheduling;
    /**
     * Derived text, not a wire parameter; it stays null when vendorId or the key value is null, or
     * when readPayload stops early.
     */
    private String federationId;

    /**
     * The defaults must be assigned before readPayload, because readPayload only overwrites fields
     * whose parameter is present. If the payload is null, has an unsupported encapsulation or
     * lacks the GUID parameter, key and federationId stay null.
     */
    public CMParticipantDataImpl(ChannelBuffer serializedPayload) {
        super();
        this.participant_name = EMPTY_STRING;
        this.node_name = EMPTY_STRING;
        this.exec_name = EMPTY_STRING;
        this.serviceType = ServiceType.NONE;
        this.entity_factory = new EntityFactoryImpl();
        this.watchdog_scheduling = new SchedulingImpl.WatchdogScheduling();
        this.listener_scheduling = new SchedulingImpl.ListenerScheduling();
        this.readPayload(serializedPayload);
    }

    public CMParticipantDataImpl(BuiltinTopicKey key, String participant_name, String node_name, String exec_name, EntityFactory entity_factory,
                                 Scheduling watchdog_scheduling, Scheduling listener_scheduling, ServiceType serviceType) {
        super();
        this.key = key;
        this.participant_name = participant_name;
        this.node_name = node_name;
        this.exec_name = exec_name;
        this.serviceType = serviceType;
        this.entity_factory = entity_factory;
        this.watchdog_scheduling = watchdog_scheduling;
        this.listener_scheduling = listener_scheduling;

        // key must be non-null here. vendorId is the inherited field in whatever state super()
        // left it, since this constructor does not set it.
        this.federationId = buildFederationId(vendorId, key.getValue());

    }

    public CMParticipantDataImpl(GUID_t guid, String participant_name, String node_name, String exec_name, EntityFactory entity_factory,
                                 Scheduling watchdog_scheduling, Scheduling listener_scheduling, ServiceType serviceType) {

        // Only the GUID's prefix becomes the key; its entity id part is dropped.
        this(new BuiltinTopicKeyImpl(guid.getGuidPrefix()), participant_name, node_name, exec_name, entity_factory, watchdog_scheduling,
                listener_scheduling, serviceType);

    }

    /**
     * Packs each int into four bytes in ByteBuffer's default big-endian order, so {0x0A0B0C0D,
     * 0x0E0F1011} becomes 0A 0B 0C 0D 0E 0F 10 11 before formatting.
     */
    private String buildFederationId(byte[] vendorId, int[] value) {

        byte[] byteValue = null;

        ByteBuffer bb = ByteBuffer.allocate(value.length * 4);
        IntBuffer intBuffer = bb.asIntBuffer();
        intBuffer.put(value);
        byteValue = bb.array();

        return buildFederationId(vendorId, byteValue);

    }

    private String buildFederationId(byte[] vendorId, byte[] value) {

        if (vendorId != null && value != null) {
            // When the first two vendorId bytes match DDSIConfiguration.VENDOR_ID_ENTERPRISE, only
            // 4 bytes are used; any other vendor uses 8. With bytes 0A 0B 0C 0D 0E 0F 10 11 the
            // enterprise result is "0a0b0c0d" and the other result is "0a0b0c0d:0e0f1011".
            // vendorId needs at least 2 bytes and value at least bytesToProcess bytes, or indexing
            // throws.
            int bytesToProcess = (vendorId[0] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[0] && vendorId[1] == DDSIConfiguration.VENDOR_ID_ENTERPRISE[1]) ? 4
                    : 8;

            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < bytesToProcess; i++) {
                // %02x on a byte prints negative values unsigned in two digits, so -1 becomes
                // "ff". The colon is appended after the fourth byte only in the 8-byte form.
                hex.append(String.format("%02x" + (bytesToProcess == 8 && i == 3 ? ":" : ""), value[i]));
            }
            return hex.toString();
        } else {
            return null;
        }

    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // A payload is built only when the inherited statusInfo is -1; for any other value the
        // method returns null.
        if (statusInfo == -1) {
            // The initial capacity of 100 is only a starting size, since the dynamic buffer grows
            // as parameters are written.
            DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
            // Writes a four-byte header: a zero byte, a byte recording the buffer's own order
            // (0x03 little-endian, 0x02 otherwise), then a zero short. readPayload accepts both
            // order bytes and skips the trailing short.
            buffer.writeByte(0);
            buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 0X03 : 0X02);
            buffer.writeShort(0);

            // Each short written before a value is the id readPayload looks up. Here 21 goes with
            // protocolVersion, 22 with vendorId and 80 with the participant GUID rebuilt from the
            // key, so key must be set.
            buffer.writeShort(21);
            ProtocolVersionSerializer.GetInstance().write(buffer, this.protocolVersion);

            buffer.writeShort(22);
            ProtocolVersionSerializer.GetInstance().write(buffer, this.vendorId);

            buffer.writeShort(80);
            ParticipantGuidSerializer.GetInstance().write(buffer, builtinTopicKeyToParticipantGUID(this.key));

            // Names are written only when non-empty. A reader that finds no parameter keeps its
            // own empty default, which reproduces the same value.
            if (!EMPTY_STRING.equals(this.participant_name)) {
                buffer.writeShort(98);
                StringSerializer.GetInstance().write(buffer, this.participant_name);
            }

            if (!EMPTY_STRING.equals(this.node_name)) {
                buffer.writeShort(32776);
                StringSerializer.GetInstance().write(buffer, this.node_name);
            }

            if (!EMPTY_STRING.equals(this.exec_name)) {
                buffer.writeShort(32777);
                StringSerializer.GetInstance().write(buffer, this.exec_name);
            }

            // Service type is written only when it is not NONE, which matches the default a
            // decoding constructor starts from.
            if (this.serviceType != ServiceType.NONE) {
                buffer.writeShort(32779);
                IntSerializer.GetInstance().write(buffer, serviceType.value());
            }

            // The three policy parameters are collected in an id-keyed hash map and written
            // together. Their order on the wire therefore follows the map's iteration order, not
            // the order of the puts.
            TLongObjectHashMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

            // Written only when auto-enable is false; when absent, a decoding constructor keeps
            // its freshly created EntityFactoryImpl.
            if (this.entity_factory != null && !this.entity_factory.isAutoEnableCreatedEntities()) {
                QoS.put(32780L, new Parameter<EntityFactory>(32780, this.entity_factory));
            }

            // A scheduling policy is written only if any of its three fields differs from priority
            // 0, PRIORITY_RELATIVE or SCHEDULE_DEFAULT. For example, a policy with priority 5 and
            // otherwise default kinds is written. The listener check below applies the same test.
            if (this.watchdog_scheduling != null && (watchdog_scheduling.getPriority() != 0
                    || watchdog_scheduling.getSchedulingPriorityKind().compareTo(Scheduling.SchedulingPriorityKind.PRIORITY_RELATIVE) != 0
                    || watchdog_scheduling.getSchedulingClassKind().compareTo(Scheduling.SchedulingClassKind.SCHEDULE_DEFAULT) != 0)) {
                QoS.put(32781L, new Parameter<Scheduling>(32781, this.watchdog_scheduling));
            }

            if (this.listener_scheduling != null && (listener_scheduling.getPriority() != 0
                    || listener_scheduling.getSchedulingPriorityKind().compareTo(Scheduling.SchedulingPriorityKind.PRIORITY_RELATIVE) != 0
                    || listener_scheduling.getSchedulingClassKind().compareTo(Scheduling.SchedulingClassKind.SCHEDULE_DEFAULT) != 0)) {
                QoS.put(32782L, new Parameter<Scheduling>(32782, this.listener_scheduling));
            }

            ParameterListSerializer.write(buffer, QoS.valueCollection());

            return buffer;
        }
        return null;
    }

    /**
     * Decodes an encapsulated parameter list into these fields. It reads the two scheme bytes,
     * picks the byte order, parses all parameters into a map by id, and then consumes the ids it
     * knows. Parameters that are absent leave the current field values unchanged.
     */
    public void readPayload(ChannelBuffer payload) {
        if (payload != null) {
            byte encapsulationScheme1 = payload.readByte();
            byte encapsulationScheme2 = payload.readByte();
            // Any non-zero first scheme byte is rejected with a warning and nothing is decoded.
            if (encapsulationScheme1 != 0x00) {
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                        String.format("0x%02X%02X", new Object[] { encapsulationScheme1, encapsulationScheme2 }));
                return;
            }

            ChannelBuffer buffer = null;

            // The second byte selects the byte order: 0x00 and 0x02 mean big-endian, 0x01 and 0x03
            // mean little-endian. The view starts at readerIndex + 2 because the two scheme bytes
            // have already been read, and the extra 2 skips the option short. For example, with
            // readerIndex 2 and 20 readable bytes, the view starts at array offset 4 and has
            // length 18. array() requires a heap-backed payload.
            switch (encapsulationScheme2) {
            case 0X00:
                // read big endian data
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
                        payload.readableBytes() - 2);
                break;
            case 0X01:
                // read little endian data
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
                        payload.readableBytes() - 2);
                break;
            case 0X02:
                // read big endian data
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
                        payload.readableBytes() - 2);
                break;
            case 0X03:
                // read little endian data
                buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(), payload.arrayOffset() + payload.readerIndex() + 2,
                        payload.readableBytes() - 2);
                break;
            default:
                LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                        String.format("0x%02X%02X", new Object[] { encapsulationScheme1, encapsulationScheme2 }));
                return;
            }

            // Each recognised id is removed once consumed, so the map ends holding only parameters
            // this class does not use, and those are then ignored.
            TLongObjectMap<Parameter<?>> params = ParameterListSerializer.read(buffer, true);

            @SuppressWarnings("unchecked")
            Parameter<byte[]> pv = (Parameter<byte[]>) params.get(21L);
            if (pv != null) {
                this.protocolVersion = pv.getValue();
                params.remove(21L);
            }

            @SuppressWarnings("unchecked")
            Parameter<byte[]> vi = (Parameter<byte[]>) params.get(22L);
            if (vi != null) {
                this.vendorId = vi.getValue();
                params.remove(22L);
            }

            @SuppressWarnings("unchecked")
            Parameter<GUID_t> pg = (Parameter<GUID_t>) params.get(80L);
            // Stops here if the GUID is missing. protocolVersion and vendorId have already been
            // assigned by this point, while key and federationId keep their previous values.
            if (pg == null) {
                // Participant's GUID cannot be null
                LOG.error("Mandatory parameter " + PID.getParameterIdToString(80) + " is missing from ChannelBuffer.");
                return;
            }
            GUID_t pguid = pg.getValue();
            // Only the GUID prefix is kept; on writing, builtinTopicKeyToParticipantGUID pairs it
            // with the fixed participant entity id.
            this.key = new BuiltinTopicKeyImpl(pguid.getGuidPrefix());
            params.remove(80L);

            @SuppressWarnings("unchecked")
            Parameter<String> en = (Parameter<String>) params.get(98L);
            if (en != null) {
                this.participant_name = en.getValue();
                params.remove(98L);
            }

            @SuppressWarnings("unchecked")
            Parameter<String> nn = (Parameter<String>) params.get(32776L);
            if (nn != null) {
                this.node_name = nn.getValue();
                params.remove(32776L);
            }

            @SuppressWarnings("unchecked")
            Parameter<String> exn = (Parameter<String>) params.get(32777L);
            if (exn != null) {
                this.exec_name = exn.getValue();
                params.remove(32777L);
            }

            @SuppressWarnings("unchecked")
            Parameter<Integer> st = (Parameter<Integer>) params.get(32779L);
            if (st != null) {
                this.serviceType = ServiceType.fromInteger(st.getValue());
                params.remove(32779L);
            }

            @SuppressWarnings("unchecked")
            Parameter<EntityFactory> ent = (Parameter<EntityFactory>) params.get(32780L);
            if (ent != null) {
                this.entity_factory = ent.getValue();
                params.remove(32780L);
            }

            @SuppressWarnings("unchecked")
            Parameter<Scheduling> wds = (Parameter<Scheduling>) params.get(32781L);
            if (wds != null) {
                this.watchdog_scheduling = wds.getValue();
                params.remove(32781L);
            }

            @SuppressWarnings("unchecked")
            Parameter<Scheduling> lss = (Parameter<Scheduling>) params.get(32782L);
            if (lss != null) {
                this.listener_scheduling = lss.getValue();
                params.remove(32782L);
            }

            // Computed last so that it uses the vendorId just read, if one was present; otherwise
            // the inherited vendorId is used, and a null vendorId yields a null federationId.
            this.federationId = buildFederationId(vendorId, pg.getValue().getGuidPrefix());

        }
    }

    /**
     * Requires a key value of at least three ints. These are written big-endian into the 12-byte
     * prefix, the inverse of how buildFederationId unpacks ints.
     */
    private static GUID_t builtinTopicKeyToParticipantGUID(BuiltinTopicKey key) {
        int[] value = key.getValue();
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(value[0]);
        bb.putInt(value[1]);
        bb.putInt(value[2]);
        // 449 (0x1c1) is the participant entity id
        return new GUID_t(bb.array(), 449);
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DDSIParticipantFactory.getServiceEnvironment();
    }

    @Override
    public String getNodeName() {
        return this.node_name;
    }

    @Override
    public String getExecName() {
        return this.exec_name;
    }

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
        // Copies the eight descriptive fields by reference. federationId and the inherited fields
        // such as vendorId are not assigned here.
        this.key = src.getKey();
        this.participant_name = src.getParticipantName();
        this.node_name = src.getNodeName();
        this.exec_name = src.getExecName();
        this.serviceType = src.getServiceType();
        this.entity_factory = src.getEntityFactory();
        this.watchdog_scheduling = src.getWatchdogScheduling();
        this.listener_scheduling = src.getListenerScheduling();
    }

    @Override
    public CMParticipantData clone() {
        // A shallow copy that shares the key and policy objects. The constructor recomputes
        // federationId from the new instance's own inherited vendorId, so key must be non-null.
        return new CMParticipantDataImpl(this.key, this.participant_name, this.node_name, this.exec_name, this.entity_factory, this.watchdog_scheduling,
                this.listener_scheduling, this.serviceType);
    }

    @Override
    public ServiceType getServiceType() {
        return this.serviceType;
    }

    @Override
    public String federationId() {
        return this.federationId;
    }
}
