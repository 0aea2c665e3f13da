/*
 * Describes a topic for discovery (name, type name, optional type description, key level and a map
 * of QoS parameters keyed by parameter id) and converts it to and from a parameter-list payload.
 * Decoding uses a static table that maps each parameter id to a setter, which
 * ParameterRegistry.readParameterSetters invokes by reflection for each parameter it finds.
 * Encoding writes the fixed parameters and then the QoS map. The key hash is an MD5 of the
 * CDR-written topic name, computed lazily by getKeyHash and cached in the inherited keyHash field.
 * matchingData and mismatchingQoS compare two topics by name, type and a fixed set of QoS ids,
 * filling in defaults for absent entries.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.messages.parameters.Bytes2Codec;
import com.quavivex.cafe.ddsi.messages.parameters.KeyHashCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterRegistry;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.policy.DefaultPolicies;
import com.quavivex.cafe.ddsi.utils.CdrWriter;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.utils.history.HistoryCache;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

public class TopicData2 extends DiscoveredData<KeyHash_t> implements DDSITopic
{
    private static final Logger LOG = LoggerHolder.LOG;
    /**
     * Maps a parameter id to the public method that stores it. Every QoS id points to setQoS,
     * which files the value under the PidValue's own pid.
     */
    private static TIntObjectMap<Method> parameterSetters2;
    static {
        parameterSetters2 = new TIntObjectHashMap<Method>();
        // getMethod only finds public methods. If any lookup throws, the error is logged and the
        // map holds only the entries put before the failure.
        try {
            parameterSetters2.put(21, TopicData2.class.getMethod("setProtocolVersion", byte[].class));
            parameterSetters2.put(22, TopicData2.class.getMethod("setVendorId", byte[].class));
            parameterSetters2.put(5, TopicData2.class.getMethod("setTopicName", String.class));
            parameterSetters2.put(7, TopicData2.class.getMethod("setTypeName", String.class));
            parameterSetters2.put(32786, TopicData2.class.getMethod("setTypeDescription", String.class));
            // QoS parameters
            parameterSetters2.put(29, TopicData2.class.getMethod("setQoS", PidValue.class));//durability
            parameterSetters2.put(30, TopicData2.class.getMethod("setQoS", PidValue.class));//durability service
            parameterSetters2.put(35, TopicData2.class.getMethod("setQoS", PidValue.class));//Deadline
            parameterSetters2.put(39, TopicData2.class.getMethod("setQoS", PidValue.class));//latency budjet
            parameterSetters2.put(27, TopicData2.class.getMethod("setQoS", PidValue.class));//Liveliness
            parameterSetters2.put(26, TopicData2.class.getMethod("setQoS", PidValue.class));//reliability
            parameterSetters2.put(43, TopicData2.class.getMethod("setQoS", PidValue.class));//life span
            parameterSetters2.put(37, TopicData2.class.getMethod("setQoS", PidValue.class));//destination order
            parameterSetters2.put(64, TopicData2.class.getMethod("setQoS", PidValue.class));//histiry
            parameterSetters2.put(65, TopicData2.class.getMethod("setQoS", PidValue.class));//resource limits
            parameterSetters2.put(31, TopicData2.class.getMethod("setQoS", PidValue.class));//ownership
            parameterSetters2.put(6, TopicData2.class.getMethod("setQoS", PidValue.class));
            parameterSetters2.put(33, TopicData2.class.getMethod("setQoS", PidValue.class));
            parameterSetters2.put(41, TopicData2.class.getMethod("setQoS", PidValue.class));
            parameterSetters2.put(4, TopicData2.class.getMethod("setQoS", PidValue.class));
            parameterSetters2.put(73, TopicData2.class.getMethod("setQoS", PidValue.class));//transport priority
            parameterSetters2.put(46, TopicData2.class.getMethod("setQoS", PidValue.class));

        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }
    public boolean locallyDeclared = false;
    public String topic_name = null;
    public String type_name = null;

    public String type_description = null;
    /**
     * Keyed by parameter id. getSerializedPayload writes all of its values, and mismatchingQoS
     * compares entries between two such maps.
     */
    public TLongObjectMap<PidValue<?>> QoS = new TLongObjectHashMap<PidValue<?>>();
    /**
     * Returned by hasKey(); the constructors set it to 2 unless a level is given.
     */
    private int keyLevel = 2;

    /**
     * Writes the name with CdrWriter, skips the first four bytes of the written buffer, and hashes
     * the remaining readable bytes with MD5 into a KeyHash_t. Returns null when MD5 is
     * unavailable; the writer is closed in every case.
     */
    public static KeyHash_t calculateKeyHash(String topicName){
        CdrWriter out = null;
        KeyHash_t cryptHash = null;
        try{
            out = new CdrWriter();
            out.write_string(topicName);

            ChannelBuffer b = out.getBuffer();
            b.skipBytes(4);
            MessageDigest mer = MessageDigest.getInstance("MD5");

            synchronized(mer) {
                mer.reset();
                mer.update(b.array(),
                        b.arrayOffset() + b.readerIndex(),
                        b.readableBytes());
                cryptHash = new KeyHash_t(mer.digest());

            }

        }
        catch (NoSuchAlgorithmException e) {
            LOG.warn("Exception calculating topic keyHash : Cannot find MD5 algorithm !");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("Exception calculating topic keyHash : Exception closing output stream !");
                }
            }
        }
        return cryptHash;
    }


    /**
     * Leaves topic and type names null, and matchingData dereferences both of them on this object,
     * so they must be set before it is called.
     */
    public TopicData2() {

    }
    /**
     * Construct a basic TopicData2 object
     *
     * @param topicName name of the topic
     * @param typeName  topic type name
     */
    public TopicData2(String topicName, String typeName)
    {
        this(topicName, typeName, false);
    }


    /**
     * Construct a TopicData2 object
     *
     * @param topicName       name of the topic
     * @param typeName        topic type name
     * @param locallyDeclared true if the TopicData2 is locally declared
     */
    public TopicData2(String topicName, String typeName, boolean locallyDeclared)
    {
        this(topicName, typeName, 2, locallyDeclared);
    }

    /**
     * Construct a TopicData2 object
     *
     * @param topicName name of the topic
     * @param typeName  topic type name
     * @param keyLevel  level of key
     */
    public TopicData2(String topicName, String typeName, int keyLevel)
    {
        this(topicName, typeName, keyLevel, false);
    }


    /**
     * Construct a TopicData2 object
     *
     * @param topicName       name of the topic
     * @param typeName        topic type name
     * @param keyLevel        level of key
     * @param locallyDeclared true if the TopicData2 is locally declared
     */
    public TopicData2(String topicName, String typeName, int keyLevel, boolean locallyDeclared)
    {
        this.topic_name = topicName;
        this.type_name = typeName;
        this.locallyDeclared = locallyDeclared;
        this.keyLevel = keyLevel;
    }

    /**
     * Construct a TopicData2 based on an existing one
     *
     * @param topicData the topic data to copy
     */
    public TopicData2(TopicData2 topicData)
    {
        // Shares the source's QoS map object instead of copying its entries, so changes made
        // through either object are seen by both, and mismatchingQoS between them returns empty at
        // once. keyLevel goes back to 2 and locallyDeclared to false.
        this(topicData.topic_name, topicData.type_name);
        this.vendorId = topicData.vendorId;
        this.QoS = topicData.QoS;
    }

    /**
     * The map key is qos.getPid(), not the id under which the value was registered in the setter
     * table.
     */
    public void setQoS(PidValue<?> qos){
        this.QoS.put(qos.getPid(), qos);
    }

    /**
     * Reads topic data message payload
     *
     * @param payload the payload to read
     */
    public void readPayLoad(ChannelBuffer payload)
    {
        // Any header rejection returns before parsing. The vendor key passed to
        // readParameterSetters is computed from vendorId as it stands before this payload is
        // parsed, because the vendor id parameter is only set during that same call.
        if (payload != null)
        {
            // Encapsulation kind, only 0 is supported
            if (payload.readByte() != 0) {
                LOG.warn("Unsupported encapsulation kind !");
                return;
            }

            ChannelBuffer buffer = null;
            int representationIdentifier = payload.readByte();        // Encapsulation kind

            switch (representationIdentifier) {
                case 0:
                    // The +2 and -2 step over the two option bytes in the backing array while
                    // leaving payload's reader index where it is.
                    buffer =
                            ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                                    payload.array(),
                                    payload.arrayOffset() + payload.readerIndex() + 2,
                                    payload.readableBytes() - 2);
                    break;
                case 1:
                    buffer =
                            ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                                    payload.array(),
                                    payload.arrayOffset() + payload.readerIndex() + 2,
                                    payload.readableBytes() - 2);
                    break;
                case 2:
                    buffer =
                            ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                                    payload.array(),
                                    payload.arrayOffset() + payload.readerIndex() + 2,
                                    payload.readableBytes() - 2);
                    break;
                case 3:
                    buffer =
                            ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                                    payload.array(),
                                    payload.arrayOffset() + payload.readerIndex() + 2,
                                    payload.readableBytes() - 2);
                    break;
                default:
                    LOG.warn("Unsupported encapsulation kind !");
                    return;
            }

            // Each parameter found is dispatched through parameterSetters2 onto this object.
            ParameterRegistry.readParameterSetters(buffer,
                    this,
                    parameterSetters2,
                    HistoryCache.BytePairComparer.computeKey(vendorId));
        }
    }

    /**
     * @return the serialized payload
     */
    @Override
    public ChannelBuffer getSerializedPayload() {
        // Returns null unless statusInfo is -1. topic_name and type_name are always written, the
        // type description only when set, and then every QoS value in the map's iteration order.
        ChannelBuffer result = null;
        if (statusInfo == -1) {
            result = new DynamicChannelBuffer(100);

            result.writeByte((byte) 0); // 0x00 Encapsulation kind

            if (result.order() == ByteOrder.LITTLE_ENDIAN) {
                // PL_CDR_LE
                result.writeByte(3); // Set the byte order to LE
            } else {
                result.writeByte(2); // Set the byte order to BE
            }
            result.writeShort((short) 0); // Set the payload options to zero, NOT ENCODED

            // 0x0015
            result.writeShort((short) 0x15);
            Bytes2Codec.getInstance().writeParameter(result, protocolVersion);

            // 0x0016
            result.writeShort((short) 0x16);
            Bytes2Codec.getInstance().writeParameter(result, vendorId);

            // PID_TOPIC_NAME
            result.writeShort((short) 0x0005);
            StringCodec.getInstance().writeParameter(result,this.topic_name);

            // PID_TYPE_NAME
            result.writeShort((short) 0x0007);
            StringCodec.getInstance().writeParameter(result,this.type_name);

            if(this.type_description!=null) {

                // 32786
                result.writeShort((short) 0x8012);
                StringCodec.getInstance().writeParameter(result,this.type_description);
            }
            if(this.QoS!=null) {
                ParameterRegistry.writeParameterList(result, QoS.valueCollection());
            }

        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void setKeyHash(KeyHash_t keyHash) {
        this.keyHash = keyHash;
    }

    @Override
    public void writeKeyHash(ChannelBuffer buffer) {
        // Writes the keyHash field as it stands; it does not call getKeyHash, so the value is null
        // unless it was set or computed earlier.
        KeyHashCodec.getInstance().writeParameter(buffer, this.keyHash);
    }

    @Override
    public String getTopicName()
    {
        return topic_name;
    }

    public void setTopicName(String topic_name)
    {
        this.topic_name = topic_name;
    }

    @Override
    public String getTypeName()
    {
        return type_name;
    }

    public void setTypeName(String type_name)
    {
        this.type_name = type_name;
    }

    public String getTypeDescription()
    {
        return type_description;
    }

    public void setTypeDescription(String typeDescription)
    {
        this.type_description = typeDescription;
    }

    @Override
    public int hasKey()
    {
        // Returns the stored key level itself, not a yes/no flag.
        return keyLevel;
    }

    /**
     * Sets the key level
     *
     * @param keyLevel level of key
     */
    public void hasKey(int keyLevel)
    {
        this.keyLevel = keyLevel;
    }

    /**
     * Determines if another TopicData2 has matching data
     *
     * @param remoteTopicData the remote TopicData2
     * @return true if the remote data matches
     */
    public boolean matchingData(TopicData2 remoteTopicData)
    {
        // Requires this.topic_name and this.type_name to be non-null; null names on the remote
        // side just fail to match. The same object gives true, and the names must match before QoS
        // is compared.
        if (remoteTopicData == null) {
            return false;
        }
        if (this == remoteTopicData) {
            return true;
        }
        if (this.topic_name.equals(remoteTopicData.topic_name) &&
            this.type_name.equals(remoteTopicData.type_name)) {
            return mismatchingQoS(remoteTopicData.QoS).isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Returns list of mismatching QoS Pids in a remote QoS map
     *
     * @param remoteQoS the remote QoS map
     * @return list of on mismatched QoS Pids
     */
    public Collection<Integer> mismatchingQoS(TLongObjectMap<PidValue<?>> remoteQoS) {
        // Checks thirteen fixed ids and adds each one that differs to the result. Ids 6, 33, 41
        // and 4 are stored by setQoS but are not compared here.
        final Collection<Integer> result = new ArrayList<Integer>();

        // When both sides hold the very same map object, nothing can differ.
        if(QoS==remoteQoS){
            return result;
        }

        if(!matchesQos(remoteQoS,29,DefaultPolicies.durability)){
            result.add(Integer.valueOf(29));
        }
        if(!matchesQos(remoteQoS,30,DefaultPolicies.durabilityService)){
            result.add(Integer.valueOf(30));
        }
        if(!matchesQos(remoteQoS,35, DefaultPolicies.deadline)){
            result.add(Integer.valueOf(35));
        }
        if(!matchesQos(remoteQoS,39,DefaultPolicies.latencyBudget)){
            result.add(Integer.valueOf(39));
        }
        if(!matchesQos(remoteQoS,27,DefaultPolicies.liveliness)){
            result.add(Integer.valueOf(27));
        }
        if(!matchesQos(remoteQoS,26,DefaultPolicies.reliability)){
            result.add(Integer.valueOf(26));
        }
        if(!matchesQos(remoteQoS,73,DefaultPolicies.transportPriority)){
            result.add(Integer.valueOf(73));
        }
        if(!matchesQos(remoteQoS,43,DefaultPolicies.lifespan)){
            result.add(Integer.valueOf(43));
        }
        if(!matchesQos(remoteQoS,37, DefaultPolicies.destinationOrder)){
            result.add(Integer.valueOf(37));
        }
        if(!matchesQos(remoteQoS,64,DefaultPolicies.history)){
            result.add(Integer.valueOf(64));
        }
        if(!matchesQos(remoteQoS,65,DefaultPolicies.resourceLimits)){
            result.add(Integer.valueOf(65));
        }
        if(!matchesQos(remoteQoS,31,DefaultPolicies.ownership)){
            result.add(Integer.valueOf(31));
        }
        // Id 46 has no default, so it matches only when both sides lack it or both hold equal
        // values.
        if(!matchesQos(remoteQoS,46,null)){
            result.add(Integer.valueOf(46));
        }

        return result;

    }

    /**
     * A missing entry on either side is replaced by the default before comparison. For example, if
     * we hold no durability entry and they hold one equal to DefaultPolicies.durability, p1
     * becomes that default and p2 the same value, so they match. Identical PidValue references,
     * including both null, match at once.
     */
    private boolean matchesQos(TLongObjectMap<PidValue<?>> remoteQoS, int pid, QosPolicy.ForTopic defaultValue){
        PidValue<QosPolicy.ForTopic> ourPv = ( PidValue<QosPolicy.ForTopic> )QoS.get(pid);
        PidValue<QosPolicy.ForTopic> theirPv =(  PidValue<QosPolicy.ForTopic> )remoteQoS.get(pid);
        if(ourPv==theirPv){
            return true;
        }
        QosPolicy.ForTopic p1 = ourPv==null?defaultValue:ourPv.getValue();
        QosPolicy.ForTopic p2 = theirPv==null?defaultValue:theirPv.getValue();
        // the default may be null, so compare null-safely
        return p1 == null ? p2 == null : p1.equals(p2);
    }
    /**
     * Returns the KeyHash_t generated from the topic name
     *
     * @return KeyHash_t
     */
    public KeyHash_t getKeyHash()
    {
        // Computed lazily and cached. A value stored through setKeyHash is returned as is, even if
        // it differs from the name's hash. A null result from calculateKeyHash is retried on the
        // next call.
        if(keyHash == null)
            keyHash = calculateKeyHash(this.topic_name);
        return keyHash;
    }
}
