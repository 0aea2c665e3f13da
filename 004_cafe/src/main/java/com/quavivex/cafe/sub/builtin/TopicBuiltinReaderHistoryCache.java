/*
 * Turns discovered topic announcements into TopicBuiltinTopicData samples for a built-in reader's
 * history cache. Unlike the writer and reader cases, every recognised QoS parameter goes into a
 * single TopicQos, and the sample is keyed by topic name rather than by a GUID. The constructor
 * obtains the key map from the owning participant. removeBuiltinKeyMapping removes entries from
 * that map by topic name while holding the map's lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicQoSImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.topic.builtin.TopicBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.Loggers;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.TransportPriority;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.TopicBuiltinTopicData;
import org.omg.dds.topic.TopicQos;
import org.slf4j.Logger;

public class TopicBuiltinReaderHistoryCache extends BuiltinReaderHistoryCache<TopicBuiltinTopicData> {
	private final static Logger LOG = Loggers.LOGGER_BUILTIN;

	/**
	 * The raw double cast lets the untyped BuiltinKeyHashEncoder serve as an encoder for
	 * TopicBuiltinTopicData without a compile-time check.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TopicBuiltinReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		super(reader, (KeyHashEncoder<TopicBuiltinTopicData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		// The reader's grandparent must be a DomainParticipantImpl, or construction throws
		// ClassCastException.
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// This map is fetched under the name DCPSTopic, and its entries are later removed by topic
		// name.
		builtinKeyMappings = participant.setSharedBuiltinKeyMapForTopics("DCPSTopic");
	}

	@Override
	protected Object[] getKeyValues(TopicBuiltinTopicData data) {
		// The built-in topic key alone identifies a topic sample.
		return new Object[] {data.getKey()};
	}

	@Override
	protected TopicBuiltinTopicData transformCacheChangeData(Data cacheChange) {
		// Any change that is not a topic announcement yields null.
		if(cacheChange instanceof SEDPdiscoveredTopicData){
			SEDPdiscoveredTopicData sedpData = (SEDPdiscoveredTopicData)cacheChange;
			// With no QoS list, the TopicQos keeps whatever its constructor set.
			TopicQos tQos = new TopicQoSImpl();
			if(sedpData.QoS != null){
				// Every recognised policy, including history, resource limits and transport
				// priority, lands in the one TopicQos, because a topic has no publisher or
				// subscriber level to split into.
				for(Parameter<?> param : sedpData.QoS.valueCollection()){
					switch (param.getPID()) {
					case PID.PID_RELIABILITY:
						tQos.put(Reliability.class, (Reliability)param.getValue());
						break;

					case PID.PID_LIVELINESS:
						tQos.put(Liveliness.class, (Liveliness)param.getValue());
						break;

					case PID.PID_DURABILITY:
						tQos.put(Durability.class, (Durability)param.getValue());
						break;
					case PID.PID_DURABILITY_SERVICE:
						tQos.put(DurabilityService.class, (DurabilityService)param.getValue());
						break;

					case PID.PID_OWNERSHIP: 
						tQos.put(Ownership.class, (Ownership)param.getValue());    
						break;

					case PID.PID_DEADLINE:
						tQos.put(Deadline.class, (Deadline)param.getValue());
						break;

					case PID.PID_DESTINATION_ORDER:
						tQos.put(DestinationOrder.class, (DestinationOrder)param.getValue());
						break;

					case PID.PID_LATENCY_BUDGET:
						tQos.put(LatencyBudget.class, (LatencyBudget)param.getValue());
						break;

					case PID.PID_LIFESPAN:
						tQos.put(Lifespan.class, (Lifespan)param.getValue());
						break;

					case PID.PID_TOPIC_DATA:
						// Here topic data is stored inside the QoS rather than passed as a
						// separate value.
						tQos.put(TopicData.class, (TopicData)param.getValue());
						break;

					case PID.PID_HISTORY:
						tQos.put(History.class, (History)param.getValue());
						break;

					case PID.PID_RESOURCE_LIMITS:
						tQos.put(ResourceLimits.class, (ResourceLimits)param.getValue());
						break;

					case PID.PID_TRANSPORT_PRIORITY:
						tQos.put(TransportPriority.class, (TransportPriority)param.getValue());
						break;

					default : 
						// No PIDs are silently ignored in this switch: every unlisted PID is
						// logged as four zero-padded hex digits (e.g. 21 prints 0015) and then
						// skipped.
						LOG.debug(String.format("Unrecognized TopicQos parameter %04x, skipping it !", param.getPID())); 

					}
				}
			}
			
			// The key comes from the topic name, so two announcements with the same name map to
			// the same key.
			BuiltinTopicKey key = generateKey(sedpData.topic_name);
			return new TopicBuiltinTopicDataImpl(key, sedpData.topic_name, sedpData.type_name, tQos);
		}
		return null;
	}
	@Override
	protected void removeBuiltinKeyMapping(Data cacheChange) {
		// The cast happens inside the lock, so a non-topic change throws ClassCastException, which
		// releases the lock without removing anything.
		synchronized(builtinKeyMappings) {
			SEDPdiscoveredTopicData sedpData = (SEDPdiscoveredTopicData)cacheChange;
			// The entry is removed by topic name, which is the same value the key above is
			// generated from.
			builtinKeyMappings.remove(sedpData.topic_name);
		}
		
	}
}
