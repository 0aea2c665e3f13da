/*
 * Holds one discovered topic for the SEDP builtin topic channel and converts it to and from its
 * wire payload. Incoming payloads go through readPayLoad, which checks the encapsulation header,
 * wraps the rest with the right byte order and hands it to ParameterListSerializer together with
 * the static paramsSetters table. That table maps each parameter id to a setter found by
 * reflection, so received values land in the public fields or in the QoS map. getSerializedPayload
 * does the reverse, and matchingData or mismatchingQoS compare two topics. The instance key is an
 * MD5 digest of the CDR-encoded topic name, computed lazily by getKeyHash.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;
import com.quavivex.cafe.ddsi.messages.parameters.KeyHashSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.SerializableSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;
import com.quavivex.cafe.ddsi.policy.DefaultTopicQoS;
import com.quavivex.cafe.ddsi.policy.SubscriptionKeyImpl;
import com.quavivex.cafe.ddsi.utils.CDROutputStream;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.MD5Engine;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * The SEDP builtin Topic reader and writers send and receive discovered Topic data
 * encapsulated either in BIG_ENDIAN or LITTLE_ENDIAN.
 * <p>
 * DiscoveredTopicData are built out of received data using parameter setters
 * looked up by reflection.
 * <p>
 * Also includes a method that uses a MD5 Hash to calculate the instance key :
 * {@link #calculateKeyHash(String)}.
 */
public class SEDPdiscoveredTopicData extends DiscoveredData<KeyHash_t> implements DDSITopic {

    /**
     * Shared messages logger, used both from the static initializer and from instance methods.
     */
    private static final Logger LOG = Loggers.LOGGER_MESSAGES;


    /**
     * Calculates an MD5 hash for a given topic name.
     * <p>
     * An MD5 key hash instance is used as the instance key for a DiscoveredTopic.
     * <br>Because the topic name is the key, this method is a static that can be easily used
     * without an instance.
     * 
     * @param topicName
     * @return an instance key for the given topicName
     */
    public static KeyHash_t calculateKeyHash(String topicName) {
        // The name is written as a CDR string and the digest covers only the readable bytes of the
        // backing array, so any offset the buffer carries is skipped.
        KeyHash_t key_hash = null;
        CDROutputStream outputStream = null;

        // An exception from encoding or hashing is not caught here and reaches the caller; the
        // finally block only closes the stream.
        try {
            outputStream = new CDROutputStream();
            outputStream.write_string(topicName);
            ChannelBuffer buffer = outputStream.getBuffer();
            key_hash = new KeyHash_t(MD5Engine.digest(buffer.array(),
                    buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes()));

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // A failure to close is logged but does not discard a hash that was already
                    // computed.
                    LOG.warn("Exception calculating topic keyHash : Exception closing output stream !");
                }
            }
        }
        return key_hash;
    }


    /**
     * Maps a parameter id to the public setter that ParameterListSerializer invokes when it reads
     * that id; all QoS ids share setQoS, which stores the parameter under its own id.
     */
    private static TIntObjectMap<Method> paramsSetters;
    static {
        paramsSetters = new TIntObjectHashMap<Method>();
        // If any getMethod lookup throws, the remaining puts are skipped, so the table keeps only
        // the entries registered before the failure.
        try {
            paramsSetters.put(PID.PID_PROTOCOL_VERSION, SEDPdiscoveredTopicData.class
                    .getMethod("setProtocolVersion", byte[].class));
            paramsSetters.put(PID.PID_VENDORID, SEDPdiscoveredTopicData.class.getMethod("setVendorId", byte[].class));
            paramsSetters.put(PID.PID_TOPIC_NAME, SEDPdiscoveredTopicData.class.getMethod("setTopicName", String.class));
            paramsSetters.put(PID.PID_TYPE_NAME, SEDPdiscoveredTopicData.class.getMethod("setTypeName", String.class));
            // These two have the 0x8000 bit set, unlike the other PIDs in this table.
            paramsSetters.put(PID.PID_QUAVIVEX_TYPE_DESCRIPTION, SEDPdiscoveredTopicData.class.getMethod("setTypeDescription", String.class));
            paramsSetters.put(PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS, SEDPdiscoveredTopicData.class.getMethod("setSubscriptionKeys", SubscriptionKey.class));

            /** register Parameter setter **/
            paramsSetters.put(PID.PID_DURABILITY, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_DURABILITY_SERVICE, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_DEADLINE, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_LATENCY_BUDGET, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_LIVELINESS, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_RELIABILITY, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_LIFESPAN, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_DESTINATION_ORDER, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_HISTORY, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_RESOURCE_LIMITS, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_OWNERSHIP, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_OWNERSHIP_STRENGTH, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_PRESENTATION, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_PARTITION, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_TIME_BASED_FILTER, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_TRANSPORT_PRIORITY, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            paramsSetters.put(PID.PID_TOPIC_DATA, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }


    /**
     * Flag indicating if this SEDP discovered topic has been declared locally or not.
     */
    public boolean locallyDeclared = false;
    
    /**
     * Topic and type names are the identity that matchingData compares; topic_name also feeds the
     * key hash.
     */
    public String topic_name = null;
    public String type_name = null;
    /**
     * Optional fields, written to the payload only when they are not null.
     */
    public String type_description = null;
    public SubscriptionKey subscription_keys = null;
    /**
     * QoS parameters keyed by id; a second parameter with the same id replaces the first.
     */
    public TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

    /**
     * Returned unchanged by hasKey; every constructor that takes no explicit value uses 2, and
     * this class never reads it otherwise.
     */
    private int has_key = 2;

    public SEDPdiscoveredTopicData() {
        super();
    }

    public SEDPdiscoveredTopicData(String name, String type_name) {
        this(name, type_name, false);
    }
    
    public SEDPdiscoveredTopicData(String name, String type_name, boolean locallyDeclared) {
        this(name, type_name, 2, locallyDeclared);
    }

    public SEDPdiscoveredTopicData(String name, String type_name, int withKey) {
        this(name, type_name, withKey, false);
    }
    
    public SEDPdiscoveredTopicData(String name, String type_name, int withKey, boolean locallyDeclared) {
        this.topic_name = name;
        this.type_name = type_name;
        this.locallyDeclared = locallyDeclared;
        this.has_key = withKey;
    }

    /**
     * Copies the names and vendor id but shares the QoS map by reference, so setQoS on either
     * object is seen by both. The copy gets locallyDeclared false and has_key 2, and its
     * description and subscription keys stay null.
     */
    public SEDPdiscoveredTopicData(SEDPdiscoveredTopicData data) {
        this(data.topic_name, data.type_name);
        this.vendorId = data.vendorId;
        this.QoS = data.QoS;
    }

    /**
     * Invoked through paramsSetters during readPayLoad for every registered QoS id.
     */
    public void setQoS(Parameter<?> param) {
        QoS.put(param.getPID(), param);
    }

    /**
     * The payload starts with a four-byte encapsulation header; the first byte must be zero and
     * the second selects the byte order.
     */
    public void readPayLoad(ChannelBuffer payload) {
        if (payload == null) {
            return;
        }

        if (payload.readByte() != 0x00) {
            LOG.warn("Unsupported encapsulation kind !");
            return;
        }

        // The two header bytes already read advance readerIndex, so adding 2 more skips the two
        // option bytes. For example, a 40-byte payload at index 0 becomes a 36-byte view starting
        // at offset 4. Kinds 0 and 2 are read big-endian, 1 and 3 little-endian.
        byte encapsulationKind = payload.readByte();
        ChannelBuffer buffer = null;
        switch (encapsulationKind) {
            case 0x00:
                buffer =
                        ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(),
                                payload.arrayOffset() + payload.readerIndex() + 2,
                                payload.readableBytes() - 2);
                break;
            case 0x01:
                buffer =
                        ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(),
                                payload.arrayOffset() + payload.readerIndex() + 2,
                                payload.readableBytes() - 2);
                break;
            case 0x02:
                buffer =
                        ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, payload.array(),
                                payload.arrayOffset() + payload.readerIndex() + 2,
                                payload.readableBytes() - 2);
                break;
            case 0x03:
                buffer =
                        ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, payload.array(),
                                payload.arrayOffset() + payload.readerIndex() + 2,
                                payload.readableBytes() - 2);
                break;
            default:
                LOG.warn("Unsupported encapsulation kind !");
                return;
        }

        // Netty's wrappedBuffer shares the payload array without copying, so the payload must not
        // be reused while this parse runs. vendorId must already be set before this call, because
        // it decides how vendor-specific parameters are treated.
        ParameterListSerializer.read(buffer, this, paramsSetters, VendorIdHelper
                .isFriendVendor(vendorId));
    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // A payload is built only while statusInfo is -1; for any other value null is returned and
        // the caller gets no body.
        if (statusInfo == -1) {
            // Serialize payload
            DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
            buffer.writeByte(0x00);
            // A new DynamicChannelBuffer is big-endian by default, so kind 0x02 is written unless
            // the order differs; the header must agree with how the following shorts are encoded.
            buffer.writeByte(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 0x03 : 0x02);
            // Two zero option bytes complete the header that readPayLoad skips.
            buffer.writeShort(0x0000);

            // Each value is preceded by its parameter id, and the ids match the keys in
            // paramsSetters, so a payload written here can be read back by readPayLoad.
            buffer.writeShort(PID.PID_PROTOCOL_VERSION);
            ProtocolVersionSerializer.GetInstance().write(buffer, protocolVersion);
            buffer.writeShort(PID.PID_VENDORID);
            ProtocolVersionSerializer.GetInstance().write(buffer, vendorId);
            buffer.writeShort(PID.PID_TOPIC_NAME);
            StringSerializer.GetInstance().write(buffer, topic_name);
            buffer.writeShort(PID.PID_TYPE_NAME);
            StringSerializer.GetInstance().write(buffer, type_name);
            if (type_description != null) {
                buffer.writeShort(PID.PID_QUAVIVEX_TYPE_DESCRIPTION);
                StringSerializer.GetInstance().write(buffer, type_description);
            }
            if (subscription_keys != null) {
                buffer.writeShort(PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS);
                SerializableSerializer serializer =
                        new SerializableSerializer(SubscriptionKeyImpl.class);
                // The cast requires the stored key to be a SubscriptionKeyImpl; any other
                // SubscriptionKey implementation fails here with ClassCastException.
                serializer.write(buffer, (SubscriptionKeyImpl) subscription_keys);
            }
            if (QoS != null) {
                // Every stored QoS parameter is appended in the map's iteration order, which is
                // not fixed.
                ParameterListSerializer.write(buffer, QoS.valueCollection());
            }
            return buffer;
        } else {
            return null;
        }

    }

    @Override
    public void setKeyHash(KeyHash_t keyHash) {
        this.keyHash = keyHash;
    }

    @Override
    public void writeKeyHash(ChannelBuffer buffer) {
        // Writes the field as it stands, without the lazy computation that getKeyHash performs.
        KeyHashSerializer.GetInstance().write(buffer, keyHash);
    }

    @Override
    public String getTopicName() {
        return topic_name;
    }

    public void setTopicName(String name) {
        this.topic_name = name;
    }

    @Override
    public String getTypeName() {
        return type_name;
    }

    public void setTypeName(String name) {
        this.type_name = name;
    }

    public String getTypeDescription() {
        return type_description;
    }

    public void setTypeDescription(String type_description) {
        this.type_description = type_description;
    }

    public SubscriptionKey getSubscriptionKeys() {
        return subscription_keys;
    }

    public void setSubscriptionKeys(SubscriptionKey subscription_keys) {
        this.subscription_keys = subscription_keys;
    }

    /**
     * A non-null collection always produces a SubscriptionKeyImpl; an empty collection gives a key
     * whose list is marked unused.
     */
    public void setSubscriptionKeys(Collection<String> subscription_keys) {
        if (subscription_keys != null) {
            this.subscription_keys =
                    new SubscriptionKeyImpl().withKeyListUsed(!subscription_keys.isEmpty())
                            .withKeyList(subscription_keys);
        } else {
            this.subscription_keys = null;
        }
    }

    @Override
    public int hasKey() {
        return this.has_key;
    }

    public void hasKey(int has_key) {
        this.has_key = has_key;
    }

    /**
     * Two topics match when names and types are equal and no compared QoS policy differs. The same
     * map instance, as shared by the copy constructor, counts as matching at once.
     */
    public boolean matchingData(SEDPdiscoveredTopicData data) {
        if (data == null) {
            return false;
        }
        if (this == data) {
            return true;
        }

        // A null topic_name or type_name on this object throws NullPointerException here.
        if (topic_name.equals(data.topic_name) && type_name.equals(data.type_name)) {
            return (mismatchingQoS(data.QoS).isEmpty() ? true : false);
        }

        return false;
    }

    /**
     * Returns the ids of the compared policies whose values differ, or an empty list when both
     * sides use the same map. Only these thirteen ids are compared; any other parameter stored in
     * either map has no effect on the result.
     */
    public Collection<Integer> mismatchingQoS(TLongObjectMap<Parameter<?>> QoS) {
        ArrayList<Integer> mismatching = new ArrayList<Integer>();
        if (this.QoS == QoS) {
            return mismatching;
        }

        //
        // compare data QoS with this QoS
        //

        if (!checkMatching(QoS, 29, DefaultTopicQoS.defaultDurability)) {
            mismatching.add(29);
        }

        if (!checkMatching(QoS, 30, DefaultTopicQoS.defaultDurabilityService)) {
            mismatching.add(30);
        }

        if (!checkMatching(QoS, 35, DefaultTopicQoS.defaultDeadLine)) {
            mismatching.add(35);
        }

        if (!checkMatching(QoS, 39, DefaultTopicQoS.defaultLatencyBudget)) {
            mismatching.add(39);
        }

        if (!checkMatching(QoS, 27, DefaultTopicQoS.defaultLiveliness)) {
            mismatching.add(27);
        }

        if (!checkMatching(QoS, 26, DefaultTopicQoS.defaultReliability)) {
            mismatching.add(26);
        }

        if (!checkMatching(QoS, 73,
                DefaultTopicQoS.defaultTransportPriority)) {
            mismatching.add(73);
        }

        if (!checkMatching(QoS, 43, DefaultTopicQoS.defaultLifespan)) {
            mismatching.add(43);
        }

        if (!checkMatching(QoS, 37,
                DefaultTopicQoS.defaultDestinationOrder)) {
            mismatching.add(37);
        }

        if (!checkMatching(QoS, 64, DefaultTopicQoS.defaultHistory)) {
            mismatching.add(64);
        }

        if (!checkMatching(QoS, 65,
                DefaultTopicQoS.defaultResourceLimits)) {
            mismatching.add(65);
        }

        if (!checkMatching(QoS, 31, DefaultTopicQoS.defaultOwnership)) {
            mismatching.add(31);
        }

        if (!checkMatching(QoS, 46, DefaultTopicQoS.defaultTopicData)) {
            mismatching.add(46);
        }

        return mismatching;
    }

    /**
     * The int id is widened to a long key for both lookups.
     */
    private boolean checkMatching(TLongObjectMap<Parameter<?>> QoS, int PID,
            QosPolicy.ForTopic defaultValue) {
        Parameter<?> p1 = this.QoS.get(PID);
        Parameter<?> p2 = QoS.get(PID);

        // Also true when both parameters are absent, which covers the common case without an
        // equals call.
        if (p1 == p2) {
            return true;
        } else {
            // A missing parameter becomes the default. For example, if this topic has no entry
            // under 26 and the other holds a value equal to defaultReliability, the two are
            // reported as matching.
            QosPolicy.ForTopic policy1 = (p1 == null ? defaultValue : (QosPolicy.ForTopic) p1.getValue());
            QosPolicy.ForTopic policy2 = (p2 == null ? defaultValue : (QosPolicy.ForTopic) p2.getValue());
            return policy1.equals(policy2);

        }
    }

    /**
     * The hash is computed once and cached; changing topic_name later leaves the cached value in
     * place, and setKeyHash can override it.
     */
    public KeyHash_t getKeyHash() {
        if (keyHash == null) {
            keyHash = calculateKeyHash(topic_name);
        }
        return keyHash;
    }
}
