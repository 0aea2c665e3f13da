/*
 * Holds a topic's name, type name, optional type description, subscription keys and a map of QoS
 * parameters keyed by parameter id, and converts it to and from an encapsulated parameter list.
 * Reading goes through readPayLoad, which checks the two-byte encapsulation header, picks the byte
 * order and lets ParameterListCodec call setters looked up by parameter id in a static reflection
 * table. getSerializedPayload writes the same fields back in a fixed order. The key hash is
 * derived lazily from the topic name. matchingData decides compatibility by equal names plus an
 * id-by-id QoS comparison that falls back to default policies.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.TopicData;
import com.quavivex.cafe.ddsi.core.policy.InterfacesPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.KeyHashSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.MessageSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListCodec;
import com.quavivex.cafe.ddsi.messages.parameters.ShortBytesSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.DefaultPolicies;
import com.quavivex.cafe.ddsi.policy.KeyListPolicy;
import com.quavivex.cafe.ddsi.utils.CdrOutputStream2;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.Md5Digest;
import com.quavivex.cafe.ddsi.utils.VendorIds;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

/**
 * Topic data, either discovered through the protocol or declared locally.
 *
 */
public class DiscoveredTopic extends DiscoveredData<KeyHash_t> implements DDSITopic,TopicData {
    
    private static final Logger LOG = Loggers.msgsLogger;
    
    /**
     * Maps a parameter id to the public setter that ParameterListCodec invokes when that id is
     * read. Many ids share setQoS, which files the parameter under its own id, so adding a QoS id
     * to this table is enough for it to be stored.
     */
    private static TIntObjectMap<Method> parameterSetters2 = new TIntObjectHashMap<>();
    
    // Setters invoked by parameter id when reading a ParameterList
    static {
        // Entries are added one at a time, so if a getMethod lookup throws, the ids put before it
        // stay registered and the rest are missing. Only an error is logged, and class loading
        // continues.
        try {
            parameterSetters2.put(21, DiscoveredTopic.class.getMethod("setProtocolVersion", byte[].class));
            parameterSetters2.put(22, DiscoveredTopic.class.getMethod("setVendorId", byte[].class));
            parameterSetters2.put(5, DiscoveredTopic.class.getMethod("setTopicName", String.class));
            parameterSetters2.put(7, DiscoveredTopic.class.getMethod("setTypeName", String.class));
            parameterSetters2.put(32786, DiscoveredTopic.class.getMethod("setTypeDescription", String.class));
            parameterSetters2.put(32783, DiscoveredTopic.class.getMethod("setSubscriptionKeys", InterfacesPolicy.class));
            parameterSetters2.put(29, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(30, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(35, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(39, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(27, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(26, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(43, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(37, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(64, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(65, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(31, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(6, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(33, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(41, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(4, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(73, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
            parameterSetters2.put(46, DiscoveredTopic.class.getMethod("setQoS", TypedParameter.class));
        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }
    
    // set to true if we declared this topic localy
    public boolean locallyDeclared = false;
    

    /**
     * The name is written with CdrOutputStream2, and the digest is taken over exactly the readable
     * region of the resulting buffer's backing array (offset by arrayOffset plus readerIndex), so
     * that buffer must be array-backed. Equal names therefore give equal hashes.
     */
    public static KeyHash_t calculateKeyHash(String topicName) {
        CdrOutputStream2 cdrOut = null;
        try{
            cdrOut = new CdrOutputStream2();
            cdrOut.write_string(topicName);
            final ChannelBuffer buffer = cdrOut.getBuffer();
            return new KeyHash_t(Md5Digest.digestRange(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes()));
        }
        finally{
            // Closing happens in finally so the stream is released even when writing or digesting
            // throws. A close failure is only logged and does not replace the returned hash or an
            // exception already in flight.
            try {
                if(cdrOut != null)
                    cdrOut.close();
            } catch(IOException e) {
               LOG.warn("Exception calculating topic keyHash : Exception closing output stream !"); 
            }
        }
    }

    
    /**
     * Leaves both names null and keyKind at its field default of 2 until readPayLoad or the
     * setters fill them.
     */
    public DiscoveredTopic() {

    }

    public DiscoveredTopic(String topicName, String typeName) {
        this(topicName, typeName, false);
    }

    public DiscoveredTopic(String topicName, String typeName,
            boolean locallyDeclared) {
        // Without an explicit key kind the value 2 is used, the same as the field default.
        this(topicName, typeName, 2, locallyDeclared);
    }

    public DiscoveredTopic(String topicName, String typeName, int hasKey) {
        this(topicName, typeName, hasKey, false);
    }

    public DiscoveredTopic(String topicName, String typeName, int hasKey,
            boolean locallyDeclared) {
        this.topic_name = topicName;
        this.type_name = typeName;
        this.locallyDeclared = locallyDeclared;
        this.keyKind = hasKey;
    }

    /**
     * Copy constructor
     * @param discositopic DiscoveredTopic data to copy from
     */
    public DiscoveredTopic(DiscoveredTopic discositopic) {
        // Only the names, vendorId and the QoS map carry over; type description, subscription
        // keys, key kind and locallyDeclared take their defaults. The QoS map is assigned by
        // reference, so both objects share it and a setQoS on one is seen by the other.
        this(discositopic.topic_name, discositopic.type_name);
        this.vendorId = discositopic.vendorId;
        this.QoS = discositopic.QoS;
    }
    
    public void setQoS(TypedParameter<?> tp) {
        // Stores the parameter under the id it reports, so a later parameter with the same id
        // replaces the earlier one.
        QoS.put(tp.getPid(), tp);
    }
    
    @Override
    public List<QosPolicy> getQoS() {
        // Builds a new list on each call holding only the QoS values that are QosPolicy instances;
        // parameters whose value has some other type are left out.
        List<QosPolicy> retVal = new ArrayList<QosPolicy>();
        for (TypedParameter<?> tp : QoS.valueCollection()) {
            Object o = tp.getValue();
            if (o instanceof QosPolicy)
                retVal.add((QosPolicy)o);
        }
        return retVal;
    }

    public void readPayLoad(ChannelBuffer cb) {
        if(cb != null) {
            ChannelBuffer cbuffer = null;
            // The first header byte must be zero; otherwise the payload is ignored and the object
            // stays as it was.
            if(cb.readByte() != 0) {
                LOG.warn("Unsupported encapsulation kind !");
                return;
            }
            final byte k = cb.readByte();
            // Kinds 0 and 2 select big-endian and 1 and 3 little-endian; any other value logs a
            // warning and returns without reading.
            switch(k) {
            case 0x0:
                // The two readByte calls have already moved readerIndex past the kind bytes, and
                // the extra 2 skips the following two option bytes, so the view starts at the
                // first parameter. cb is not advanced further and must be array-backed.
                cbuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
                break;
            case 0x1:
                cbuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
                break;
            case 0x2:
                cbuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
                break;
            case 0x3:
                cbuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, cb.array(), cb.arrayOffset() + cb.readerIndex() + 2, cb.readableBytes() - 2);
                break;
            default:
                LOG.warn("Unsupported encapsulation kind !");
                return;
            }
            // The friend-vendor flag comes from the vendorId held before this call, not from one
            // inside this payload, because the argument is evaluated before any setter runs.
            ParameterListCodec.readParametersInto(cbuffer, this, parameterSetters2, VendorIds.isFriendVendor(vendorId));
        }
    }
    
    @Override
    public ChannelBuffer getSerializedPayload() {
        // Only a statusInfo of -1 produces a payload; every other value returns null.
        if(this.statusInfo == -1){
            DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
            // Write Message encapsulation
            buffer.writeByte(0);
            // The second byte names the buffer's own order, 0x3 for little-endian and 0x2
            // otherwise, and is followed by two zero option bytes; readPayLoad accepts both
            // values.
            buffer.writeByte((buffer.order() == ByteOrder.LITTLE_ENDIAN)?0x3:0x2);
            buffer.writeShort(0);
            
            // Write ParameterList
            buffer.writeShort(21);
            // Each field is written as its parameter id followed by the codec's output. These are
            // the same ids the setter table maps back to the same fields, so a written payload can
            // be read back into this class.
            ShortBytesSerializer.getInstance().write(buffer, this.protocolVersion);
            buffer.writeShort(22);
            ShortBytesSerializer.getInstance().write(buffer, this.vendorId);
            buffer.writeShort(5);
            StringCodec.getInstance().write(buffer, this.topic_name);
            buffer.writeShort(7);
            StringCodec.getInstance().write(buffer, this.type_name);
            // Optional fields are emitted only when set, so a reader of the payload leaves them
            // null.
            if(this.type_description != null) {
                buffer.writeShort(32786);
                StringCodec.getInstance().write(buffer, this.type_description);
            }
            if(this.subscription_keys != null) {
                buffer.writeShort(32783);
                // The cast requires subscription_keys to be a KeyListPolicy, which is what the
                // Collection setter produces. Another InterfacesPolicy implementation set through
                // the other setter would throw ClassCastException here.
                new MessageSerializer<KeyListPolicy>(KeyListPolicy.class).write(buffer, (KeyListPolicy)this.subscription_keys);
            }
            if(QoS != null) {
                // The QoS parameters follow in the map's iteration order, each written by
                // ParameterListCodec.
                ParameterListCodec.writeParameters(buffer, QoS.valueCollection());
            }
            return buffer;
        } else
            return null;
    }
    
    @Override
    public void setKeyHash(KeyHash_t key) {
        this.keyHash = key;
    }
    
    @Override
    public void writeKeyHash(ChannelBuffer cb) {
        KeyHashSerializer.getInstance().write(cb, this.keyHash);
    }

    public String topic_name = null;
    public String type_name = null;
    public String type_description = null;
    public InterfacesPolicy subscription_keys = null;
    /// Data structure for QoS
    public TLongObjectMap<TypedParameter<?>> QoS = new TLongObjectHashMap<TypedParameter<?>>();

    private int keyKind = 2;
    
    @Override
    public String getTopicName() {
        return this.topic_name;
    }

    public void setTopicName(String topic_name) {
        this.topic_name = topic_name;
    }

    @Override
    public String getTypeName() {
        return this.type_name;
    }

    public void setTypeName(String type_name) {
        this.type_name = type_name;
    }

    @Override
    public String getTypeDescription() {
        return type_description;
    }

    public void setTypeDescription(String type_description) {
        this.type_description = type_description;
    }

    @Override
    public InterfacesPolicy getSubscriptionKeys() {
        return subscription_keys;
    }

    public void setSubscriptionKeys(InterfacesPolicy subscription_keys) {
        this.subscription_keys = subscription_keys;
    }

    /**
     * A non-empty collection yields a policy marked transient and an empty one a policy not marked
     * transient. Null clears the keys, so serialization omits them.
     */
    public void setSubscriptionKeys(Collection<String> subscription_keys) {
        if (subscription_keys != null) {
            this.subscription_keys = new KeyListPolicy().setTransient(!subscription_keys.isEmpty()).setInterfaces(subscription_keys);
        } else {
            this.subscription_keys = null;
        }
    }

    @Override
    public int hasKey() {
        return keyKind;
    }

    public void hasKey(int hasKey) {
        this.keyKind = hasKey;
    }
    
    @Override
    public KeyHash_t getKeyHash() {
        // Computed once from the current topic name and cached; renaming the topic afterwards
        // keeps the old hash unless setKeyHash replaces it.
        if(this.keyHash == null)
            this.keyHash = DiscoveredTopic.calculateKeyHash(topic_name);
        return this.keyHash;
    }

    /**
     * Test whether two topics are matching
     * @param topic the topic data to test 
     * @return true if they match, false otherwise
     */
    public boolean matchingData(final DiscoveredTopic topic) {
        if(topic == null)
            return false;
        if(this == topic) // All objects are egals to themselves
            return true;
        // Requires this object's topic_name and type_name to be non-null. A difference in either
        // name rejects the match before any QoS is compared.
        if(topic_name.equals(topic.topic_name) && type_name.equals(topic.type_name)) {
            // We check that the QoS are matching
            return mismatchingQoS(topic.QoS).isEmpty();
        }
        return false;
    }

    /**
     * Return a list of all mismatching qos
     * @param subscritionQoS set of QoS we want to test
     * @return the list of incompatible qos ids
     */
    public Collection<Integer> mismatchingQoS(TLongObjectMap<TypedParameter<?>> subscritionQoS) {
        List<Integer> retVal = new ArrayList<Integer>();
        // The same map instance trivially matches, so an empty list is returned at once; this
        // covers topics made with the copy constructor, which share their map.
        if(this.QoS == subscritionQoS)
            return retVal;
        // Check Durability
        if(!matchQoS(subscritionQoS, 29, DefaultPolicies.durability))
            retVal.add(29);
        
        // Check Durability Service
        if(!matchQoS(subscritionQoS, 30, DefaultPolicies.durabilityService))
            retVal.add(30);
        
        // Check Deadline
        if(!matchQoS(subscritionQoS, 35, DefaultPolicies.deadline))
            retVal.add(35);
        
        // Check Latency Budget
        if(!matchQoS(subscritionQoS, 39, DefaultPolicies.latencyBudget))
            retVal.add(39);
        
        // Check Liveliness
        if(!matchQoS(subscritionQoS, 27, DefaultPolicies.liveliness))
            retVal.add(27);
        
        // Check Reliability
        if(!matchQoS(subscritionQoS, 26, DefaultPolicies.reliability))
            retVal.add(26);
        
        // Check Transport Priority
        if(!matchQoS(subscritionQoS, 73, DefaultPolicies.transportPriority))
            retVal.add(73);
        
        // Check Lifespan
        if(!matchQoS(subscritionQoS, 43, DefaultPolicies.lifespan))
            retVal.add(43);

        // Check destination order
        if(!matchQoS(subscritionQoS, 37, DefaultPolicies.destinationOrder))
            retVal.add(37);

        // Check History
        if(!matchQoS(subscritionQoS, 64, DefaultPolicies.history))
            retVal.add(64);

        // Check Resource Limits
        if(!matchQoS(subscritionQoS, 65, DefaultPolicies.resourceLimits))
            retVal.add(65);

        // Check Ownership
        if(!matchQoS(subscritionQoS, 31, DefaultPolicies.ownership))
            retVal.add(31);

        // Check QoS 46, which has no default policy
        if(!matchQoS(subscritionQoS, 46, null))
            retVal.add(46);
        // Ids in the QoS map that are not among the thirteen checked above, such as 4 or 6, never
        // cause a mismatch.
        return retVal;
    }
    
    private boolean matchQoS(TLongObjectMap<TypedParameter<?>> subscriptionQoS, int pid, QosPolicy.ForTopic defaultQos) {
        // A parameter missing from either side is replaced by the default policy for that id, so
        // an explicit value equal to the default matches an absent one. For example, if only this
        // topic holds an entry for 29, its value is compared with DefaultPolicies.durability.
        TypedParameter<?> tp1 = this.QoS.get(pid);
        TypedParameter<?> tp2 = subscriptionQoS.get(pid);
        // Also covers both being absent, which matches without consulting the default.
        if (tp1 == tp2) return true;
        // Stored values must be QosPolicy.ForTopic, or the cast throws ClassCastException.
        QosPolicy.ForTopic qos1 = (tp1 == null) ? defaultQos : (QosPolicy.ForTopic) tp1.getValue();
        QosPolicy.ForTopic qos2 = (tp2 == null) ? defaultQos : (QosPolicy.ForTopic) tp2.getValue();
        // With a null default, as for id 46, a parameter present on one side only compares a null
        // against a non-null policy and counts as a mismatch.
        return qos1 != null ? qos1.equals(qos2) : qos2 == null;
    }

}
