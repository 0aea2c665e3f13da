/*
 * Turns discovered remote-reader announcements into SubscriptionBuiltinTopicData samples for a
 * built-in reader's history cache. In transformCacheChangeData, each reader announcement has its
 * QoS parameters sorted into a subscriber QoS, a data-reader QoS and a topic-data value, and the
 * sample is keyed by the reader's GUID. The constructor fetches a key map from the owning
 * participant. removeBuiltinKeyMapping removes a reader's entry from that map under the map's
 * lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.TopicDataImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderQoSImpl;
import com.quavivex.cafe.sub.SubscriberQoSImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.topic.builtin.SubscriptionBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.Loggers;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TimeBasedFilter;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.sub.DataReaderQos;
import org.omg.dds.sub.SubscriberQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.SubscriptionBuiltinTopicData;
import org.slf4j.Logger;

public class SubscriptionBuiltinReaderHistoryCache extends BuiltinReaderHistoryCache<SubscriptionBuiltinTopicData> {
	private final static Logger LOG = Loggers.LOGGER_BUILTIN;

	/**
	 * The raw double cast makes the untyped BuiltinKeyHashEncoder fit the
	 * SubscriptionBuiltinTopicData type parameter; the compiler cannot verify this, hence the
	 * suppressed warnings.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SubscriptionBuiltinReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		super(reader, (KeyHashEncoder<SubscriptionBuiltinTopicData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		// Construction fails with ClassCastException unless the reader's grandparent is a
		// DomainParticipantImpl.
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// The map is requested under the name DCPSSubscription and is the one that
		// removeBuiltinKeyMapping edits.
		builtinKeyMappings = participant.setSharedBuiltinKeyMapForReaders("DCPSSubscription");
		
	}
	@Override
	protected Object[] getKeyValues(SubscriptionBuiltinTopicData data) {
		// A sample's identity is its built-in topic key alone.
		return new Object[] {data.getKey()};
	}
	@Override
	protected SubscriptionBuiltinTopicData transformCacheChangeData(
			Data cacheChange) {
		// Changes of any other Data subtype produce null.
		if(cacheChange instanceof SEDPdiscoveredReaderData){
			SEDPdiscoveredReaderData sedpData = (SEDPdiscoveredReaderData)cacheChange;
			// With no QoS list, or with a policy missing from it, the sample carries whatever
			// these constructors set.
			SubscriberQos subQos = new SubscriberQoSImpl();
			DataReaderQos drQos = new DataReaderQoSImpl();
			TopicData topicData = new TopicDataImpl();
			if(sedpData.QoS != null){
				// Presentation, partition and group data are subscriber-level and go to subQos;
				// topic data is kept aside; the other recognised policies, including the
				// time-based filter, go to drQos.
				for(Parameter<?> param :sedpData.QoS.valueCollection()){
					switch (param.getPID()) {
					case PID.PID_TIME_BASED_FILTER:
						drQos.put(TimeBasedFilter.class, (TimeBasedFilter)param.getValue());
						break;
					case PID.PID_RELIABILITY:
						drQos.put(Reliability.class, (Reliability)param.getValue());
						break;

					case PID.PID_LIVELINESS:
						drQos.put(Liveliness.class, (Liveliness)param.getValue());
						break;


					case PID.PID_DURABILITY:
						drQos.put(Durability.class, (Durability)param.getValue());
						break;


					case PID.PID_OWNERSHIP: 
						drQos.put(Ownership.class, (Ownership)param.getValue());
						break;

					case PID.PID_PRESENTATION:
						subQos.put(Presentation.class, (Presentation)param.getValue());
						break;

					case PID.PID_DEADLINE:
						drQos.put(Deadline.class, (Deadline)param.getValue());
						break;

					case PID.PID_DESTINATION_ORDER:
						drQos.put(DestinationOrder.class, (DestinationOrder)param.getValue());
						break;

					case PID.PID_LATENCY_BUDGET:
						drQos.put(LatencyBudget.class, (LatencyBudget)param.getValue());
						break;

					case PID.PID_PARTITION:
						subQos.put(Partition.class, (Partition)param.getValue());
						break;
					
					case PID.PID_USER_DATA:
						drQos.put(UserData.class, (UserData)param.getValue());
						break;

					case PID.PID_GROUP_DATA:
						subQos.put(GroupData.class, (GroupData)param.getValue());
						break;
					case PID.PID_TOPIC_DATA:
						// The incoming topic data replaces the starting instance, so a repeated
						// topic-data parameter leaves the last value.
						topicData = (TopicData)param.getValue();
						break;

					// known parameters that are ignored
					case PID.PID_HISTORY:
					case PID.PID_RESOURCE_LIMITS:
					case PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE:
					case PID.PID_QUAVIVEX_ENTITY_FACTORY:
					case PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS:
					case PID.PID_QUAVIVEX_READER_LIFESPAN:
					case PID.PID_QUAVIVEX_SHARE:
					{
						break;
					}	

					default : 
						// An unlisted PID is logged as four zero-padded hex digits, e.g. 21
						// becomes 0015, and the loop moves on without failing the conversion.
						LOG.debug(String.format("Unrecognized SubscriberQos or DataReaderQos parameter %04x, skipping it !", param.getPID())); 
					}
				}
			}
			// The key hash serves as the reader's GUID when remoteGuid is absent. If both are
			// absent, the prefix lookup below has no GUID to read.
			GUID_t guid;
			if (sedpData.remoteGuid != null) {
				guid = sedpData.remoteGuid;
			} else {
				guid = sedpData.keyHash;
			}
			BuiltinTopicKey key = generateKey(guid);
			// The participant key is derived from the GUID prefix alone, so all readers with that
			// prefix share it.
			BuiltinTopicKey participant_key = new BuiltinTopicKeyImpl(guid.getGuidPrefix());
			return new SubscriptionBuiltinTopicDataImpl(key, 
					participant_key, 
					sedpData.topic_name,
					sedpData.type_name,
					topicData, 
					subQos, 
					drQos);
		}
		return null;
	}
	@Override
	protected void removeBuiltinKeyMapping(Data cacheChange) {
		SEDPdiscoveredData sedpData= (SEDPdiscoveredData)cacheChange;
		// Synchronizing on the map serialises this removal with other code that locks the same
		// map.
		synchronized (builtinKeyMappings) { 
			builtinKeyMappings.remove(sedpData.remoteGuid);
		}
	}
}
