/*
 * Describes a topic found through discovery and converts it to and from a parameter-list payload.
 * readPayLoad checks the encapsulation header, picks a byte order and passes the rest to
 * ParameterList with a static table that routes each known id to a setter, most of them to setQoS,
 * which files the parameter in the QoS map. getSerializedPayload writes the same ids back out, but
 * only while statusInfo is unknown. matchingData and mismatchingQoS compare two topics by their
 * names and a fixed set of policies, treating an absent policy as its default.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.messages.parameters.FixedBytesParameter;
import com.quavivex.cafe.ddsi.messages.parameters.KeyHashParameter;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterList;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;
import com.quavivex.cafe.ddsi.policy.DefaultPolicies;
import com.quavivex.cafe.ddsi.utils.CdrBufferStream;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIds;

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

/**
 * Discovered topic data, serialised as a parameter list.
 */
public class DiscoveredTopicData extends DiscoveredEntityData<KeyHash_t>
        implements DDSITopic {
    private static final Logger LOG = Loggers.msgsLogger;

    // parameter id -> setter invoked when the parameter is read
    private static TIntObjectMap<Method> setterMethods = new TIntObjectHashMap<Method>();
    static {
        // The table is static and shared by every instance; its ids must match those written by
        // getSerializedPayload for a payload to read back into the same fields. A failed lookup
        // leaves the later ids unregistered and logs a message without the stack trace.
        try {
            /* common */
            setterMethods.put(21, DiscoveredTopicData.class.getMethod("setProtocolVersion", byte[].class));
            setterMethods.put(22, DiscoveredTopicData.class.getMethod("setVendorId", byte[].class));
            /* topic specific */
            setterMethods.put(5, DiscoveredTopicData.class.getMethod("setTopicName", String.class));
            setterMethods.put(7, DiscoveredTopicData.class.getMethod("setTypeName", String.class));
            setterMethods.put(32786, DiscoveredTopicData.class.getMethod("setTypeDescription", String.class));
            /* QoS */
            setterMethods.put(29, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(30, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(35, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(39, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(27, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(26, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(43, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(37, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(64, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(65, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(31, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(6, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(33, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(41, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(4, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(73, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
            setterMethods.put(46, DiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
        } catch (Exception e) {
            LOG.error("Unable to initialise DiscoveredData parameter setters");
        }
    }
    
    public boolean locallyDeclared = false;
    public String topic_name = null;
    public String type_name = null;
    public String type_description = null;
    /**
     * Holds every parameter passed to setQoS, keyed by its id, so a later parameter with the same
     * id replaces the earlier one; getSerializedPayload writes all of them, while mismatchingQoS
     * reads a fixed subset.
     */
    public TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

    /**
     * Key kind of the topic's type, as reported by hasKey(); 2 by default.
     */
    private int keyKind = 2;

    /**
     * Encodes the name as a CDR string, hashes the readable bytes with MD5 and wraps the 16-byte
     * digest, so equal names give equal hashes. Returns null when MD5 is unavailable; the stream
     * is closed either way.
     */
    public static KeyHash_t calculateKeyHash(String topicname) {
        KeyHash_t result = null;
        CdrBufferStream out = null;
        try {
            out = new CdrBufferStream();
            out.write_string(topicname);
            ChannelBuffer outbuf = out.getBuffer();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            synchronized (md5) {
                md5.reset();
                // Starting at arrayOffset plus readerIndex limits the hash to the encoded string
                // rather than the whole backing array.
                md5.update(outbuf.array(), outbuf.arrayOffset()
                        + outbuf.readerIndex(), outbuf.readableBytes());
                byte[] digest = md5.digest();
                result = new KeyHash_t(digest);
            }
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("Exception calculating topic keyHash : Cannot find MD5 algorithm !");
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("Exception calculating topic keyHash : Exception closing output stream !");
                }
            }
        }
        return result;
    }

    public DiscoveredTopicData() {
        super();
    }

    public DiscoveredTopicData(String topicname, String typename) {
        this(topicname, typename, false);
    }

    public DiscoveredTopicData(String topicname, String typename, boolean locallyDeclared) {
        this(topicname, typename, 2, locallyDeclared);
    }

    public DiscoveredTopicData(String topicname, String typename, int keykind) {
        this(topicname, typename, keykind, false);
    }

    public DiscoveredTopicData(String topicname, String typename, int keykind, boolean locallyDeclared) {
        super();
        this.topic_name = topicname;
        this.type_name = typename;
        this.locallyDeclared = locallyDeclared;
        this.keyKind = keykind;
    }

    /** copy constructor **/
    public DiscoveredTopicData(DiscoveredTopicData d) {
        // The copy keeps both names, vendorId and QoS, but keyKind goes back to 2, locallyDeclared
        // to false, and the other fields keep their defaults. QoS is the same map object, so
        // setQoS on either instance shows in both.
        this(d.topic_name, d.type_name);
        this.vendorId = d.vendorId;
        this.QoS = d.QoS;
    }

    public void setQoS(Parameter<?> qos) {
        QoS.put(qos.getParameterId(), qos);
    }

    /**
     * Reads the two header bytes directly and relies on the buffer having a backing array for the
     * wrapped view. A null buffer is ignored, and an unsupported header is logged and leaves the
     * object unchanged.
     */
    public void readPayLoad(ChannelBuffer payloadBuffer) {
        ChannelBuffer wrapbuf = null;
        if (payloadBuffer != null) {
            byte byte1 = payloadBuffer.readByte();
            if (byte1 != 0) {
                LOG.warn("Unsupported encapsulation kind !");
                return;
            }
            // Kinds 0 and 2 give a big-endian view, kinds 1 and 3 a little-endian one; any other
            // value stops parsing.
            byte1 = payloadBuffer.readByte();
            // the encapsulation kind selects the byte order of the parameter list
            switch (byte1) {
            case 0:
                // After the two header reads, readerIndex sits on the option bytes and the extra 2
                // skips them: with 40 readable bytes at the start, 38 remain and the view covers
                // the last 36.
                wrapbuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                        payloadBuffer.array(), payloadBuffer.arrayOffset()
                                + payloadBuffer.readerIndex() + 2,
                        payloadBuffer.readableBytes() - 2);
                break;
            case 1:
                wrapbuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                        payloadBuffer.array(), payloadBuffer.arrayOffset()
                                + payloadBuffer.readerIndex() + 2,
                        payloadBuffer.readableBytes() - 2);
                break;
            case 2:
                wrapbuf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
                        payloadBuffer.array(), payloadBuffer.arrayOffset()
                                + payloadBuffer.readerIndex() + 2,
                        payloadBuffer.readableBytes() - 2);
                break;
            case 3:
                wrapbuf = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN,
                        payloadBuffer.array(), payloadBuffer.arrayOffset()
                                + payloadBuffer.readerIndex() + 2,
                        payloadBuffer.readableBytes() - 2);
                break;
            default:
                LOG.warn("Unsupported encapsulation kind !");
                return;

            }
            // The friend-vendor flag is evaluated before any parameter is read, so a vendor id
            // inside this payload does not affect how this same payload is parsed.
            ParameterList.readParameters(wrapbuf, this, setterMethods, VendorIds.isFriendVendor(vendorId));
        }
    }

    @Override
    public ChannelBuffer getSerializedPayload() {
        // A topic with a known statusInfo gets no payload, and each call otherwise builds a new
        // buffer.
        if (this.statusInfo == -1) {
            ChannelBuffer buf = new DynamicChannelBuffer(100); // TODO : store
                                                               // it
            // Set up parameterlist serialization
            buf.writeByte(0);
            // The kind follows the buffer's own byte order, 3 for little-endian and 2 otherwise,
            // both of which readPayLoad accepts.
            buf.writeByte(((buf.order() == ByteOrder.LITTLE_ENDIAN) ? 3
                    : 2));
            buf.writeShort(0); // options (unused)

            // Write vendor specific info.
            buf.writeShort(21);
            // These ids and those below are all registered in setterMethods, so readPayLoad on
            // this output sets the same fields.
            FixedBytesParameter.getInstance().write(buf, protocolVersion);
            buf.writeShort(22);
            FixedBytesParameter.getInstance().write(buf, vendorId);

            // Topic info
            buf.writeShort(5);
            StringParameter.getInstance().write(buf, topic_name);

            buf.writeShort(7);
            StringParameter.getInstance().write(buf, type_name);

            // Optional(internal) type description.
            if (type_description != null) {
                buf.writeShort(32786);
                StringParameter.getInstance().write(buf, type_description);
            }

            // Write QoS of Topic.
            if (QoS != null) {
                ParameterList.writeParameters(buf, QoS.valueCollection());
            }
            return buf;
        } else
            return null;
    }

    @Override
    public void setKeyHash(KeyHash_t keyHash) {
        this.keyHash = keyHash;
    }

    @Override
    public void writeKeyHash(ChannelBuffer buf) {
        KeyHashParameter.getInstance().write(buf, this.keyHash);
    }

    @Override
    public String getTopicName() {
        return topic_name;
    }

    public void setTopicName(String topic_name) {
        this.topic_name = topic_name;
    }

    @Override
    public String getTypeName() {
        return type_name;
    }

    public void setTypeName(String type_name) {
        this.type_name = type_name;
    }

    public String getTypeDescription() {
        return type_description;
    }

    public void setTypeDescription(String typeDescription) {
        this.type_description = typeDescription;
    }

    @Override
    public int hasKey() {
        return keyKind;
    }

    /**
     * This overload sets the value that hasKey() returns.
     */
    public void hasKey(int keyKind) {
        this.keyKind = keyKind;
    }

    /**
     * Topics match when both names are equal and mismatchingQoS finds nothing; topic_name and
     * type_name on this instance must be non-null because equals is called on them.
     */
    public boolean matchingData(DiscoveredTopicData data) {
        if (null == data)
            return false;
        if (this == data)
            return true;
        return     topic_name.equals( data.topic_name)
                && type_name.equals( data.type_name)
                && this.mismatchingQoS(data.QoS).isEmpty();
    }

    /**
     * Lists, in fixed order, the ids of the thirteen checked policies that differ. For example, if
     * this side holds a reliability parameter equal to DefaultPolicies.reliability and the other
     * has none, id 26 is not listed. When both sides share one map object the list is empty.
     */
    public Collection<Integer> mismatchingQoS(TLongObjectMap<Parameter<?>> otherQos) {
        Collection<Integer> result = new ArrayList<Integer>();
        if (QoS == otherQos)
            return result;
        if (!qosMatches(otherQos, 29, DefaultPolicies.durability))
            result.add(29);
        if (!qosMatches(otherQos, 30, DefaultPolicies.durabilityService))
            result.add(30);
        if (!qosMatches(otherQos, 35, DefaultPolicies.deadline))
            result.add(35);
        if (!qosMatches(otherQos, 39, DefaultPolicies.latencyBudget))
            result.add(39);
        if (!qosMatches(otherQos, 27, DefaultPolicies.liveliness))
            result.add(27);
        if (!qosMatches(otherQos, 26, DefaultPolicies.reliability))
            result.add(26);
        if (!qosMatches(otherQos, 73, DefaultPolicies.transportPriority))
            result.add(73);
        if (!qosMatches(otherQos, 43, DefaultPolicies.lifespan))
            result.add(43);
        if (!qosMatches(otherQos, 37, DefaultPolicies.destinationOrder))
            result.add(37);
        if (!qosMatches(otherQos, 64, DefaultPolicies.history))
            result.add(64);
        if (!qosMatches(otherQos, 65, DefaultPolicies.resourceLimits))
            result.add(65);
        if (!qosMatches(otherQos, 31, DefaultPolicies.ownership))
            result.add(31);
        // Id 46 has no default, so it matches only when both sides lack it or both hold equal
        // policies; present with a non-null value on one side only, it is listed.
        if (!qosMatches(otherQos, 46, null))
            result.add(46);
        return result;
    }

    // A policy missing on one side is compared as the given default.
    private boolean qosMatches(TLongObjectMap<Parameter<?>> other, int id, QosPolicy.ForTopic def) {
        // Identical entries, including both absent, match at once; otherwise each value, or the
        // default when absent, is compared with equals. Values stored under these ids must be
        // QosPolicy.ForTopic or the cast throws.
        Parameter<?> lQos = QoS.get(id);
        Parameter<?> rQos = other.get(id);
        if (lQos == rQos) {
            return true;
        }
        QosPolicy.ForTopic lPolicy;
        if (lQos == null) {
            lPolicy = def;
        } else {
            lPolicy = (QosPolicy.ForTopic) lQos.getValue();
        }
        QosPolicy.ForTopic rPolicy;
        if (rQos == null) {
            rPolicy = def;
        } else {
            rPolicy = (QosPolicy.ForTopic) rQos.getValue();
        }
        if (lPolicy == null) {
            return rPolicy == null;
        }
        return lPolicy.equals(rPolicy);
    }

    /**
     * The hash is derived from topic_name on first use and cached; a null result is retried on the
     * next call, and a hash set through setKeyHash is returned as it is.
     */
    public KeyHash_t getKeyHash() {
        if (this.keyHash == null) {
            this.keyHash = calculateKeyHash(this.topic_name);
        }
        return this.keyHash;
    }
}
