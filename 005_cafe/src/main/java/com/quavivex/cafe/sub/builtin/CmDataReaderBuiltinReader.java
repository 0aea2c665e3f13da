/*
 * Builds `CMDataReaderData` samples for the builtin reader cache from `FlaggedEntityData` changes.
 * The QoS parameter list is scanned once, and the reader policies are picked out by parameter id.
 * Any policy that does not arrive gets a default instance, so the resulting `BuiltinReaderData`
 * never holds a null policy. The key comes from `keyFor` over the participant's "CMDataReader" key
 * map. Other `Data` types produce null, which the base `add_change` logs and drops. Key removal on
 * dispose uses the remote GUID under the same map lock as `keyFor`.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.BuiltinReaderData;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.FlaggedEntityData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicy;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicyImpl;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ReaderLifespanPolicyImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.core.policy.TimedPolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Iterator;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class CmDataReaderBuiltinReader extends AbstractBuiltinReader<CMDataReaderData>{
    private final static Logger LOG = CafeLoggers.builtinLogger;
    /**
     * The key values used for `filterData` are a one-element array holding the sample's key.
     */
    private static Object[] keyArrayOf(CMDataReaderData data) {
        Object[] array = {data.getKey()};
        return array;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public CmDataReaderBuiltinReader(BuiltinDataReader topicReader, int cacheSize) {
        // The untyped `TopicKeyFactory` is cast through the raw `KeyEncoder` so it can serve as
        // this reader's typed encoder.
        super(topicReader, (KeyEncoder<CMDataReaderData>) (KeyEncoder) new TopicKeyFactory(), cacheSize);
        // The key map is fetched from the domain participant two parents above the topic reader,
        // under "CMDataReader". It has to be set here, because `keyFor` synchronizes on it when
        // the first change arrives.
        this.keyMap = ((DomainParticipantImpl)topicReader.getParent().getParent()).getCmKeyMap("CMDataReader");
    }
    private CMDataReaderData buildReaderData(Data data) {
        CMDataReaderData ret;
        if (data instanceof FlaggedEntityData) {
            FlaggedEntityData builtinData = (FlaggedEntityData) data;
            History history = null;
            ResourceLimits resourceLimits = null;
            ReaderDataLifecycle dataLifecycle = null;
            PartitionPolicy partition = null;
            TimedPolicy lifespan = null;
            NamedPolicy factory = null;
            // Without a QoS list, every policy below falls back to its default.
            if (builtinData.QoS != null) {
                Iterator<Parameter> iterator = builtinData.QoS.valueCollection().iterator();
                Parameter parameter;
                while (iterator.hasNext()) {
                    parameter = iterator.next();
                    // Pick out the reader policies by their parameter id
                    switch (parameter.getParameterId()) {
                    // Each case casts the parameter value to the policy type it fills; a value of
                    // another type would fail with a `ClassCastException`.
                    case 32770:
                        dataLifecycle = (ReaderDataLifecycle) parameter.getValue();
                        break;
                    case 32785:
                        factory = (NamedPolicy) parameter.getValue();
                        break;
                    case 65:
                        resourceLimits = (ResourceLimits) parameter.getValue();
                        break;
                    case 32784:
                        lifespan = (TimedPolicy) parameter.getValue();
                        break;
                    case 64:
                        history = (History) parameter.getValue();
                        break;
                    case 32783:
                        partition = (PartitionPolicy) parameter.getValue();
                        break;
                    case 4:
                    case 26:
                    case 27:
                    case 29:
                    case 31:
                    case 33:
                    case 35:
                    case 37:
                    case 39:
                    case 41:
                    case 44:
                    case 45:
                    case 46:
                    case 32780:
                        // Known parameters that are not kept in the reader data
                        break;
                    // Unknown ids are logged in four-digit hex (for example 32770 prints as 8002)
                    // and skipped, so parsing continues with the next parameter.
                    default:
                        LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMReader data, skipping it !", parameter.getParameterId()));
                        break;

                    }
                }
            }

            // Each policy still unset after the scan gets a default instance.
            if (history == null) {
                history = new HistoryPolicy();
            }
            if (resourceLimits == null) {
                resourceLimits = new ResourceLimitsPolicy();
            }
            if (dataLifecycle == null) {
                dataLifecycle = new ReaderDataLifecyclePolicy();
            }
            // The partition default is a `KeyListPolicy`.
            if (partition == null) {
                partition = new KeyListPolicy();
            }
            if (lifespan == null) {
                lifespan = new ReaderLifespanPolicyImpl();
            }
            if (factory == null) {
                factory = new NamedEnabledPolicyImpl();
            }

            // The remote GUID is used when present, otherwise the key hash; `keyFor` then returns
            // the same `BuiltinTopicKey` for repeated changes of the same entity.
            EntityKey key = (builtinData.remoteGuid != null) ? builtinData.remoteGuid : builtinData.keyHash;
            BuiltinTopicKey guid = keyFor(key);
            // `parentId` stays -1 when there is no parent GUID; otherwise it is that GUID's entity
            // id.
            int parentId = -1;
            if (builtinData.parentGuid != null) {
                parentId = builtinData.parentGuid.getEntityId();
            }

            String topicName = builtinData.name;
            // A missing name becomes the empty string.
            if (topicName == null) {
                topicName = "";
            }

            ret = new BuiltinReaderData(guid, parentId, topicName,
                    history,
                    resourceLimits,
                    dataLifecycle,
                    partition,
                    lifespan,
                    factory
                    );
        } else {
            // A change whose data is not `FlaggedEntityData` yields no sample.
            ret = null;
        }
        return ret;
    }

  
    @Override
    protected final void removeInstance(Data data) {
        // The cast assumes the disposed change carries `DiscoveredData`. Removal is keyed by
        // `remoteGuid` only, and it locks the same map that `keyFor` locks.
        DiscoveredData copyable = (DiscoveredData) data;
        synchronized (this.keyMap) {
            this.keyMap.remove(copyable.remoteGuid);
        }

    }
    @Override
    protected final CMDataReaderData toSample(Data dta) {
        // Conversion is delegated to `buildReaderData`, so null here means an unsupported data
        // type.
        return buildReaderData(dta);
    }

    @Override
    protected final Object[] getKeyValues(CMDataReaderData sample) {
        return keyArrayOf(sample);
    }

    
}
