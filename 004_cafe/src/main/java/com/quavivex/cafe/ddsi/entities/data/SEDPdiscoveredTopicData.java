/*
 * Holds a topic description that was either learned through discovery or declared locally, and
 * converts it to and from a parameter-list payload. readPayLoad strips the encapsulation header
 * and passes the rest to ParameterListSerializer along with paramsSetters, a table from parameter
 * id to setter Method; every QoS id in that table points at setQoS, which files the parameter in
 * the QoS map under its PID. getSerializedPayload writes the same ids in the other direction.
 * matchingData compares names and then QoS through mismatchingQoS and checkMatching, which use
 * DefaultTopicQoS values for absent policies. The key hash is derived lazily from the topic name.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.messages.parameters.KeyHashSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.parameters.ParameterListSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.ProtocolVersionSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;
import com.quavivex.cafe.ddsi.policy.DefaultTopicQoS;
import com.quavivex.cafe.ddsi.utils.CDRInputStream;
import com.quavivex.cafe.ddsi.utils.CDROutputStream;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.VendorIdHelper;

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
 * Keyed by KeyHash_t, so instances are identified by the MD5-based hash built in calculateKeyHash
 * rather than by name equality.
 */
public class SEDPdiscoveredTopicData extends DiscoveredData<KeyHash_t> implements DDSITopic {
	
	private final static Logger LOG = Loggers.LOGGER_MESSAGES;
	// init map parameter id -> setter method
	private static TIntObjectMap<Method> paramsSetters;
	static { 
		// instantiate the object at first to avoid init errors
		paramsSetters = new TIntObjectHashMap<Method>();
		// A failed getMethod lookup aborts the remaining puts, but entries already added stay and
		// class loading still succeeds because the exception is only logged.
		try {
			paramsSetters.put(21, SEDPdiscoveredTopicData.class.getMethod("setProtocolVersion", byte[].class));
			paramsSetters.put(22, SEDPdiscoveredTopicData.class.getMethod("setVendorId", byte[].class));
			// The ids 5, 7 and 32786 registered here are the same ids getSerializedPayload writes
			// before these strings, so a payload produced by this class reads back into the same
			// fields.
			paramsSetters.put(5, SEDPdiscoveredTopicData.class.getMethod("setTopicName", String.class));
			paramsSetters.put(7, SEDPdiscoveredTopicData.class.getMethod("setTypeName", String.class));
			paramsSetters.put(32786, SEDPdiscoveredTopicData.class.getMethod("setTypeDescription", String.class));
			// All the ids mapped to setQoS below land in one map keyed by their PID rather than in
			// separate fields, which is what mismatchingQoS later looks up.
			paramsSetters.put(29, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(30, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(35, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(39, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(27, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(26, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(43, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(37, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(64, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(65, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(31, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(6, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(33, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(41, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(4, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(73, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
			paramsSetters.put(46, SEDPdiscoveredTopicData.class.getMethod("setQoS", Parameter.class));
		} catch (Exception e) {
			LOG.error("Unable to initialise DiscoveredData parameter setters"); 
		}
	}

	/**
	 * Calculate the topic key hash as the MD5 hash of the CDR-encoded topic name.
	 * 
	 * @param topicName	the topic name used to calculate the key hash
	 */
	public static KeyHash_t calculateKeyHash(final String topicName) {
		// Stays null when the stream or the MD5 lookup fails, because both exceptions are only
		// logged; callers get null rather than an exception.
		KeyHash_t key_hash = null;
		
		CDROutputStream outputStream = null;
		CDRInputStream inputStream = null;
		
		try {
			// The digest covers exactly the bytes write_string emits, so any framing that CDR puts
			// around the string is part of the hash input.
			outputStream = new CDROutputStream();
			outputStream.write_string(topicName);
			// convert to CDR Input stream to access the CDR buffer
			inputStream = (CDRInputStream) outputStream.create_input_stream();
			// convert the CDR input stream into a byte array
			byte[] cdr = new byte[inputStream.available()];
			inputStream.read(cdr);
			MessageDigest md = MessageDigest.getInstance("MD5");
			synchronized (md) {
				md.reset();
				key_hash = new KeyHash_t(md.digest(cdr));
			}
		} catch (IOException e) {
			LOG.warn("Exception calculating topic keyHash : Exception reading input stream !");
		} catch (NoSuchAlgorithmException e) {
			LOG.warn("Exception calculating topic keyHash : Cannot find MD5 algorithm !");
		} finally {
			// Input is closed before output, and each close has its own catch so that a failure
			// closing one still lets the other close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.warn("Exception calculating topic keyHash : Exception closing input stream !");
				}				
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOG.warn("Exception calculating topic keyHash : Exception closing output stream !");
				}				
			}
		}
		return key_hash;
	}
	
	public String topic_name = null;
	public String type_name = null;
	public String type_description = null;
	public boolean locallyDeclared = false;
	public  TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
	/**
	 * The constructors that take no withKey argument also store 2, so this matches the default
	 * used by the no-argument constructor.
	 */
	private int has_key = 2;

	public SEDPdiscoveredTopicData() {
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
		topic_name = name;
		this.type_name = type_name;
		this.locallyDeclared = locallyDeclared;
		has_key = withKey;
	}

	/**
	 * QoS is assigned by reference, so both objects share one map: a later setQoS on either is
	 * seen by the other, and mismatchingQoS between them returns empty at once.
	 */
	public SEDPdiscoveredTopicData(SEDPdiscoveredTopicData data) {
		this(data.topic_name, data.type_name);
		// copy vendorId and QoS (don't copy the keyHash and status infos)
		vendorId = data.vendorId;
		QoS = data.QoS;
	}

	// --- setter and getter methods ------------

	public void setQoS(Parameter<?> param) {
		// A second parameter with the same PID replaces the first; only the last one received is
		// kept.
		QoS.put(param.getPID(), param);
	}

	/**
	 * A null payload is ignored. The payload must be array-backed, since the wrapped buffers below
	 * read payload.array() directly.
	 */
	public void readPayLoad(ChannelBuffer payload) {
		if (payload != null) {
			byte encap1, encap2;
			encap1 = payload.readByte();
			// Any first encapsulation byte other than 0 ends parsing without touching any field.
			if (encap1 != (byte)0) {
				// Unsupported encapsulation first char !
				LOG.warn("Unsupported encapsulation kind !");
				return;
			}
			encap2 = payload.readByte();
			ChannelBuffer buffer = null;
			// All four accepted kinds build the same view and are parsed as a parameter list; only
			// the byte order differs between the BE and LE kinds.
			switch (encap2) {
			case 0: // CDR_BE
				// readerIndex already sits past the two kind bytes, so +2 skips the two option
				// bytes. Example: with a 40-byte payload at readerIndex 0, after the reads
				// readerIndex is 2, the view starts at arrayOffset+4 and has 38-2=36 bytes.
				buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, 
						payload.array(), 
						payload.arrayOffset() + payload.readerIndex() + 2, 
						payload.readableBytes() - 2);
				break;
			case 1: // CDR_LE
				buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						payload.array(), 
						payload.arrayOffset() + payload.readerIndex() + 2, 
						payload.readableBytes() - 2);
				break;
			case 2: // PL_CDR_BE
				buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, 
						payload.array(), 
						payload.arrayOffset() + payload.readerIndex() + 2, 
						payload.readableBytes() - 2);
				break;
			case 3: // PL_CDR_LE
				buffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, 
						payload.array(), 
						payload.arrayOffset() + payload.readerIndex() + 2, 
						payload.readableBytes() - 2);
				break;
			default:
				// Unsupported encapsulation kind !
				LOG.warn("Unsupported encapsulation kind !");
				return;
			}
			// The friend-vendor flag derived from vendorId is passed along so the parameter-list
			// reader can take that vendor into account.
			ParameterListSerializer.read(buffer, this, paramsSetters, VendorIdHelper.isFriendVendor(vendorId));
		}		
	}

	@Override
	public ChannelBuffer getSerializedPayload() {
		// Only a statusInfo of -1 lets the payload be built; any other value yields null.
		if (statusInfo != -1)
			/* return null if the content is not valid */
			return null;
		// Capacity 100 is only the starting size; the dynamic buffer grows as parameters are
		// written.
		DynamicChannelBuffer buffer = new DynamicChannelBuffer(100);
        // encapsulation 0x0 0x2 = "PL_CDR_BE" 0x0 0x3 = "PL_CDR_LE"
        // encapsulation kind follows the buffer byte order, encapsulation options are zeros.
        buffer.writeByte((byte)0);
        // A buffer built with this constructor uses Netty's default big-endian order, so the kind
        // byte is normally 2, matching case 2 in readPayLoad.
        buffer.writeByte((buffer.order() == ByteOrder.LITTLE_ENDIAN) ? 3 : 2);
        buffer.writeShort((short)0);
		// Each field is a short parameter id followed by its serialized value, in the same id
		// scheme that paramsSetters uses for reading.
		buffer.writeShort((short)21);
		ProtocolVersionSerializer.GetInstance().write(buffer, protocolVersion);
		buffer.writeShort((short)22);
		ProtocolVersionSerializer.GetInstance().write(buffer, vendorId);
		buffer.writeShort((short)5);
		StringSerializer.GetInstance().write(buffer, topic_name);
		buffer.writeShort((short)7);
		StringSerializer.GetInstance().write(buffer, type_name);
		// The type description is optional and is written only when set, so a reader that never
		// receives id 32786 leaves the field null.
		if (type_description != null) {
			buffer.writeShort((short)32786);
			StringSerializer.GetInstance().write(buffer, type_description);
		}
		// QoS parameters are appended last, in the map's iteration order, which is not the order
		// they were received in.
		if (QoS != null) {
			ParameterListSerializer.write(buffer, QoS.valueCollection());
		}
		return buffer;
	}

	@Override
	public void setKeyHash(KeyHash_t keyHash) {
		this.keyHash = keyHash;
	}
	
	@Override
	public void writeKeyHash(ChannelBuffer buffer) {
		// Writes the keyHash field as it is, without the lazy calculation in getKeyHash, so call
		// getKeyHash first if the hash may not have been set yet.
		KeyHashSerializer.GetInstance().write(buffer, keyHash);			
	}
	
	@Override
	public String getTopicName() {
		return topic_name;
	}
	
	public void setTopicName(final String name) {
		topic_name = name;
	}
	
	@Override
	public String getTypeName() {
		return type_name;
	}
	
	public void setTypeName(final String name) {
		type_name = name;
	}
	
	public String getTypeDescription() {
		return type_description;
	}
	
	public void setTypeDescription(final String type_description) {
		this.type_description = type_description;
	}
	
	@Override
	public int hasKey() {
		return has_key;
	}
	
	public void hasKey(int has_key) {
		this.has_key = has_key;
	}

	/**
	 * Both topic_name and type_name of this instance must be non-null, since equals is called on
	 * them; the other side's names may be null and simply fail the check.
	 */
	public boolean matchingData(SEDPdiscoveredTopicData data) {
		if (data == null)
			return false;
		if (this == data)
			return true;
		// compare topic name
		if (topic_name.equals(data.topic_name) && type_name.equals(data.type_name))
			// compare QoS
			return mismatchingQoS(data.QoS).isEmpty();
		return false;
	}
	
	/**
	 * Returns the PIDs whose effective values differ. Example: if this map lacks 26 and the other
	 * holds a reliability equal to defaultReliability, 26 matches; if it holds any other value, 26
	 * is added. Only these 13 ids are compared, so the stored ids 6, 33, 41 and 4 never cause a
	 * mismatch.
	 */
	public Collection<Integer> mismatchingQoS(TLongObjectMap<Parameter<?>> QoS) {
		// compare QoS
		final Collection<Integer> mismatching = new ArrayList<Integer>();
		// empty collection for same instance
		if (this.QoS == QoS)
			return mismatching;
		
		// check a mismatching value for each QoS flag
		// Durability
		if (!checkMatching(QoS, 29, DefaultTopicQoS.defaultDurability))
			mismatching.add(29);
		// DurabilityService
		if (!checkMatching(QoS, 30, DefaultTopicQoS.defaultDurabilityService))
			mismatching.add(30);
		// Deadline
		if (!checkMatching(QoS, 35, DefaultTopicQoS.defaultDeadLine))
			mismatching.add(35);
		// LatencyBudget
		if (!checkMatching(QoS, 39, DefaultTopicQoS.defaultLatencyBudget))
			mismatching.add(39);
		// Liveliness
		if (!checkMatching(QoS, 27, DefaultTopicQoS.defaultLiveliness))
			mismatching.add(27);
		// Reliability
		if (!checkMatching(QoS, 26, DefaultTopicQoS.defaultReliability))
			mismatching.add(26);
		// Transport Priority
		if (!checkMatching(QoS, 73, DefaultTopicQoS.defaultTransportPriority))
			mismatching.add(73);
		// Lifespan
		if (!checkMatching(QoS, 43, DefaultTopicQoS.defaultLifespan))
			mismatching.add(43);
		// DestinationOrder
		if (!checkMatching(QoS, 37, DefaultTopicQoS.defaultDestinationOrder))
			mismatching.add(37);
		// History
		if (!checkMatching(QoS, 64, DefaultTopicQoS.defaultHistory))
			mismatching.add(64);
		// ResourceLimits
		if (!checkMatching(QoS, 65, DefaultTopicQoS.defaultResourceLimits))
			mismatching.add(65);
		// Ownership
		if (!checkMatching(QoS, 31, DefaultTopicQoS.defaultOwnership))
			mismatching.add(31);
		// TopicData
		if (!checkMatching(QoS, 46, DefaultTopicQoS.defaultTopicData))
			mismatching.add(46);
		return mismatching;
	}
	
	private boolean checkMatching(TLongObjectMap<Parameter<?>> QoS, int PID, QosPolicy.ForTopic defaultValue) {
		final Parameter<?> thisParam = this.QoS.get(PID);
		final Parameter<?> otherParam = QoS.get(PID);
		// Catches both parameters being absent, or both being the same object, before any cast or
		// default lookup.
		if (thisParam == otherParam) return true;
		QosPolicy.ForTopic policy1, policy2;
		if (thisParam == null) policy1 = defaultValue;
		else policy1 = (QosPolicy.ForTopic)thisParam.getValue();
		if (otherParam == null) policy2 = defaultValue;
		else policy2 = (QosPolicy.ForTopic)otherParam.getValue();
		// Equality is decided by the policy's own equals, so an explicit policy equal to the
		// default counts as matching an absent one.
		return policy1.equals(policy2);
	}

	public KeyHash_t getKeyHash() {
		// Computed only on first access and cached, so a later setTopicName does not change a hash
		// that was already computed.
		if (keyHash == null) {
			keyHash = calculateKeyHash(topic_name);
		}
		return keyHash;
	}

}
