/*
 * Turns discovered topic samples into TopicBuiltinTopicData for the builtin cache, and removes
 * topic instances from the participant's "DCPSTopic" table. Unlike the GUID-keyed endpoint
 * readers, topics are keyed by topic name: lookupKey resolves the name to a BuiltinTopicKey, and
 * removeInstance deletes by the same name, so samples that share a name map to one instance. Every
 * recognized QoS parameter goes into a single TopicQos. There is no silent-ignore list, so any
 * other id is logged at debug level and skipped.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.TopicData2;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.topic.TopicQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyEncoder;
import com.quavivex.cafe.topic.builtin.TopicBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.CafeLogs;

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

@SuppressWarnings("rawtypes")
public final class TopicBuiltinReader extends BuiltinCache {
    /**
     * Used only to report QoS parameter ids that fall to the default branch.
     */
    private static final Logger LOG = CafeLogs.LOG;


    //Parameter key extractors
    private static Object[] getKeyFields(TopicBuiltinTopicData data) {
        //key is BuiltinTopicKey
        return new Object[] { data.getKey() };
    }
    
    public TopicBuiltinReader(BuiltinSubscriber so, int entityId) {
        // Casting through the raw KeyEncoder adapts the untyped BuiltinTopicKeyEncoder to
        // KeyEncoder<TopicBuiltinTopicData>; the unchecked conversion is why rawtypes warnings are
        // suppressed.
        super(so, (KeyEncoder<TopicBuiltinTopicData>) (KeyEncoder) new BuiltinTopicKeyEncoder(), entityId);
        // The subscriber's parent must be a DomainParticipant2, or this cast throws
        // ClassCastException.
        instanceKeys = ((DomainParticipant2) so.getParent()).getTopicTable("DCPSTopic");
    }
    
    @Override
    protected final void removeInstance(Data data) {
        synchronized (instanceKeys) {
            // The cast happens inside the lock, so a ClassCastException for non-TopicData2 input
            // is thrown while the monitor is held and then released as the exception propagates.
            TopicData2 td = (TopicData2) data;
            // Entries are keyed by topic name, matching the name used by lookupKey in toTopicData.
            instanceKeys.remove(td.topic_name);
        }
    }
    
    @Override
    protected final Object[] getKeyValues(Object data) {
        // Valid only for objects built by toSample, which are always TopicBuiltinTopicData.
        return getKeyFields((TopicBuiltinTopicData)data);
    }

    private TopicBuiltinTopicData toTopicData(Data sample) {
        if (sample instanceof TopicData2) {
            TopicData2 td = (TopicData2) sample;
            
            // A fresh TopicQos for each sample. With QoS null, the sample carries this container's
            // default contents.
            TopicQos qos = new TopicQosImpl();
            
            if (td.QoS != null) {
                for (PidValue pv : td.QoS.valueCollection()) {
                    // Each put is keyed by policy class, so if an id appears twice, the later
                    // value replaces the earlier one.
                    switch(pv.getPid()) {
                        case 0x0023:
                            qos.put(Deadline.class, (Deadline)pv.getValue());
                            break;
                        case 0x0025:
                            qos.put(DestinationOrder.class, (DestinationOrder)pv.getValue());
                            break;
                        case 0x001d:
                            qos.put(Durability.class, (Durability)pv.getValue());
                            break;
                        case 0x001e:
                            qos.put(DurabilityService.class, (DurabilityService) pv.getValue());
                            break;
                        case 0x0027:
                            qos.put(LatencyBudget.class, (LatencyBudget)pv.getValue());
                            break;
                        case 0x002b:
                            qos.put(Lifespan.class, (Lifespan)pv.getValue());
                            break;
                        case 0x001b:
                            qos.put(Liveliness.class, (Liveliness)pv.getValue());
                            break;
                        case 0x001f:
                            qos.put(Ownership.class, (Ownership)pv.getValue());
                            break;
                        case 0x002e:
                            qos.put(TopicData.class, (TopicData)pv.getValue());
                            break;
                        case 0x001a:
                            qos.put(Reliability.class, (Reliability)pv.getValue());
                            break;
                        case 0x0040:
                            qos.put(History.class, (History)pv.getValue());
                            break;
                        case 0x0041:
                            qos.put(ResourceLimits.class, (ResourceLimits)pv.getValue());
                            break;
                        case 0x0049:
                            qos.put(TransportPriority.class, (TransportPriority)pv.getValue());
                            break;
                        default:
                            // Unlike the endpoint readers, this switch has no ignore group, so
                            // every id not mapped here reaches this debug log.
                            LOG.debug(String.format("Unrecognized TopicQos parameter %04x, skipping it !", pv.getPid()));
                            break;
                    }
                }
            }
            
            // The key is looked up by topic name rather than by GUID, so two topics with the same
            // name resolve to the same key.
            BuiltinTopicKey key = lookupKey(td.topic_name);
            
            return new TopicBuiltinTopicDataImpl(key, td.topic_name, td.type_name, qos);
        } else {
            // Any Data that is not TopicData2 gives a null sample.
            return null;
        }
    }

    @Override
    protected final Object toSample(Data sample) {
        return toTopicData(sample);
    }
}
