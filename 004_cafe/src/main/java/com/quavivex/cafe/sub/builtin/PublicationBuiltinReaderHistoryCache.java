/*
 * Turns discovered remote-writer announcements into PublicationBuiltinTopicData samples for a
 * built-in reader's history cache. In transformCacheChangeData, each writer announcement has its
 * QoS parameter list split into a publisher QoS, a data-writer QoS and a separate topic-data
 * value, and the sample is keyed by the writer's GUID. The constructor binds the cache to a key
 * map obtained from the owning participant. removeBuiltinKeyMapping later drops a writer's entry
 * from that map while holding the map's lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.TopicDataImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterQoSImpl;
import com.quavivex.cafe.pub.PublisherQoSImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.topic.builtin.PublicationBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.Loggers;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.slf4j.Logger;

public class PublicationBuiltinReaderHistoryCache extends BuiltinReaderHistoryCache<PublicationBuiltinTopicData> {
	private final static Logger LOG = Loggers.LOGGER_BUILTIN;

	/**
	 * The raw double cast lets the untyped BuiltinKeyHashEncoder pass as an encoder for
	 * PublicationBuiltinTopicData; the compiler cannot check this, so the warnings are suppressed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PublicationBuiltinReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		super(reader, (KeyHashEncoder<PublicationBuiltinTopicData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		
		// The reader's grandparent must be a DomainParticipantImpl, otherwise this cast throws
		// ClassCastException during construction.
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// The map is requested from the participant under the name DCPSPublication and is the one
		// removeBuiltinKeyMapping edits under its lock.
		builtinKeyMappings = participant.setSharedBuiltinKeyMapForWriters("DCPSPublication");
	}
	@Override
	protected Object[] getKeyValues(PublicationBuiltinTopicData data) {
		// The built-in topic key alone identifies a sample, so it is the only key value.
		return new Object[] {data.getKey()};
	}
	@Override
	protected PublicationBuiltinTopicData transformCacheChangeData(
			Data cacheChange) {
		// Any other Data subtype yields null; only writer announcements are converted.
		if(cacheChange instanceof SEDPdiscoveredWriterData){
			SEDPdiscoveredWriterData sedpData = (SEDPdiscoveredWriterData)cacheChange;
			// The QoS objects start with whatever their constructors set, so a change with no QoS
			// list, or one lacking a policy, reports those starting values.
			PublisherQos pubQos = new PublisherQoSImpl();
			DataWriterQos dwQos = new DataWriterQoSImpl();
			TopicData topicData = new TopicDataImpl();
			if(sedpData.QoS != null){
				// Each parameter is routed by PID: presentation, partition and group data go to
				// the publisher QoS, topic data is held on its own, and the remaining recognised
				// policies go to the writer QoS.
				for(Parameter<?> param :sedpData.QoS.valueCollection()){
					switch (param.getPID()) {
					case PID.PID_OWNERSHIP_STRENGTH:
						dwQos.put(OwnershipStrength.class, (OwnershipStrength)param.getValue());
						break;

					case PID.PID_RELIABILITY:
						dwQos.put(Reliability.class, (Reliability)param.getValue());
						break;

					case PID.PID_LIVELINESS:
						dwQos.put(Liveliness.class, (Liveliness)param.getValue());
						break;

					case PID.PID_DURABILITY:
						dwQos.put(Durability.class, (Durability)param.getValue());
						break;
					case PID.PID_DURABILITY_SERVICE:
						dwQos.put(DurabilityService.class, (DurabilityService)param.getValue());
						break;

					case PID.PID_OWNERSHIP: 
						dwQos.put(Ownership.class, (Ownership)param.getValue());
						break;

					case PID.PID_PRESENTATION:
						pubQos.put(Presentation.class, (Presentation)param.getValue());
						break;

					case PID.PID_DEADLINE:
						dwQos.put(Deadline.class, (Deadline)param.getValue());
						break;

					case PID.PID_DESTINATION_ORDER:
						dwQos.put(DestinationOrder.class, (DestinationOrder)param.getValue());
						break;

					case PID.PID_LATENCY_BUDGET:
						dwQos.put(LatencyBudget.class, (LatencyBudget)param.getValue());
						break;

					case PID.PID_PARTITION:
						pubQos.put(Partition.class, (Partition)param.getValue());
						break;
					case PID.PID_LIFESPAN:
						dwQos.put(Lifespan.class, (Lifespan)param.getValue());
						break;

					case PID.PID_USER_DATA:
						dwQos.put(UserData.class, (UserData)param.getValue());
						break;

					case PID.PID_GROUP_DATA:
						pubQos.put(GroupData.class, (GroupData)param.getValue());
						break;
					case PID.PID_TOPIC_DATA:
						// Topic data replaces the starting instance rather than merging into it,
						// so if it appears twice the last one wins.
						topicData = (TopicData)param.getValue();
						break;

					// known parameters that are ignored
					case PID.PID_HISTORY:
					case PID.PID_RESOURCE_LIMITS:
					case PID.PID_TRANSPORT_PRIORITY:
					case PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE:
					case PID.PID_QUAVIVEX_ENTITY_FACTORY:
					{
						break;
					}

					default : 
						// Unlisted PIDs are only logged, zero-padded to four hex digits (PID 21
						// prints as 0015), and conversion of the change continues.
						LOG.debug(String.format("Unrecognized PublisherQos or DataWriterQos parameter %04x, skipping it !", param.getPID())); 
					}
				}
			}
			// The remote GUID is preferred, and the key hash, also a GUID_t, stands in when it is
			// absent. One of the two must be set, because the participant key below reads the
			// prefix of the chosen GUID.
			GUID_t guid = null;
			if(sedpData.remoteGuid != null){
				guid = sedpData.remoteGuid;
			} else{
				guid = sedpData.keyHash;
			}
			BuiltinTopicKey key = generateKey(guid);
			// Only the GUID prefix goes into the participant key, so writers sharing a prefix
			// report the same participant key.
			BuiltinTopicKey participant_key = new BuiltinTopicKeyImpl(guid.getGuidPrefix());
			return new PublicationBuiltinTopicDataImpl(key, 
					participant_key, 
					sedpData.topic_name,
					sedpData.type_name,
					topicData, 
					pubQos, 
					dwQos);
		}
		return null;
	}
	@Override
	protected void removeBuiltinKeyMapping(Data cacheChange) {
		SEDPdiscoveredData sedpData= (SEDPdiscoveredData)cacheChange;
		// Locking the map keeps this removal from interleaving with other code that synchronizes
		// on the same map.
		synchronized (builtinKeyMappings) {
			builtinKeyMappings.remove(sedpData.remoteGuid);
		}
	}
}
