/*
 * Creates user-defined secure readers for a secure participant and announces each one over SEDP.
 * create_reader turns the QoS policy list into a PID-keyed parameter map and picks a reliable or
 * best-effort secure reader from the reliability policy. It registers the reader with the
 * participant and this manager, then publishes a SEDPdiscoveredReaderData sample on the builtin
 * subscriptions writer. Finally it tries to match the reader against each remote writer already
 * discovered. All of these steps run under this manager's lock.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.ReadersManager;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.QoSPolicyImpl;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public class SecureReadersManager extends ReadersManager{
	
	private static final Logger LOG_E = com.quavivex.cafe.ddsi.utils.Loggers.LOGGER_ENTITES;

	public SecureReadersManager(SecureDDSIParticipant participant) {
		super(participant);
	}
	
	@Override
	public DDSIReader create_reader(	DDSITopic topic,
										List<QosPolicy> policies,
											DDSIReaderHistoryCache cache,
											DDSIReaderEventsManager eventsManager,
											InstanceHandle subscriberHandle,
											String readerName){

		Reader aNewReader;
		// Keyed by PID; only policies with a positive PID are stored, and a later policy with the
		// same PID replaces an earlier one. This same map goes both to the reader and into the
		// SEDP announcement.
		TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<Parameter<?>>();
		Reliability reliabilityQoS = null;

		for(QosPolicy policy : policies) {
			if(policy != null) {
				try{
					int pid = ((QoSPolicyImpl) policy).PID();
					if (pid > 0){
						QoS.put(pid, new Parameter<QosPolicy>(pid, policy));
					}
					// The reliability policy is kept aside because it alone decides which reader
					// class is built below.
					if (((QoSPolicyImpl)policy).PID() == PID.PID_RELIABILITY)
						reliabilityQoS = (Reliability) policy;
				}catch(Throwable e){

				}
			}
		}

		// The lock covers entity id allocation, registration, the SEDP sequence number and
		// matching. Two concurrent create_reader calls on this manager therefore cannot interleave
		// these steps.
		synchronized(this){

			// Create the right kind of reader
			if(reliabilityQoS != null && reliabilityQoS.getKind() == Reliability.Kind.RELIABLE) {
				// Only RELIABLE reaches this branch. The reader gets heartbeat response and
				// suppression delays from config, and its entity id depends on whether the topic
				// is keyed.
				aNewReader = new SecureStatefulReliableReader(	new GUID_t(		participant.getGUID_t().getGuidPrefix(),
						participant.entityIdManager.getNewUserDefinedReaderEntityId(topic.hasKey() == TopicKind_t.WITH_KEY)),
						participant.defaultUnicastLocatorList,
						participant.defaultMulticastLocatorList,
						topic.hasKey(),
						false,
						participant.getConfig().READERS_HEARTBEATRESPONSEDELAY.value,
						participant.getConfig().READERS_HEARTBEATSUPPRESSIONDURATION.value,
						QoS,
						participant,
						cache,
						eventsManager);
			}else{
				// Reached when no reliability policy was found or its kind is not RELIABLE; this
				// reader takes no heartbeat timings.
				aNewReader = new SecureStatefulBesteffortReader(	new GUID_t(participant.getGUID_t().getGuidPrefix(),
						participant.entityIdManager.getNewUserDefinedReaderEntityId(topic.hasKey() == TopicKind_t.WITH_KEY)),
						participant.defaultUnicastLocatorList,
						participant.defaultMulticastLocatorList,
						topic.hasKey(),
						false,
						QoS,
						participant,
						cache,
						eventsManager);
			}
			
			// Add the created reader to the list of entities
			aNewReader.topic = topic;

			// The reader is registered in the participant's endpoint list and in this manager
			// before its SEDP sample is pushed.
			participant.endpoints.add(aNewReader);
			this.addReader(aNewReader);
			LOG_E.info("Created local Reader {} on Topic '{}'", aNewReader.getGUID_t(), topic.getTopicName());

			/////////////////////////////
			// ANNOUNCE SEDP sample with the created reader

			// Create a new SEDP CacheChange and set all its required info
			CacheChange a_change = new CacheChange(participant.getConfig());
			a_change.writerGuid = sEDPbuiltinSubscriptionsWriter.getGUID_t();
			// One past the builtin writer's current maximum, taken under the lock. For example, a
			// maximum of 7 gives this change 8.
			a_change.sequenceNumber = sEDPbuiltinSubscriptionsWriter.get_seq_num_max() + 1;
			// The change's instance handle is the new reader's GUID, the same value that is sent
			// as remoteGuid.
			a_change.instanceHandle = aNewReader.getGUID_t();

			// Set the payload of the change to the description of the new reader
			SEDPdiscoveredReaderData data = new SEDPdiscoveredReaderData();
			data.protocolVersion = participant.protocolVersion;
			data.remoteGuid = aNewReader.getGUID_t();
			data.topic_name = topic.getTopicName();
			data.type_name = topic.getTypeName();
			data.vendorId = participant.vendorId;
			data.QoS = QoS;

			/** Check if we want to push CM topics */
			if (participant.config.PUBLISH_CM_TOPICS.value){
				// The name and parent GUID are sent only when the CM topics flag is on. parentGuid
				// pairs this participant's prefix with the id the CM subscribers manager returns
				// for the subscriber handle, and it stays unset when no subscriber is given.
				data.name = readerName;
				// If a Subscriber is specified, BUILD the parentKey
				if (subscriberHandle != null){
					int subscriberId = participant.cmSubscribersManager.getSubscriber(subscriberHandle);
					data.parentGuid = new GUID_t(participant.getGUID_t().getGuidPrefix(), subscriberId);
				}

			}

			a_change.setData_value(data);
			sEDPbuiltinSubscriptionsWriter.push_change(a_change);

			// JUST notify that SEDP is changed
			synchronized (sEDPbuiltinPublicationsReader.getCache()) {
				// notifyAll requires holding the cache's monitor, hence the synchronized block.
				// The call wakes threads waiting on the publications reader's cache.
				sEDPbuiltinPublicationsReader.getCache().notifyAll();
			}

			// Check if the new reader can be matched to any known writer
			for(SEDPdiscoveredWriterData remoteWriterData : remote_writers.values()) {
				// Matches the new reader against every remote writer discovered so far.
				checkMatching(aNewReader, remoteWriterData);
			}
		}

		// HERE IS THE TWINOAKS HACK
		if (participant.getConfig().TWINOAKS_HACK.value){
			// Runs after the manager's lock is released, and only when this config flag is set.
			twinOaksAck();
		}

		return aNewReader;
	}
}
