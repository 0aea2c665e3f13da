/*
 * Turns discovered topic messages into topic samples keyed by topic name and keeps the
 * participant's topic key map in step. The constructor fetches that map from the domain
 * participant two levels above the built-in reader. toSample decodes a DiscoveredTopicData's QoS
 * parameters into a single TopicQos and pairs it with a key from keyFor on the topic name.
 * removeInstance drops that same name from the map, and getKeyValues reads the key back from such
 * a sample.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredTopicData;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicQosImpl;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;
import com.quavivex.cafe.topic.builtin.TopicRecord;
import com.quavivex.cafe.utils.CafeLoggers;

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

public final class TopicBuiltinReader extends AbstractBuiltinReader {

	private static final Logger LOG = CafeLoggers.BUILTIN_LOGGER;

    public TopicBuiltinReader(
            BuiltinDataReader builtinReader,
            int maxStages) {
        // The raw cast lets TopicKeyFactory pass as an encoder for topic data; the type argument
        // goes unchecked.
        super(builtinReader, (KeyEncoder<TopicBuiltinTopicData>) (KeyEncoder) new TopicKeyFactory(), maxStages);

        // The built-in reader's grandparent must be a DomainParticipantImpl, or this cast throws
        // ClassCastException.
        DomainParticipantImpl participant = (DomainParticipantImpl) builtinReader
                .getParent().getParent();
        
        keyMap = participant.getTopicKeyMap("DCPSTopic");
    }

	@Override
	protected final void removeInstance(Data data) {
		// The cast happens inside the lock, so a wrong Data type throws only after the monitor is
		// taken; the lock is released either way.
		synchronized (keyMap) {
	        DiscoveredTopicData d = (DiscoveredTopicData) data;
	    	// Entries are keyed by topic name, the same value toSample feeds to keyFor, so removal
	    	// and creation line up.
	    	keyMap.remove(d.topic_name);
		}
	}

    /********************/
    /* Private Methods: */
    /********************/

    private static Object[] getKeyFields(TopicBuiltinTopicData d) {
        // The array holds exactly one element, the sample's key.
        return new Object[] { d.getKey() };
    }

    private TopicBuiltinTopicData toTopicBuiltinData(Data data) {
        if (data instanceof DiscoveredTopicData) {
            DiscoveredTopicData userDataMsg = (DiscoveredTopicData) data;
            TopicQos qos = new TopicQosImpl();
            
            if (userDataMsg.QoS != null) {
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // map each QoS parameter id onto its policy
	                switch (p.getParameterId()) {
	                case 46:
	                	qos.put(TopicData.class, (TopicData)p.getValue());
	                	break;
	                case 26:
	                	qos.put(Reliability.class, (Reliability)p.getValue());
	                	break;
	                case 27:
	                	qos.put(Liveliness.class, (Liveliness)p.getValue());
	                	break;
	                case 29:
	                	qos.put(Durability.class, (Durability)p.getValue());
	                	break;
	                case 30:
	                	qos.put(DurabilityService.class, (DurabilityService)p.getValue());
	                	break;
	                case 31:
	                	qos.put(Ownership.class, (Ownership)p.getValue());
	                	break;
	                case 35:
	                	qos.put(Deadline.class, (Deadline)p.getValue());
	                	break;
	                case 37:
	                	qos.put(DestinationOrder.class, (DestinationOrder)p.getValue());
	                	break;
	                case 39:
	                	qos.put(LatencyBudget.class, (LatencyBudget)p.getValue());
	                	break;
	                case 43:
	                	qos.put(Lifespan.class, (Lifespan)p.getValue());
	                	break;
	                case 64:
	                	qos.put(History.class, (History)p.getValue());
	                	break;
	                case 65:
	                	qos.put(ResourceLimits.class, (ResourceLimits)p.getValue());
	                	break;
	                case 73:
	                	qos.put(TransportPriority.class, (TransportPriority)p.getValue());
	                	break;
	                default:
	                    LOG.debug(String.format("Unrecognized TopicQos parameter %04x, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            BuiltinTopicKey key = keyFor(userDataMsg.topic_name);

            return new TopicRecord(key, userDataMsg.topic_name, userDataMsg.type_name, qos);
        }
        return null;
    }

	@Override
	protected final Object toSample(Data data) {
        // Only DiscoveredTopicData is converted; other Data yields null. A fresh TopicQosImpl is
        // built for each call.
        if (data instanceof DiscoveredTopicData) {
            DiscoveredTopicData userDataMsg = (DiscoveredTopicData) data;
            TopicQos qos = new TopicQosImpl();
            
            // With no parameter map, the sample carries a default-constructed TopicQos.
            if (userDataMsg.QoS != null) {
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // map each QoS parameter id onto its policy
	                switch (p.getParameterId()) {
	                // Unlike the subscription reader, topic data (46) goes into the QoS itself,
	                // and every mapped id lands in the one TopicQos. Each value is cast to its
	                // policy type, so a value of another type throws ClassCastException.
	                case 46:
	                	qos.put(TopicData.class, (TopicData)p.getValue());
	                	break;
	                case 26:
	                	qos.put(Reliability.class, (Reliability)p.getValue());
	                	break;
	                case 27:
	                	qos.put(Liveliness.class, (Liveliness)p.getValue());
	                	break;
	                case 29:
	                	qos.put(Durability.class, (Durability)p.getValue());
	                	break;
	                case 30:
	                	qos.put(DurabilityService.class, (DurabilityService)p.getValue());
	                	break;
	                case 31:
	                	qos.put(Ownership.class, (Ownership)p.getValue());
	                	break;
	                case 35:
	                	qos.put(Deadline.class, (Deadline)p.getValue());
	                	break;
	                case 37:
	                	qos.put(DestinationOrder.class, (DestinationOrder)p.getValue());
	                	break;
	                case 39:
	                	qos.put(LatencyBudget.class, (LatencyBudget)p.getValue());
	                	break;
	                case 43:
	                	qos.put(Lifespan.class, (Lifespan)p.getValue());
	                	break;
	                // Ids 64 and 65, which the subscription reader skips, are kept here as history
	                // and resource limits.
	                case 64:
	                	qos.put(History.class, (History)p.getValue());
	                	break;
	                case 65:
	                	qos.put(ResourceLimits.class, (ResourceLimits)p.getValue());
	                	break;
	                case 73:
	                	qos.put(TransportPriority.class, (TransportPriority)p.getValue());
	                	break;
	                // Any id outside the mapped set is logged in four-digit hex, since there is no
	                // silent-skip list here; e.g. 73 never reaches this branch, but 74 prints as
	                // 004a.
	                default:
	                    LOG.debug(String.format("Unrecognized TopicQos parameter %04x, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            // The key derives from the topic name alone, so two messages naming the same topic
            // give keyFor the same input.
            BuiltinTopicKey key = keyFor(userDataMsg.topic_name);

            // Names are passed on as received, without null checks.
            return new TopicRecord(key, userDataMsg.topic_name, userDataMsg.type_name, qos);
        }
        return null;
	}

	@Override
	protected final Object[] getKeyValues(Object o) {
		// Expects a sample produced by toSample; anything that is not a TopicBuiltinTopicData
		// fails the cast.
		return getKeyFields((TopicBuiltinTopicData) o);
	}
}
