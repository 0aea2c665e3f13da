package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.core.IllegalOperationExceptionImpl;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.AbstractDataReader;
import com.quavivex.cafe.topic.builtin.BuiltinTopicImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.sub.DataReaderQos;

/**
 * Semantics differ for BuiltinDataReaders and must be dealt with accordingly. Some methods do nothing (e.g.
 * <code>waitForHistoricalData()</code>)
 * 
 * @param <TYPE>
 */
public class BuiltinDataReaderImpl<TYPE> extends AbstractDataReader<TYPE> {
	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the Subscriber
	 * @param topic
	 *            the Builtin Topic
	 */
	public BuiltinDataReaderImpl(BuiltinSubscriberImpl parent, BuiltinTopicImpl<TYPE> topic) {
		// The parent's default DataReaderQos is always used here. A caller cannot supply one, and
		// both setQos overloads below refuse changes, so these policies stay fixed for the
		// reader's life.
		super(parent, parent.getDefaultDataReaderQos(), topic);

		// make data structures specific to builtin DataReaders
		historyCache = createBuiltinReaderHistoryCache();

		// tell the DomainParticipant to add the reader's cache
		DDSIParticipant dp = ((DomainParticipantImpl) getParent().getParent()).getDDSIParticipant();
		// The cache has to exist before it is registered with the DDSI participant under the topic
		// name. close() later removes it under the same name.
		dp.addBuiltinReaderCache(historyCache, topic.getName());

		// A value of -1 means unlimited for each resource limit. Limits are applied only when at
		// least one of the three is bounded. The builtin subscriber's default sets all three to
		// -1, so by default this branch is skipped.
		if (qos.getResourceLimits().getMaxInstances() != -1
				|| qos.getResourceLimits().getMaxSamples() != -1
				|| qos.getResourceLimits().getMaxSamplesPerInstance() != -1) {
			// set the limits
			historyCache.withLimits(qos.getResourceLimits().getMaxSamples(), qos
					.getResourceLimits().getMaxInstances(), qos.getResourceLimits()
					.getMaxSamplesPerInstance(),
					qos.get(Reliability.class).getKind() == Reliability.Kind.RELIABLE);
		} // end if

		// combine relevant qos policies
		List<QosPolicy> policies = new ArrayList<QosPolicy>();
		policies.addAll(this.qos.values());
		policies.addAll(parent.getQos().values());

		// add the reader to the builtin topic
		topic.add_associated_reader(this);
	}
	
	/**
	 * Returns the Builtin Topic of this <code>BuiltinDataReaderImpl</code>
	 * 
	 * @return the Builtin Topic
	 */
	@SuppressWarnings("unchecked")
	@Override
	public BuiltinTopicImpl<TYPE> getTopic() {
	    // The constructor accepts only a BuiltinTopicImpl and passes it to super, so this cast
	    // holds for the topic given at construction.
	    return (BuiltinTopicImpl<TYPE>) topic;
	}

	/**
	 * Creates a <code>BuiltinReaderHistoryCache</code> that is specific to the Topic
	 * 
	 * @return the <code>BuiltinReaderHistoryCache</code>
	 */
	@SuppressWarnings("unchecked")
	private BuiltinReaderHistoryCache<TYPE> createBuiltinReaderHistoryCache() {
		// KEEP_ALL maps to a depth of -1. Otherwise the History depth is used, which is 1 under
		// the builtin subscriber's default of KEEP_LAST(1).
		int depth;
		if (qos.getHistory().getKind() == History.Kind.KEEP_ALL)
			depth = -1;
		else
			depth = qos.getHistory().getDepth();

		// Each builtin topic name selects its own cache subclass. Any other name throws, so a
		// reader can only be built for one of these ten names. Keep this list in step with
		// getTopicClass in BuiltinSubscriberImpl.
		if ("DCPSParticipant".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new ParticipantBuiltinReaderHistoryCache(
					this, depth);
		} else if ("DCPSPublication".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new PublicationBuiltinReaderHistoryCache(
					this, depth);
		} else if ("DCPSSubscription".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new SubscriptionBuiltinReaderHistoryCache(
					this, depth);
		} else if ("DCPSTopic".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new TopicBuiltinReaderHistoryCache(this,
					depth);
		} else if ("CMParticipant".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMParticipantReaderHistoryCache(this,
					depth);
		} else if ("CMPublisher".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMPublisherReaderHistoryCache(this,
					depth);
		} else if ("CMSubscriber".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMSubscriberReaderHistoryCache(this,
					depth);
		} else if ("CMDataWriter".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMDataWriterReaderHistoryCache(this,
					depth);
		} else if ("CMDataReader".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMDataReaderReaderHistoryCache(this,
					depth);
		} else if ("CMTopic".equals(topic.getName())) {
			return (BuiltinReaderHistoryCache<TYPE>) new CMTopicReaderHistoryCache(this, depth);
		} else {
			throw new IllegalArgumentException("Topic " + topic.getName()
					+ " is not recognized as a builtin topic");
		}
	}

	/**
	 * @see com.quavivex.cafe.sub.InternalDataReader#isBuiltinDataReader()
	 */
	@Override
	public boolean isBuiltinDataReader() {
		return true;
	}

	/**
	 * Because Builtin Topic data-types are not source-generated and they do not use built-in types, they do not have
	 * properly annotated key fields - the standard <code>KeyHashEncoder</code> cannot be used
	 * 
	 * @param data
	 * @param keyValues
	 */
	@Override
	protected void fillKeyFields(TYPE data, Object[] keyValues) {
		// keyValues must hold one entry for single-key types, or two for CMPublisher and
		// CMSubscriber (participantId first, then id). This is the same order that getKeyValues
		// produces. Any reflection failure surfaces as a RuntimeException.
		try {
			Class<?> c = data.getClass();
			String className = c.getName();
			
			Object obj = data;
			
			if ("DCPSParticipant".equals(className) || "DCPSPublication".equals(className)
					|| "DCPSSubscription".equals(className) || "DCPSTopic".equals(className)
					|| "CMParticipant".equals(className) || "CMDataWriter".equals(className)
					|| "CMDataReader".equals(className) || "CMTopic".equals(className)) {
				String key = "key";
				Field field = c.getField(key);
				if(field != null){
				    field.set(obj, keyValues[0]);
				}
			} else if ("CMPublisher".equals(className) || "CMSubscriber".equals(className)) {
				String key1 = "participantId";
				String key2 = "id";

				Field field1 = c.getField(key1);
				Field field2 = c.getField(key2);
				if(field1 != null){
				    field1.set(obj, keyValues[0]);
				}
				if(field2 != null){
				    field2.set(obj, keyValues[1]);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Problem filling key fields");
		}
	}

	/**
	 * Returns the <code>BuiltinReaderHistoryCache</code> of this reader
	 * 
	 * @return a <code>BuiltinReaderHistoryCache</code>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public BuiltinReaderHistoryCache<TYPE> getHistoryCache() {
	    // historyCache is assigned from createBuiltinReaderHistoryCache in the constructor, so it
	    // is always a BuiltinReaderHistoryCache.
	    return (BuiltinReaderHistoryCache<TYPE>) historyCache;
	}

	// waitForHistoricalData does nothing for a builtin DataReader
	@Override
	public void waitForHistoricalData(Duration maxWait) throws TimeoutException {

	}

	// waitForHistoricalData does nothing for a builtin DataReader
	@Override
	public void waitForHistoricalData(long maxWait, TimeUnit unit) throws TimeoutException {

	}

	/**
	 * You cannot set the DataReaderQos
	 * 
	 * @see com.quavivex.cafe.sub.AbstractDataReader#setQos(org.omg.dds.sub.DataReaderQos)
	 */
	@Override
	public void setQos(DataReaderQos qos) {
		// Builtin reader QoS comes only from the builtin subscriber's defaults and cannot be
		// replaced afterwards.
		throw new IllegalOperationExceptionImpl("QoS cannot be set on BuiltinDataReader");
	}

	/**
	 * You cannot set the DataReaderQos
	 * 
	 * @see com.quavivex.cafe.sub.AbstractDataReader#setQos(String, String)
	 */
	@Override
	public void setQos(String qosLibraryName, String qosProfileName) {
		throw new IllegalOperationExceptionImpl("QoS cannot be set on BuiltinDataReader");
	}

	/**
	 * Gets the key values used to create the key hash
	 * 
	 * @param data
	 *            the CacheChange sample data
	 * 
	 * @return <code>Object[]</code>
	 */
	Object[] getKeyValues(TYPE data) {
		// Returns null for an unmatched class name and for any reflection failure. It never
		// throws, so callers must handle null.
		Object[] result = null;

		try {
			Class<?> c = data.getClass();
			String className = c.getName();
			if ("DCPSParticipant".equals(className) || "DCPSPublication".equals(className)
					|| "DCPSSubscription".equals(className) || "DCPSTopic".equals(className)
					|| "CMParticipant".equals(className) || "CMDataWriter".equals(className)
					|| "CMDataReader".equals(className) || "CMTopic".equals(className)) {
				String key = "key";
				result = new Object[1];
				Field field = c.getField(key);
				result[0] = field.get(data);
			} else if ("CMPublisher".equals(className) || "CMSubscriber".equals(className)) {
				String key1 = "participantId";
				String key2 = "id";
				result = new Object[2];
				Field field1 = c.getField(key1);
				Field field2 = c.getField(key2);
				// Order is participantId, then id; fillKeyFields relies on this order.
				result[0] = field1.get(data);
				result[1] = field2.get(data);
			}

		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	/**
     * @see org.omg.dds.core.Entity#close()
     */
    @Override
    public void close() {
        // The superclass closes first; then the cache registered in the constructor is detached
        // from the participant.
        super.close();
        // remove the reader from the DomainParticipant
        DomainParticipantImpl dp = ((DomainParticipantImpl) getParent().getParent());
        // Removal is keyed by topic name, matching addBuiltinReaderCache in the constructor.
        dp.removeBuiltinReaderCache(topic.getName());
    }
}
