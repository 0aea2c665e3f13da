/*
 * Converts discovered-writer changes carried as `CopyableData` into `PublicationBuiltinTopicData`
 * records for the builtin reader cache. Each QoS parameter is sorted by id into a publisher QoS, a
 * writer QoS or the topic data, and the remaining ids are ignored or logged. The record's key
 * comes from `keyFor` over the participant's "DCPSPublication" key map. Its participant key is
 * built from the GUID prefix of the same entity key. Other `Data` types give null, which the base
 * `add_change` logs and drops. On dispose, the key mapping is removed under the map lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CopyableData;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.TopicKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterQosImpl;
import com.quavivex.cafe.pub.PublisherQosImpl;
import com.quavivex.cafe.topic.builtin.PublicationRecord;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Iterator;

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

public final class PublicationBuiltinReader extends AbstractBuiltinReader<PublicationBuiltinTopicData>{
    private final static Logger LOG = CafeLoggers.builtinLogger;
    /**
     * The instance's `filterData` is the one-element array holding the publication's key.
     */
    private static Object[] keyArrayOf(PublicationBuiltinTopicData data) {
        Object[] array = {data.getKey()};
        return array;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public PublicationBuiltinReader(BuiltinDataReader  topicReader, int cacheSize) {
        // `TopicKeyFactory` is cast through the raw `KeyEncoder` to become the typed key encoder.
        super(topicReader, (KeyEncoder<PublicationBuiltinTopicData>) (KeyEncoder) new TopicKeyFactory(), cacheSize);
        // The key map is looked up on the domain participant two parents above the topic reader,
        // under "DCPSPublication"; `keyFor` and `removeInstance` both lock on it.
        this.keyMap = ((DomainParticipantImpl)topicReader.getParent().getParent()).getBuiltinKeyMap("DCPSPublication");
    }

    private PublicationBuiltinTopicData buildPublicationData(Data data) {
        PublicationBuiltinTopicData ret;
        if (data instanceof CopyableData) {
            CopyableData copyable = (CopyableData) data;

            // Fresh QoS holders are filled only through `put` for parameters that arrive. A
            // publication without a QoS list keeps them as constructed.
            PublisherQos publisherQos = new PublisherQosImpl();
            DataWriterQos dataWriterQos = new DataWriterQosImpl();
            // The default topic data is replaced whole when its parameter arrives, not merged.
            TopicData topicData = new TopicDataPolicy();

            if (copyable.QoS != null) {
                Iterator<Parameter> iterator = copyable.QoS.valueCollection().iterator();
                Parameter parameter;
                while (iterator.hasNext()) {
                    parameter = iterator.next();
                    // Sort each QoS parameter into the publisher or the writer QoS by its parameter id
                    switch (parameter.getParameterId()) {
                    // Each case casts the value to the policy class used as its key in `put`. If
                    // the same id appears twice, the later value wins for that class.
                    case 33:
                        publisherQos.put(Presentation.class,
                                (Presentation) parameter.getValue());
                        break;
                    case 41:
                        publisherQos.put(Partition.class,
                                (Partition) parameter.getValue());
                        break;
                    case 45:
                        publisherQos.put(GroupData.class,
                                (GroupData) parameter.getValue());
                        break;
                    case 39:
                        dataWriterQos.put(LatencyBudget.class,
                                (LatencyBudget) parameter.getValue());
                        break;
                    case 29:
                        dataWriterQos.put(Durability.class,
                                (Durability) parameter.getValue());
                        break;
                    case 30:
                        dataWriterQos.put(DurabilityService.class,
                                (DurabilityService) parameter.getValue());
                        break;
                    case 35:
                        dataWriterQos.put(Deadline.class,
                                (Deadline) parameter.getValue());
                        break;
                    case 27:
                        dataWriterQos.put(Liveliness.class,
                                (Liveliness) parameter.getValue());
                        break;
                    case 26:
                        dataWriterQos.put(Reliability.class,
                                (Reliability) parameter.getValue());
                        break;
                    case 43:
                        dataWriterQos.put(Lifespan.class,
                                (Lifespan) parameter.getValue());
                        break;
                    case 37:
                        dataWriterQos.put(DestinationOrder.class,
                                (DestinationOrder) parameter.getValue());
                        break;
                    case 64:
                    case 65:
                    case 73:
                    case 32771:
                    case 32780:
                        // Known parameters that are not kept in the publication data
                        break;
                    case 31:
                        dataWriterQos.put(Ownership.class,
                                (Ownership) parameter.getValue());
                        break;
                    case 6:
                        dataWriterQos.put(OwnershipStrength.class,
                                (OwnershipStrength) parameter.getValue());
                        break;
                    // Topic data goes into the record's own field rather than either QoS holder.
                    case 46:
                        topicData = (TopicData) parameter.getValue();
                        break;
                    case 44:
                        dataWriterQos.put(UserData.class, (UserData) parameter.getValue());
                        break;
                    // Unknown ids are logged in four-digit hex and skipped; the remaining
                    // parameters are still processed.
                    default:
                        LOG.debug(String.format("Unrecognized PublisherQos or DataWriterQos parameter %04x, skipping it !", parameter.getParameterId()));
                        break;

                    }
                }
            }

            // The remote GUID is preferred over the key hash as the entity key, so repeated
            // changes of one writer map to one `BuiltinTopicKey`.
            EntityKey key = (copyable.remoteGuid != null) ? copyable.remoteGuid : copyable.keyHash;
            BuiltinTopicKey guid = keyFor(key);
            // The participant key is taken from the GUID prefix of that same entity key.
            TopicKey participantKey = new TopicKey(key.getGuidPrefix());
            // The record bundles the issued key, participant key, topic and type names, topic data
            // and both QoS sets.
            ret = new PublicationRecord(guid, participantKey, copyable.topic_name, copyable.type_name,topicData, publisherQos, dataWriterQos);
        } else {
            // Any data type other than `CopyableData` yields no sample.
            ret = null;
        }
        return ret;
    }


    @Override
    protected final void removeInstance(Data data) {
        // The disposed change is cast to `DiscoveredData`, and its `remoteGuid` is removed from
        // the map under the same lock `keyFor` uses.
        DiscoveredData copyable = (DiscoveredData) data;
        synchronized (this.keyMap) {
            this.keyMap.remove(copyable.remoteGuid);
        }
    }

    @Override
    protected final PublicationBuiltinTopicData toSample(Data dta) {
        // Null from `buildPublicationData` signals an unsupported data type to `add_change`.
        return buildPublicationData(dta);
    }

    @Override
    protected final Object[] getKeyValues(PublicationBuiltinTopicData sample) {
        // Delegates to the one-element key array built above.
        return keyArrayOf(sample);
    }

    
}
