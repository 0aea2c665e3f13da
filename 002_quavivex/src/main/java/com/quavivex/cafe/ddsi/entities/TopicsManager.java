/*
 * Keeps the participant's table of known topics, one entry per topic name and keyed by a hash of
 * that name. The table is filled both by local create_topic calls and by topic data that the SEDP
 * builtin topics reader passes to add_change. Each new entry, and each entry whose QoS is
 * replaced, is forwarded as an ALIVE change to up to two attached reader caches. Each cache can be
 * attached once and then receives every entry already known. create_topic also publishes the
 * merged topic through the SEDP builtin topics writer. This object's monitor guards the table and
 * the merge in updateTopic, the separate lock guards the two cache fields, and every nesting in
 * this class takes this before lock.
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
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.data.InternalData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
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

public class TopicsManager extends EntitiesManager implements DDSIReaderHistoryCache, TopicsManagerInterface {
	private static final Logger LOG = Loggers.LOGGER_ENTITES;

	/**
	 * The manager itself is passed to the reader's constructor next to the participant; as a
	 * DDSIReaderHistoryCache it receives the reader's incoming topic changes through add_change.
	 */
	private final StatefulReliableReader sEDPbuiltinTopicsReader ;
	private final StatefulReliableWriter sEDPbuiltinTopicsWriter;

	private DDSIReaderHistoryCache builtinHistoryCache;
	private DDSIReaderHistoryCache cmReaderCache;

	/**
	 * Keyed by SEDPdiscoveredTopicData.calculateKeyHash of the topic name, so a name maps to at
	 * most one entry; read and written under this object's monitor, except through getKnownTopics.
	 */
	private Map<KeyHash_t,SEDPdiscoveredTopicData> knownTopics = new HashMap<KeyHash_t,SEDPdiscoveredTopicData>();
	/**
	 * Guards builtinHistoryCache, cmReaderCache and every insertion into them; no code here takes
	 * this object's monitor while holding it.
	 */
	private final Object lock = new Object();

	public TopicsManager(Participant participant){
		this.participant = participant;


		// The reader gets an empty QoS map; only the writer below is given a durability setting.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();

		sEDPbuiltinTopicsReader = new StatefulReliableReader(new GUID_t(participant.getGUID_t().getGuidPrefix(),  EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_READER),
				participant.defaultUnicastLocatorList,
				participant.defaultMulticastLocatorList,
				TopicKind_t.WITH_KEY,
				true,
				participant.getConfig().SEDP_READERS_HEARTBEATRESPONSEDELAY.value,
				participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
				QoS, participant, this, null);


		QoS = new TLongObjectHashMap<Parameter<?>>();
		// Transient-local durability for the writer, which keeps its changes in an
		// SEDPFullKeyHashHistoryCache.
		QoS.put(PID.PID_DURABILITY, new Parameter<>(PID.PID_DURABILITY, new DurabilityImpl().withTransientLocal()));
		sEDPbuiltinTopicsWriter = new StatefulReliableWriter(new GUID_t(participant.getGUID_t().getGuidPrefix(), EntityId_t.ENTITYID_SEDP_BUILTIN_TOPIC_WRITER),
				participant.defaultUnicastLocatorList,
				participant.defaultMulticastLocatorList,
				TopicKind_t.WITH_KEY,
				true,
				participant.getConfig().SEDP_WRITERS_NACKRESPONSEDELAY.value,
				participant.getConfig().SEDP_WRITERS_NACKSUPPRESSIONDURATION.value,
				participant.getConfig().SEDP_WRITERS_HEARTBEATPERIOD.value,
				QoS,
				participant,
				new SEDPFullKeyHashHistoryCache(),
				null).start();
	}

	@Override
	public void terminate(){
		// Only the writer is terminated, with a zero timeout; the reader is not terminated here.
		sEDPbuiltinTopicsWriter.terminate(Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment()));
		// Unlock all threads waiting on the Reader's cache
		synchronized(sEDPbuiltinTopicsReader.reader_cache) {
			sEDPbuiltinTopicsReader.reader_cache.notifyAll();
		}
	}

	/**
	 * Called when there is a new change in readerCache
	 */
	@Override
	synchronized public void add_change(com.quavivex.cafe.ddsi.CacheChange change) {
		SEDPdiscoveredTopicData topicData = new SEDPdiscoveredTopicData();

		// Reader indices are rewound to 0 so parsing starts at the first byte even if the buffers
		// were read before.
		if (change.getData_value().getSerializedPayload() != null){
			change.getData_value().getSerializedPayload().readerIndex(0);
		}

		if (((InternalData)change.getData_value()).getSerializedInlineQoS() != null){
			((InternalData)change.getData_value()).getSerializedInlineQoS().readerIndex(0);
		}

		topicData.readPayLoad(change.getData_value().getSerializedPayload());
		topicData.readInlineQoS(((InternalData)change.getData_value()).getSerializedInlineQoS());

		// Data without a topic name is not merged; otherwise topicData is replaced by what
		// updateTopic returns, which may be an older stored object rather than the one just
		// parsed.
		if (topicData.getTopicName() != null) {
			try {
				// On a conflict the table keeps its existing entry and topicData stays the freshly
				// parsed copy.
				topicData = updateTopic(topicData);
			} catch (DDSIException e) {
				// Type or QoS conflict!
				// We keep old known topic. A warning has been written to the log.
			}
		}

		if ((topicData.keyHash != null) && StatusInfo_t.isDisposed(topicData.statusInfo)){
		}
	}

	@Override
	public Writer getSEDPbuiltinTopicsWriter() {
		return sEDPbuiltinTopicsWriter;
	}

	@Override
	public Reader getSEDPbuiltinTopicsReader() {
		return sEDPbuiltinTopicsReader;
	}

	/**
	 * Hashes the name exactly as updateTopic does and returns the stored entry, local or
	 * discovered alike, or null when the name is unknown.
	 */
	public DDSITopic findTopic(String topicName){
		DDSITopic topic;
		synchronized(this){
			KeyHash_t keyHash = SEDPdiscoveredTopicData.calculateKeyHash(topicName);
			topic = knownTopics.get(keyHash);
		}
		return topic;
	}

	public DDSITopic create_topic(String topicName, String topicType, String typeDescription, java.util.Collection<String> subscriptionKeys, int withKey, List<QosPolicy> qos) throws DDSIException {

		// The name is hashed to form the key and the type is compared with any known type, so
		// neither may be null.
		if ((topicName == null) || (topicType == null)){
			throw new CreationException("Topic name or type is null.");
		}

		SEDPdiscoveredTopicData topic = new SEDPdiscoveredTopicData(topicName, topicType, withKey, true);
		topic.setTypeDescription(typeDescription);
		topic.setSubscriptionKeys(subscriptionKeys);
		if (qos != null) {
			TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
			// Each policy is kept only if it is non-null, casts to QoSPolicyImpl and has a PID
			// above 0; a failed cast is swallowed. For example, [durability, null, a foreign
			// policy] yields a map holding only durability. If all are dropped, the topic still
			// gets an empty map, not null, which updateTopic treats as QoS given.
			for (final QosPolicy policy : qos) {
				if (policy != null) {
					try {
						int pid = ((QoSPolicyImpl)policy).PID();
						if (pid > 0) {
							QoS.put(pid, new Parameter<>(pid, policy));
						}
					} catch (Throwable ignore) {

					}
				}
			}
			topic.QoS = QoS;
		}

		// May return the entry already stored under this name instead of the new object; a type or
		// QoS conflict throws here, before anything is pushed.
		topic = updateTopic(topic);

		CacheChange change = new CacheChange(participant.getConfig());
		change.writerGuid = sEDPbuiltinTopicsWriter.guid_t;

		change.sequenceNumber = sEDPbuiltinTopicsWriter.get_seq_num_max() + 1;
		// Using the topic's key hash as instance handle makes every change for one topic name the
		// same instance.
		change.instanceHandle = topic.getKeyHash();

		change.setData_value(topic);

		// After pushing on the SEDP writer, threads waiting on the reader cache's monitor are
		// woken.
		sEDPbuiltinTopicsWriter.push_change(change);
		synchronized(sEDPbuiltinTopicsReader.getCache()){
			sEDPbuiltinTopicsReader.getCache().notifyAll();
		}

		if (participant.getConfig().TWINOAKS_HACK.value.booleanValue()){
			twinOaksAck();
		}
		return topic;
	}

	/**
	 * Merges as a non-local declaration with no topic object, so a new name gets a fresh entry
	 * built from the names, with null QoS here.
	 */
	public SEDPdiscoveredTopicData updateTopic(String topic_name, String type_name) throws DDSIException{
		return updateTopic(topic_name, type_name, null, false, null);
	}

	public SEDPdiscoveredTopicData updateTopic(String topic_name, String type_name, TLongObjectMap<Parameter<?>> QoS) throws DDSIException{
		return updateTopic(topic_name, type_name, QoS, false, null);
	}

	/**
	 * Passes the object itself so that, for a new name, that very object is stored and returned.
	 */
	private synchronized SEDPdiscoveredTopicData updateTopic(SEDPdiscoveredTopicData topic) throws DDSIException{
		return updateTopic(topic.topic_name, topic.type_name, topic.QoS, topic.locallyDeclared, topic);
	}


	/**
	 * Registers a topic or merges it with the already known topic of the same name.
	 * @throws DDSIException if a type or QoS conflict is detected.
	 */
	private synchronized SEDPdiscoveredTopicData updateTopic(String topic_name, String type_name, TLongObjectMap<Parameter<?>> QoS, boolean locallyDeclared, SEDPdiscoveredTopicData topic) throws DDSIException{

		KeyHash_t keyHash = SEDPdiscoveredTopicData.calculateKeyHash(topic_name);
		SEDPdiscoveredTopicData knownSedpData = knownTopics.get(keyHash);

		// A new name is stored and sent ALIVE to each attached cache; a cache attached later
		// receives it through setBuiltinReaderCache or setCMReaderCache.
		if (knownSedpData == null){
			SEDPdiscoveredTopicData newTopic;
			if (topic != null){
				newTopic = topic;
			}
			else{
				newTopic = new SEDPdiscoveredTopicData(topic_name, type_name, locallyDeclared);
				newTopic.QoS = QoS;
			}
			knownTopics.put(keyHash, newTopic);
			addDataToCache(builtinHistoryCache, newTopic, ChangeKind_t.ALIVE);
			addDataToCache(cmReaderCache, newTopic, ChangeKind_t.ALIVE);

			return newTopic;
		}
		else{
			// Check local and remote type definitions compatibility

			if ((knownSedpData.getTypeName() != null) && !knownSedpData.getTypeName().equals(type_name)){
				// Type conflict

				if (knownSedpData.locallyDeclared && locallyDeclared){
					// Topic created twice but with different type.

					LOG.warn("Topic '{}' : type conflict! Topic created twice but with different types : {} vs {}!",
							knownSedpData.topic_name, knownSedpData.type_name, type_name);
				}
				else if (knownSedpData.locallyDeclared && !locallyDeclared){

					LOG.warn("Topic '{}' : type conflict! Discoverd topic has different type ({}) than the locally created topic ({}) (Ignore it)!",
							knownSedpData.topic_name, type_name, knownSedpData.type_name);
				}
				else if (!knownSedpData.locallyDeclared && locallyDeclared){

					LOG.warn("Topic '{}' : type conflict! Locally created topic has different type ({}) than the previously discovered topic ({}) (Overwrite it)!",
							knownSedpData.topic_name, type_name, knownSedpData.type_name);
					throw new DDSIException("Topic " + knownSedpData.topic_name + " : type conflict!");
				}
				else if (!knownSedpData.locallyDeclared && !locallyDeclared){
					LOG.warn("Topic '{}' : type conflict! Discovered topic twice with different types : {} vs {}!",
							knownSedpData.topic_name, knownSedpData.type_name, type_name);
				}
				// Every type mismatch, whichever side declared first, ends in a DDSIException and
				// leaves the stored entry as it was. A stored entry whose type name is null skips
				// this check and keeps the null type name.
				throw new DDSIException("Topic " + knownSedpData.topic_name + " : type conflict!");
			}

			// Topic hasKey

			if (!knownSedpData.locallyDeclared
					&& (topic != null)
					&& (topic.locallyDeclared)){
				// A local declaration of a topic first seen remotely copies its hasKey setting
				// onto the stored entry; this runs before the QoS check, so it stays even if that
				// check throws.
				knownSedpData.hasKey(topic.hasKey());
			}



			// Check local and remote qos compatibility

			if ((knownSedpData.QoS == null) && (QoS != null)){
				// An entry without QoS adopts the first QoS map offered, without comparison, and
				// is resent ALIVE.
				knownSedpData.QoS = QoS;

				addDataToCache(builtinHistoryCache, knownSedpData, ChangeKind_t.ALIVE);
				addDataToCache(cmReaderCache, knownSedpData, ChangeKind_t.ALIVE);

			}
			else if (QoS != null){
				// Each mismatching parameter name from PID.getParameterIdToString loses its first
				// four characters, and the names are joined with ", ", so two mismatches give "A,
				// B".
				Collection<Integer> mismatching = knownSedpData.mismatchingQoS(QoS);

				if (!mismatching.isEmpty()){
					StringBuffer mismatchingString = new StringBuffer();
					Iterator<Integer> it = mismatching.iterator();
					while(it.hasNext()){
						mismatchingString.append(PID.getParameterIdToString(it.next()).substring(4));
						if (it.hasNext()){
							mismatchingString.append(", ");
						}
					}

					// Only a local declaration over a remotely discovered entry replaces
					// conflicting QoS; the other three combinations throw and leave the entry
					// unchanged.
					if (knownSedpData.locallyDeclared && locallyDeclared){
						// Topic created twice but with different QoS.
						LOG.warn("Topic '{}' : QoS conflict ({})! Topic created twice but with different QoS!",
								knownSedpData.topic_name, mismatchingString.toString());
						throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
					}
					else if (knownSedpData.locallyDeclared && !locallyDeclared){
						// Topic already created.
						LOG.warn("Topic '{}' : QoS conflict ({})! Discoverd topic has different QoS than the locally created topic (Ignore it)!",
								knownSedpData.topic_name, mismatchingString.toString());
						throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
					}
					else if (!knownSedpData.locallyDeclared && locallyDeclared){

						LOG.warn("Topic '{}' : QoS conflict ({})! Locally created topic has different QoS than the previously discovered topic (Overwrite it)!",
								knownSedpData.topic_name, mismatchingString.toString());
						knownSedpData.QoS = QoS;
						knownSedpData.locallyDeclared = true;
						addDataToCache(builtinHistoryCache, knownSedpData, ChangeKind_t.ALIVE);
						addDataToCache(cmReaderCache, knownSedpData, ChangeKind_t.ALIVE);
					}
					else if (!knownSedpData.locallyDeclared && !locallyDeclared){

						LOG.warn("Topic '{}' : QoS conflict ({})! Discovered topic twice with different QoS!",
								knownSedpData.topic_name, mismatchingString.toString());
						throw new DDSIException("Topic " + knownSedpData.topic_name + " : QoS conflict !");
					}
				}
			}

			// Marking the entry local means later remote data with different QoS is rejected
			// instead of replacing it.
			if (locallyDeclared){
				knownSedpData.locallyDeclared = true;
			}
			return knownSedpData;
		}
	}

	public void  delete_topic(DDSITopic topic){
		throw new UnsupportedOperationException("Not implemented");
	}



	/**
	 * Attaches only once: a null cache or a second call is logged and ignored until
	 * removeBuiltinReaderCache clears the field. lock is released before this is taken, keeping
	 * the this-then-lock order of updateTopic; a topic added between the two blocks may reach the
	 * cache twice.
	 */
	public void setBuiltinReaderCache(DDSIReaderHistoryCache cache){
		synchronized(lock){
			if ((cache == null) || (builtinHistoryCache != null)) {
				LOG.warn("TopicsManager: Set builtinReaderHistoryCache failed.");
				return;
			}
			builtinHistoryCache = cache;
		}
		// There are already discovered topics.
		synchronized(this){
			for(SEDPdiscoveredTopicData sedpData : knownTopics.values()){
				addDataToCache(builtinHistoryCache, sedpData, ChangeKind_t.ALIVE);
			}
		}
	}

	/**
	 * Same rules and replay as setBuiltinReaderCache, for cmReaderCache and removeCMReaderCache.
	 */
	public void setCMReaderCache(DDSIReaderHistoryCache cache){
		synchronized(lock){
			if ((cache == null) || (cmReaderCache != null)){
				LOG.warn("TopicsManager: Set cmReaderCache failed.");
				return;
			}
			cmReaderCache = cache;

		}
		// There are already discovered topics.
		synchronized(this){
			for(SEDPdiscoveredTopicData sedpData : knownTopics.values()){
				addDataToCache(cmReaderCache, sedpData, ChangeKind_t.ALIVE);
			}
		}
	}

	@Override
	public void unregister_writer(DDSIInstanceHandle writerHandle, boolean auto_dispose) {

	}

	/**
	 * Returns the live map, not a copy, without taking this object's monitor, while updateTopic
	 * may be changing it.
	 */
	public final Map<KeyHash_t,SEDPdiscoveredTopicData> getKnownTopics(){
		return knownTopics;
	}

	/**
	 * The change carries only its kind and the topic data; a null cache, meaning none attached,
	 * makes the call do nothing.
	 */
	private void addDataToCache(DDSIReaderHistoryCache cache, SEDPdiscoveredTopicData sedpData, ChangeKind_t kind){
		synchronized(lock){
			if (cache != null){
				CacheChange change = new CacheChange(participant.getConfig());
				change.setKind(kind);
				change.setData_value(sedpData);
				cache.add_change(change);
			}
		}
	}

	/**
	 * Clearing under lock lets any running addDataToCache finish first; later additions skip this
	 * cache, and a new cache can then be attached.
	 */
	public void removeBuiltinReaderCache() {
		synchronized(lock){
			builtinHistoryCache = null;
		}
	}

	public void removeCMReaderCache() {
		synchronized(lock){
			cmReaderCache = null;
		}
	}


}
