/*
 * Turns discovered reader samples into SubscriptionBuiltinTopicData for the builtin cache, and
 * removes subscription instances from the participant's shared table. toSample sorts each QoS
 * parameter by id into one of three places: a SubscriberQos for partition, presentation and group
 * data; a DataReaderQos for the per-reader policies; or a separate TopicData value. The reader's
 * GUID, or its key hash when the GUID is missing, is resolved to a BuiltinTopicKey through
 * lookupKey. The GUID's prefix alone becomes the participant handle. Removal locks instanceKeys
 * and drops the entry by remote GUID.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData2;
import com.quavivex.cafe.ddsi.entities.data.ValidSample;
import com.quavivex.cafe.ddsi.entities.struct.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.sub.ReaderPolicyMap;
import com.quavivex.cafe.sub.SubscriberQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyEncoder;
import com.quavivex.cafe.topic.builtin.SubscriptionBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.CafeLogs;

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

@SuppressWarnings("rawtypes")
public final class SubscriptionBuiltinReader extends BuiltinCache {
    /**
     * Used only to log QoS parameter ids at debug level when they match no case.
     */
    private static final Logger LOG = CafeLogs.LOG;

    //Parameter key extractors
    private static Object[] getKeyFields(SubscriptionBuiltinTopicData data) {
        //key is BuiltinTopicKey
        return new Object[] { data.getKey() };
    }

    public SubscriptionBuiltinReader(BuiltinSubscriber so, int entityId) {
        // The double cast through the raw KeyEncoder adapts the untyped BuiltinTopicKeyEncoder to
        // KeyEncoder<SubscriptionBuiltinTopicData>; the unchecked conversion is why rawtypes
        // warnings are suppressed.
        super(so, (KeyEncoder<SubscriptionBuiltinTopicData>) (KeyEncoder) new BuiltinTopicKeyEncoder(), entityId);
        // Instances are tracked in the participant's "DCPSSubscription" table. The subscriber's
        // parent must be a DomainParticipant2, or this throws ClassCastException.
        instanceKeys = ((DomainParticipant2) so.getParent()).getSubscriptionTable("DCPSSubscription");
    }
    
    @Override
    protected final void removeInstance(Data data) {
        // Any Data that is not a DiscoveredData2 throws ClassCastException. The lock on
        // instanceKeys keeps this removal from interleaving with other code that synchronizes on
        // the same table.
        DiscoveredData2 dd = (DiscoveredData2) data;
        synchronized (instanceKeys) {
            instanceKeys.remove(dd.remoteGuid);
        }
    }
    
    @Override
    protected final Object[] getKeyValues(Object data) {
        // Valid only for objects built by toSample, which are always SubscriptionBuiltinTopicData.
        return getKeyFields((SubscriptionBuiltinTopicData)data);
    }

    private SubscriptionBuiltinTopicData toSubscriptionData(Data data) {
        if (data instanceof ValidSample) {
            ValidSample vs = (ValidSample)data;
            
            // Each sample gets fresh QoS containers. Policies that are absent from the parameter
            // list keep whatever the container implementations hold by default.
            SubscriberQos sub_qos = new SubscriberQosImpl();
            DataReaderQos read_qos = new ReaderPolicyMap();
            // Starts as an empty-policy default, and is replaced only if a TopicData parameter
            // arrives.
            TopicData topic_data = new TopicDataPolicy();
            
            if (vs.QoS != null) {
                // decode the qos
                for (PidValue qos : vs.QoS.valueCollection()) {
                    // Each put replaces any earlier entry for the same policy class, so a repeated
                    // id keeps its last value.
                    switch(qos.getPid()) {
                        case 0x0025:
                            read_qos.put(DestinationOrder.class, (DestinationOrder)qos.getValue());
                            break;
                        case 0x001d:
                            read_qos.put(Durability.class, (Durability)qos.getValue());
                            break;
                        case 0x0023:
                            read_qos.put(Deadline.class, (Deadline)qos.getValue());
                            break;
                        case 0x0027:
                            read_qos.put(LatencyBudget.class, (LatencyBudget)qos.getValue());
                            break;
                        case 0x001b:
                            read_qos.put(Liveliness.class, (Liveliness)qos.getValue());
                            break;
                        case 0x001f:
                            read_qos.put(Ownership.class, (Ownership)qos.getValue());
                            break;
                        case 0x0029:
                            // Partition, Presentation and GroupData go into the subscriber QoS.
                            // All other recognized policies except TopicData go into the reader
                            // QoS.
                            sub_qos.put(Partition.class, (Partition)qos.getValue());
                            break;
                        case 0x001a:
                            read_qos.put(Reliability.class, (Reliability)qos.getValue());
                            break;
                        case 0x0021:
                            sub_qos.put(Presentation.class, (Presentation)qos.getValue());
                            break;
                        case 0x0004:
                            read_qos.put(TimeBasedFilter.class, (TimeBasedFilter)qos.getValue());
                            break;
                        case 0x002e:
                            topic_data = (TopicData)qos.getValue();
                            break;
                        case 0x002d:
                            sub_qos.put(GroupData.class, (GroupData)qos.getValue());
                            break;
                        case 0x002c:
                            read_qos.put(UserData.class, (UserData)qos.getValue());
                            break;
                        // These ids are accepted without being stored, and without the debug log
                        // that the default branch writes.
                        case 0x0040:
                        case 0x0041:
                        case 0x8002:
                        case 0x800c:
                        case 0x800f:
                        case 0x8010:
                        case 0x8011:
                            // ignore
                            break;
                        default:
                            // Unknown ids are logged and skipped; decoding continues with the next
                            // parameter.
                            LOG.debug(String.format("Unrecognized SubscriberQos or DataReaderQos parameter %04x, skipping it !", qos.getPid()));
                            break;
                    }
                }
            }

            // When remoteGuid is absent, the key hash stands in for it, both for the key lookup
            // and for the parent handle.
            Guid remoteGuid = vs.remoteGuid == null ? vs.keyHash : vs.remoteGuid;
            BuiltinTopicKey key = lookupKey(remoteGuid);
            // Only the GUID prefix is used, so every reader from the same prefix gets an equal
            // parent handle.
            DDSIInstanceHandle parent = new DDSIInstanceHandle(remoteGuid.getPrefix());
            // The topic and type names are passed through unchanged, and may be null if the sample
            // lacks them.
            return new SubscriptionBuiltinTopicDataImpl(key, parent, vs.topic_name, vs.type_name, topic_data, sub_qos, read_qos);
        } else {
            // Any Data that is not a ValidSample gives a null sample.
            return null;
        }
    }

    @Override
    protected final Object toSample(Data data) {
        return toSubscriptionData(data);
    }
}
