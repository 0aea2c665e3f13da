/*
 * Turns discovered subscription messages into subscription samples and keeps the participant's
 * subscription key map in step as instances go away. The constructor fetches that map from the
 * domain participant two levels above the built-in reader. toSample decodes a FlaggedEntityData's
 * QoS parameter list into a topic data policy, a subscriber QoS and a reader QoS, and wraps them
 * with keys derived from the remote GUID. removeInstance drops the GUID from the map while holding
 * the map's lock. getKeyValues then pulls the key back out of a sample built by toSample.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.FlaggedEntityData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.sub.DataReaderQosImpl;
import com.quavivex.cafe.sub.SubscriberQosImpl;
import com.quavivex.cafe.topic.builtin.SubscriptionRecord;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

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

public final class SubscriptionBuiltinReader extends
        AbstractBuiltinReader {

	private static final Logger LOG = CafeLoggers.BUILTIN_LOGGER;

    public SubscriptionBuiltinReader(
            BuiltinDataReader builtinReader,
            int maxStages) {
        // The raw cast lets the shared TopicKeyFactory pass as an encoder for subscription data;
        // the compiler cannot check the type argument.
        super(builtinReader, (KeyEncoder<SubscriptionBuiltinTopicData>) (KeyEncoder) new TopicKeyFactory(), maxStages);

        // The grandparent of the built-in reader must be a DomainParticipantImpl, otherwise this
        // cast throws ClassCastException.
        DomainParticipantImpl participant = (DomainParticipantImpl) builtinReader
                .getParent().getParent();

        // keyMap is assigned only after the superclass constructor has finished.
        keyMap = participant.getSubscriptionKeyMap("DCPSSubscription");
    }

	@Override
	protected final void removeInstance(Data data) {
        // The Data must be a DiscoveredData or the cast throws; the map entry is looked up by its
        // remoteGuid.
        DiscoveredData d = (DiscoveredData) data;
        // Locking on the map itself keeps this removal from interleaving with other code that
        // synchronizes on the same map object.
        synchronized (keyMap) {
        	keyMap.remove(d.remoteGuid);
        }
	}

    /********************/
    /* Private Methods: */
    /********************/

    private static Object[] getKeyFields(SubscriptionBuiltinTopicData d) {
        // The array holds exactly one element, the sample's key, so an instance is identified by
        // that key alone.
        return new Object[] { d.getKey() };
    }

    private SubscriptionBuiltinTopicData toSubscriptionData(Data data) {
        if (data instanceof FlaggedEntityData) {
            FlaggedEntityData userDataMsg = (FlaggedEntityData) data;
            SubscriberQos pQos = new SubscriberQosImpl();
            DataReaderQos rQos = new DataReaderQosImpl();
            TopicData topicData = new TopicDataPolicy();
            
            if (userDataMsg.QoS != null) {
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // map each QoS parameter id onto its policy
	                switch (p.getParameterId()) {
	                case 46:
	                	topicData = (TopicData)p.getValue();
	                	break;
	                case 33:
	                	pQos.put(Presentation.class, (Presentation)p.getValue());	            	
	                	break;
	                case 41:
	                	pQos.put(Partition.class, (Partition)p.getValue());
	                	break;
	                case 45:
	                	pQos.put(GroupData.class, (GroupData)p.getValue());
	                	break;	
	                case 35:
	                	rQos.put(Deadline.class, (Deadline)p.getValue());
	                	break;
	                case 31:
	                	rQos.put(Ownership.class, (Ownership)p.getValue());
	                	break;
	                case 27:
	                	rQos.put(Liveliness.class, (Liveliness)p.getValue());
	                	break;
	                case 29:
	                	rQos.put(Durability.class, (Durability)p.getValue());
	                	break;	
	                case 44:
	                	rQos.put(UserData.class, (UserData)p.getValue());
	                	break;
	                case 4:
	                	rQos.put(TimeBasedFilter.class, (TimeBasedFilter)p.getValue());
	                	break;
	                case 37:
	                	rQos.put(DestinationOrder.class, (DestinationOrder)p.getValue());
	                	break;
	                case 39:
	                	rQos.put(LatencyBudget.class, (LatencyBudget)p.getValue());
	                	break;
	                case 26:
	                	rQos.put(Reliability.class, (Reliability)p.getValue());
	                	break;
	                case 64:
	                case 65:
	                case 32770:
	                case 32780:
	                case 32783:
	                case 32784:
	                case 32785:
	                	// ignored
	                	break;
	                default:
	                    LOG.debug(String.format("Unrecognized SubscriberQos or DataReaderQos parameter %04x, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            EntityKey remoteGuid = (userDataMsg.remoteGuid != null ? userDataMsg.remoteGuid : userDataMsg.keyHash);
            
            BuiltinTopicKey key = keyFor(remoteGuid);
            TopicKey partkey = new TopicKey(remoteGuid.getGuidPrefix());

            return new SubscriptionRecord(key, partkey, userDataMsg.topic_name, userDataMsg.type_name, topicData, pQos, rQos);
        }
        return null;
    }
    
	@Override
	protected final Object toSample(Data data) {
        // Only FlaggedEntityData is converted; any other Data yields null. Each call builds fresh
        // QoS objects, so nothing is shared between samples.
        if (data instanceof FlaggedEntityData) {
            FlaggedEntityData userDataMsg = (FlaggedEntityData) data;
            SubscriberQos pQos = new SubscriberQosImpl();
            DataReaderQos rQos = new DataReaderQosImpl();
            // Starting from an empty TopicDataPolicy means the record carries a topic data value
            // even when parameter 46 is absent.
            TopicData topicData = new TopicDataPolicy();
            
            // A null parameter map leaves all three QoS objects in their freshly constructed
            // state.
            if (userDataMsg.QoS != null) {
	            // Parameters are visited in the map's value order; if two carry id 46, topicData
	            // simply ends up holding the later one.
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // map each QoS parameter id onto its policy
	                switch (p.getParameterId()) {
	                // Id 46 replaces the topic data wholesale. Ids 33, 41 and 45 go to the
	                // subscriber QoS, and the remaining mapped ids go to the reader QoS. Each
	                // value is cast to the expected policy type, so a value of another type throws
	                // ClassCastException.
	                case 46:
	                	topicData = (TopicData)p.getValue();
	                	break;
	                case 33:
	                	pQos.put(Presentation.class, (Presentation)p.getValue());	            	
	                	break;
	                case 41:
	                	pQos.put(Partition.class, (Partition)p.getValue());
	                	break;
	                case 45:
	                	pQos.put(GroupData.class, (GroupData)p.getValue());
	                	break;	
	                case 35:
	                	rQos.put(Deadline.class, (Deadline)p.getValue());
	                	break;
	                case 31:
	                	rQos.put(Ownership.class, (Ownership)p.getValue());
	                	break;
	                case 27:
	                	rQos.put(Liveliness.class, (Liveliness)p.getValue());
	                	break;
	                case 29:
	                	rQos.put(Durability.class, (Durability)p.getValue());
	                	break;	
	                case 44:
	                	rQos.put(UserData.class, (UserData)p.getValue());
	                	break;
	                case 4:
	                	rQos.put(TimeBasedFilter.class, (TimeBasedFilter)p.getValue());
	                	break;
	                case 37:
	                	rQos.put(DestinationOrder.class, (DestinationOrder)p.getValue());
	                	break;
	                case 39:
	                	rQos.put(LatencyBudget.class, (LatencyBudget)p.getValue());
	                	break;
	                case 26:
	                	rQos.put(Reliability.class, (Reliability)p.getValue());
	                	break;
	                // These ids are recognized but dropped silently, without the debug log that
	                // the default branch emits.
	                case 64:
	                case 65:
	                case 32770:
	                case 32780:
	                case 32783:
	                case 32784:
	                case 32785:
	                	// ignored
	                	break;
	                // Unknown ids are logged in four-digit hex, e.g. id 100 prints as 0064;
	                // continue and break both move on to the next parameter here.
	                default:
	                    LOG.debug(String.format("Unrecognized SubscriberQos or DataReaderQos parameter %04x, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            // The remote GUID is preferred and the key hash is the fallback. If both are null, the
            // getGuidPrefix call below throws NullPointerException unless keyFor fails first.
            EntityKey remoteGuid = (userDataMsg.remoteGuid != null ? userDataMsg.remoteGuid : userDataMsg.keyHash);
            
            BuiltinTopicKey key = keyFor(remoteGuid);
            // The second key is built from only the GUID prefix of the same entity key.
            TopicKey partkey = new TopicKey(remoteGuid.getGuidPrefix());

            // Topic and type names are passed on as received, without null checks.
            return new SubscriptionRecord(key, partkey, userDataMsg.topic_name, userDataMsg.type_name, topicData, pQos, rQos);
        }
        return null;
	}


	@Override
	protected final Object[] getKeyValues(Object o) {
		// Expects a sample produced by toSample; anything that is not a
		// SubscriptionBuiltinTopicData fails the cast.
		return getKeyFields((SubscriptionBuiltinTopicData) o);
	}
}
