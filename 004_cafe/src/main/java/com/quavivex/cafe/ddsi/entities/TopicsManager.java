/*
 * Keeps this participant's table of known topics, keyed by a hash of the topic name, and merges
 * into it both topics created locally through create_topic and topic data received from remote
 * participants through add_change. The builtin SEDP topics reader is given this object as its
 * history cache, so received data arrives in add_change, while local topics are published through
 * the builtin topics writer. Both paths meet in the private updateTopic, which checks type and QoS
 * conflicts against the stored entry and copies new or changed entries as ALIVE changes into up to
 * two registered listener caches. The monitor of this object guards the topic map and the separate
 * lock guards the two cache fields; updateTopic takes them in that order, and no method here takes
 * them the other way round.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.CreationException;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.StatusInfo_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.DurabilityImpl;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.QosPolicy;
import org.slf4j.Logger;

public class TopicsManager extends EntitiesManager implements DDSIReaderHistoryCache, TopicsManagerInterface
{
	/**
	 * Thread usage: knownTopics is read and written under this object's monitor, and the two cache
	 * references under lock.
	 */
	private static final Logger LOG = Loggers.LOGGER_ENTITES;

	private final StatefulReliableReader sEDPbuiltinTopicsReader;
	private final StatefulReliableWriter sEDPbuiltinTopicsWriter;
	/**
	 * Null until setBuiltinReaderCache accepts a cache, and again after removeBuiltinReaderCache;
	 * addDataToCache skips a null cache.
	 */
	private DDSIReaderHistoryCache builtinHistoryCache;
	private DDSIReaderHistoryCache cmReaderCache;
	
	/**
	 * Keyed by SEDPdiscoveredTopicData.calculateKeyHash of the topic name only, so two topics with
	 * the same name and different types share one entry and meet as a type conflict.
	 */
	private Map<KeyHash_t, SEDPdiscoveredTopicData> knownTopics;
	private final Object lock = new Object();
	
	
	@SuppressWarnings("deprecation")
	public TopicsManager(Participant participant)
	{
		knownTopics = new HashMap<KeyHash_t, SEDPdiscoveredTopicData>();
		this.participant = participant;
					
		// Builtin SEDP topics reader (entity id 0x2c7), reliability level 2
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		// Passing this as the reader's history cache is what routes incoming SEDP topic data into
		// add_change.
		sEDPbuiltinTopicsReader = new StatefulReliableReader(new GUID_t(participant.getGUID_t().getGuidPrefix(), 711), participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList,
											2, true, participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value, 
											participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
											 QoS, participant, this, null);
					
		// Builtin SEDP topics writer (entity id 0x2c2), transient local durability (PID 29)
		QoS = new TLongObjectHashMap<Parameter<?>>();
		QoS.put(29L, new Parameter<Object>(29, new DurabilityImpl().withTransientLocal()));
		// The writer is started at once and keeps its own SEDPFullKeyHashHistoryCache, separate
		// from the listener caches fed by addDataToCache.
		sEDPbuiltinTopicsWriter = new StatefulReliableWriter(new GUID_t(participant.getGUID_t().getGuidPrefix(), 706), participant.defaultUnicastLocatorList, participant.defaultMulticastLocatorList, 2, true,
													participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
													participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
													participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value, QoS, participant, new SEDPFullKeyHashHistoryCache(), null).start();
	}
	
	/**
	 * Stops the builtin writer without waiting, then wakes any thread blocked on the builtin
	 * reader's cache monitor.
	 */
	public void terminate()
	{
		sEDPbuiltinTopicsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		synchronized (sEDPbuiltinTopicsReader.reader_cache)
		{
			sEDPbuiltinTopicsReader.reader_cache.notifyAll();
		}
	}
	
	/**
	 * Called for each topic change the builtin reader delivers; the payload is parsed into a fresh
	 * SEDPdiscoveredTopicData before it is merged.
	 */
	public synchronized void add_change(com.quavivex.cafe.ddsi.CacheChange change)
	{
		SEDPdiscoveredTopicData topicData = new SEDPdiscoveredTopicData();
		// Both buffers are rewound to position 0 so parsing starts from the beginning even if they
		// were read earlier.
		if(change.getData_value().getSerializedPayload() != null)
			change.getData_value().getSerializedPayload().readerIndex(0);
		if(((InternalData)change.getData_value()).getSerializedInlineQoS() != null)
			((InternalData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
		
		topicData.readPayLoad(change.getData_value().getSerializedPayload());
		topicData.readInlineQoS(((InternalData)change.getData_value()).getSerializedInlineQoS());
	
		// Data with no topic name cannot be keyed and is not stored.
		if ( topicData.getTopicName() != null) {
			try {
				topicData = updateTopic(topicData);
			} catch (DDSIException e) {
			}
		}
		if ( topicData.keyHash != null &&
						StatusInfo_t.isDisposed(topicData.statusInfo)) 
		{
		}
	}
	
	public StatefulWriter getSEDPbuiltinTopicsWriter()
	{
		return sEDPbuiltinTopicsWriter;
	}

	public StatefulReader getSEDPbuiltinTopicsReader()
	{
		return sEDPbuiltinTopicsReader;
	}


	/**
	 * The key is derived from the name alone, so the lookup needs no type. It locks this object,
	 * the same monitor updateTopic holds.
	 */
	public DDSITopic findTopic(String topicName)
	{
		synchronized (this)
		{
			KeyHash_t keyHash = SEDPdiscoveredTopicData.calculateKeyHash(topicName);
			return knownTopics.get(keyHash);
		}
	}
	
	/**
	 * Defaults the topic kind to 2 and holds this object's monitor across the whole creation, so
	 * the sequence-number read and push in the four-argument overload run under it.
	 */
	public synchronized DDSITopic create_topic(String topicName, String topicType, List<QosPolicy> policies) throws DDSIException
	{
		return create_topic(topicName, topicType, 2, policies);
	}

	/**
	 * Rejects a null name or type with CreationException, then registers the topic and publishes
	 * it through the builtin writer.
	 */
	public DDSITopic create_topic(String topicName, String topicType, int topicKind, List<QosPolicy> policies) throws DDSIException
	{
		if (topicName == null || topicType == null)
			throw new CreationException("Topic name or type is null.");
			
		SEDPdiscoveredTopicData topic = new SEDPdiscoveredTopicData(topicName, topicType, topicKind, true);
		
		//QoS
		if ( policies != null)
		{
			QoSPolicyImpl policyImpl;
			TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
			for (QosPolicy qosPolicy : policies)
			{
				if (qosPolicy == null)
					continue;
				// A policy adds a parameter only when it is a QoSPolicyImpl with a positive PID;
				// one that fails the cast is skipped by the catch below. Entries are keyed by PID,
				// so if two policies share a PID the later one wins.
				int pid = -1;
				try
				{
					policyImpl = (QoSPolicyImpl) qosPolicy;
					pid = policyImpl.PID();
					if (pid > 0)
						QoS.put(pid, new Parameter<Object>(pid, qosPolicy));
				}
				catch (Throwable t)
				{
				}

			}
			// When policies is null this assignment is skipped and the topic keeps the QoS its
			// constructor gave it.
			topic.QoS = QoS;
		}
		
		// May return the entry already stored for this name rather than the new object, so the
		// published change carries the stored data.
		topic = updateTopic(topic);
		
		CacheChange change = new CacheChange(participant.getConfig());
		change.writerGuid = sEDPbuiltinTopicsWriter.guid_t;
		// The change is numbered one past the writer's highest sequence number and keyed by the
		// topic's hash so readers can group it by instance.
		change.sequenceNumber = sEDPbuiltinTopicsWriter.get_seq_num_max() + 1;
		change.instanceHandle = topic.getKeyHash();
		change.setData_value(topic);
		sEDPbuiltinTopicsWriter.push_change(change);
		// Wakes threads blocked on the builtin reader's cache after the new topic is pushed.
		synchronized (sEDPbuiltinTopicsReader.getCache()) {
			sEDPbuiltinTopicsReader.getCache().notifyAll();
			
		}
		if (participant.getConfig().TWINOAKS_HACK.value) twinOaksAck();
		
		return topic;		
	}

	/**
	 * Both public overloads treat the topic as not locally declared and pass no data object, so a
	 * new entry is built from the name and type.
	 */
	public SEDPdiscoveredTopicData updateTopic(String topicName, String topicType) throws DDSIException
	{
		return updateTopic(topicName, topicType, null, false, null);
	}	

	public SEDPdiscoveredTopicData updateTopic(String topicName, String topicType, TLongObjectMap<Parameter<?>> QoS) throws DDSIException
	{
		return updateTopic(topicName, topicType, QoS, false, null);
	}	

	private synchronized SEDPdiscoveredTopicData updateTopic(SEDPdiscoveredTopicData topic) throws DDSIException
	{
		return updateTopic(topic.topic_name, topic.type_name, topic.QoS, topic.locallyDeclared, topic);
	}
	
	/**
	 * Core merge. Example: a topic first learned from the network (locallyDeclared false) with QoS
	 * A, then created locally with QoS B that differs, takes branch three of the QoS check: B
	 * replaces A, the entry becomes local and both listener caches get an ALIVE change. The same
	 * pair the other way round throws instead.
	 */
	private synchronized SEDPdiscoveredTopicData updateTopic(String topic_name, String type_name, TLongObjectMap<Parameter<?>> QoS, boolean locallyDeclared, SEDPdiscoveredTopicData topic) throws DDSIException
	{
		KeyHash_t keyHash = SEDPdiscoveredTopicData.calculateKeyHash(topic_name);
		SEDPdiscoveredTopicData knownSedpData = knownTopics.get(keyHash);
		if (knownSedpData == null)
		{
			
			//New topic
			SEDPdiscoveredTopicData newTopic;
			// A given data object is stored as it is, so it keeps the fields parsed from the wire
			// or set by create_topic.
			if (topic != null)
				newTopic = topic;
			else
			{
				newTopic = new SEDPdiscoveredTopicData(topic_name, type_name, locallyDeclared);
				newTopic.QoS = QoS;
			}
			knownTopics.put(keyHash, newTopic);
			
			addDataToCache(builtinHistoryCache, newTopic, ChangeKind_t.ALIVE);
			addDataToCache(cmReaderCache, newTopic, ChangeKind_t.ALIVE);
			return newTopic;
		}
		
		//Type conflict
		if (knownSedpData.getTypeName() != null && !knownSedpData.getTypeName().equals(type_name))
		{
			//Topic is already known
						
			if (knownSedpData.locallyDeclared && locallyDeclared)
			{
				//Same node creates more than one time the same topic but with different type
				LOG.warn("Topic '{}' : type conflict! Topic created twice but with different types : {} vs {}!", knownSedpData.topic_name, knownSedpData.type_name, type_name);
			}
			else if (knownSedpData.locallyDeclared && ! locallyDeclared)
			{
				LOG.warn("Topic '{}' : type conflict! Discoverd topic has different type ({}) than the locally created topic ({}) (Ignore it)!", knownSedpData.topic_name, type_name, knownSedpData.type_name);
			}
			else if (!knownSedpData.locallyDeclared && locallyDeclared)
			{
				LOG.warn("Topic '{}' : type conflict! Locally created topic has different type ({}) than the previously discovered topic ({}) (Overwrite it)!", knownSedpData.topic_name, type_name, knownSedpData.type_name);
				throw new DDSIException("Topic " + knownSedpData.topic_name + " : type conflict!");
			}
			else if (!knownSedpData.locallyDeclared && !locallyDeclared)
			{
				LOG.warn("Topic '{}' : type conflict! Discovered topic twice with different types : {} vs {}!", knownSedpData.topic_name, knownSedpData.type_name, type_name);
			}
			throw new DDSIException("Topic " + knownSedpData.topic_name + " : type conflict!");
		}
		
		//Update HAS_KEY field
		if (!knownSedpData.locallyDeclared && topic != null && topic.locallyDeclared)
			knownSedpData.hasKey(topic.hasKey());

		// Update QoS if needed
		if ((knownSedpData.QoS == null) && (QoS != null)) // Topic QoS was never set
		{
			knownSedpData.QoS = QoS;
			addDataToCache(builtinHistoryCache, knownSedpData, ChangeKind_t.ALIVE);
			addDataToCache(cmReaderCache, knownSedpData, ChangeKind_t.ALIVE);
		}
		else if (QoS != null) // We need to validate potential mismatches
		{
			Collection<Integer> mismatching = knownSedpData.mismatchingQoS(QoS);
			if (!mismatching.isEmpty())
			{
				//Build a readable list of the mismatching QoS
				StringBuffer mismatchingString = new StringBuffer();
				for (Iterator<Integer> it = mismatching.iterator(); it.hasNext();)
				{
					// Each mismatching PID is named by its string form with the first four
					// characters dropped, joined with commas.
					mismatchingString.append(PID.getParameterIdToString(it.next()).substring(4));
					if (it.hasNext())
						mismatchingString.append(", ");
				}

				if (knownSedpData.locallyDeclared && locallyDeclared)
				{
					//Same node creates more than one time the same topic but with different QoS
					LOG.warn("Topic '{}' : QoS conflict ({})! Topic created twice but with different QoS!", knownSedpData.topic_name, mismatchingString.toString());
					throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
				}
				else if (knownSedpData.locallyDeclared && !locallyDeclared)
				{
					LOG.warn("Topic '{}' : QoS conflict ({})! Discoverd topic has different QoS than the locally created topic (Ignore it)!", knownSedpData.topic_name, mismatchingString.toString());
					throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
				}
				else if (!knownSedpData.locallyDeclared && locallyDeclared)
				{
					LOG.warn("Topic '{}' : QoS conflict ({})! Locally created topic has different QoS than the previously discovered topic (Overwrite it)!", knownSedpData.topic_name, mismatchingString.toString());
					knownSedpData.QoS = QoS;
					knownSedpData.locallyDeclared = true;
					addDataToCache(builtinHistoryCache, knownSedpData, ChangeKind_t.ALIVE);
					addDataToCache(cmReaderCache, knownSedpData, ChangeKind_t.ALIVE);
				}
				else if (!knownSedpData.locallyDeclared && !locallyDeclared)
				{
					LOG.warn("Topic '{}' : QoS conflict ({})! Discovered topic twice with different QoS!", knownSedpData.topic_name, mismatchingString.toString());
					throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
				}
			}
		}
				
		// A matching local declaration marks a remotely learned entry as local without sending it
		// to the listener caches again.
		if (locallyDeclared)
			knownSedpData.locallyDeclared = true;

		return knownSedpData;
	}

	
	public void delete_topic(DDSITopic topic)
	{
		//FIXME implement delete_topic
		throw new UnsupportedOperationException("Not implemented");
	}	
	
	/**
	 * Accepts only the first non-null cache; later calls are logged and ignored until
	 * removeBuiltinReaderCache clears it. The cache is then filled with every known topic so it
	 * starts with the full table.
	 */
	public void setBuiltinReaderCache(DDSIReaderHistoryCache cache)
	{
		synchronized (lock)
		{
			if (cache == null || builtinHistoryCache != null)
			{
				LOG.warn("TopicsManager: Set builtinReaderHistoryCache failed.");
				return;
			}
			
			builtinHistoryCache = cache;
		}
		
		// The field is read again under this object's monitor; if the cache was removed in
		// between, addDataToCache gets null and skips it.
		synchronized (this)
		{
			for (SEDPdiscoveredTopicData sedpData : knownTopics.values())
				addDataToCache(builtinHistoryCache, sedpData, ChangeKind_t.ALIVE);
		}
	}
	
	/**
	 * Same contract as setBuiltinReaderCache, applied to the CM reader cache.
	 */
	public void setCMReaderCache(DDSIReaderHistoryCache cache)
	{
		synchronized (lock)
		{
			if (cache == null || cmReaderCache != null)
			{
				LOG.warn("TopicsManager: Set cmReaderCache failed.");
				return;
			}
			
			cmReaderCache = cache;
		}
		
		synchronized (this)
		{
			for (SEDPdiscoveredTopicData sedpData : knownTopics.values())
				addDataToCache(cmReaderCache, sedpData, ChangeKind_t.ALIVE);
		}
	}

	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose)
	{
	}

	/**
	 * Returns the map itself, not a copy; callers that iterate it should hold this object's
	 * monitor, because updateTopic changes it under that monitor.
	 */
	public final Map<KeyHash_t, SEDPdiscoveredTopicData> getKnownTopics()
	{
		return knownTopics;
	}

	
	/**
	 * Holding lock keeps a remove call from running while a change is being added to the cache.
	 * The change carries only a kind and the topic data, with no writer GUID or sequence number.
	 */
	private void addDataToCache(DDSIReaderHistoryCache cache, SEDPdiscoveredTopicData sedpData, ChangeKind_t kind)
	{
		synchronized (lock)
		{
			if (cache != null)
			{
				CacheChange change = new CacheChange(participant.getConfig());
				change.setKind(kind);
				change.setData_value(sedpData);
				cache.add_change(change);
			}
		}
	}

	/**
	 * Later topic updates are no longer copied to this cache; changes it has already received stay
	 * in it.
	 */
	public void removeBuiltinReaderCache()
	{
		synchronized (lock)
		{
			builtinHistoryCache = null;
		}
	}
	
	public void removeCMReaderCache()
	{
		synchronized (lock)
		{
			cmReaderCache = null;
		}
	}

}
