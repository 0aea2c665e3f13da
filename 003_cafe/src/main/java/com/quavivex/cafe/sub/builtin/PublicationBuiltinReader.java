/*
 * Turns discovered writer entity data into CMDataWriterData samples for the builtin cache, and
 * removes writer instances from a shared key table. The BuiltinCache hooks toSample, getKeyValues
 * and removeInstance are overridden here. toSample decodes the History, ResourceLimits and
 * WriterDataLifecycle policies from the QoS parameter list, falls back to default policy objects
 * for any that are absent, and resolves the writer's GUID to a BuiltinTopicKey through lookupKey.
 * The instanceKeys table comes from the owning participant, so removal locks it before changing
 * it.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CMDataWriterDataImpl;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData2;
import com.quavivex.cafe.ddsi.entities.data.EntityData;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecyclePolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyEncoder;
import com.quavivex.cafe.utils.CafeLogs;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

@SuppressWarnings("rawtypes")
public final class PublicationBuiltinReader extends BuiltinCache {
    /**
     * Used only to log QoS parameter ids at debug level when they match no case in the decoding
     * switch.
     */
    private static final Logger LOG = CafeLogs.LOG;
    
    //Parameter key extractors
    private static Object[] getKeyFields(CMDataWriterData data) {
        // The key is a single field, the BuiltinTopicKey, wrapped in a one-element array so the
        // key encoder treats it as one field.
        return new Object[] { data.getKey() };
    }

    public PublicationBuiltinReader(BuiltinSubscriber so, int entityId) {
        // Casting through the raw KeyEncoder lets the untyped BuiltinTopicKeyEncoder be passed
        // where a KeyEncoder<CMDataWriterData> is expected; the unchecked conversion is why
        // rawtypes warnings are suppressed.
        super(so, (KeyEncoder<CMDataWriterData>) (KeyEncoder) new BuiltinTopicKeyEncoder(), entityId);
        // Writers are tracked in the participant's "CMDataWriter" table, which is taken from the
        // subscriber's parent.
        instanceKeys = ((DomainParticipant2) so.getParent()).getPublicationTable("CMDataWriter");
    }

    //Parameter key removal
    @Override
    protected final void removeInstance(Data data) {
        // Throws ClassCastException for any Data that is not a DiscoveredData2; the entry is
        // removed under its remoteGuid.
        DiscoveredData2 dd = (DiscoveredData2) data;
        synchronized (instanceKeys) {
            instanceKeys.remove(dd.remoteGuid);
        }
    }
    
    @Override
    protected final Object[] getKeyValues(Object data) {
        // Valid only for objects built by toSample, which are always CMDataWriterData.
        return getKeyFields((CMDataWriterData)data);
    }

    private CMDataWriterData toWriterData(Data data) {
        if (data instanceof EntityData) {
            EntityData ed = (EntityData)data;
            History history = null;
            ResourceLimits resources = null;
            WriterDataLifecycle lifecycle = null;

            if (ed.QoS != null) {
                // decode the qos
                for (PidValue qos : ed.QoS.valueCollection()) {
                    // The listed ids are accepted silently, and only three ids are kept. If an id
                    // repeats in the list, the later value overwrites the earlier one.
                    switch(qos.getPid()) {
                        case 0x0006:
                        case 0x0025:
                        case 0x001d:
                        case 0x001e:
                        case 0x0023:
                        case 0x0027:
                        case 0x001b:
                        case 0x001f:
                        case 0x001a:
                        case 0x0021:
                        case 0x002e:
                        case 0x0049:
                        case 0x0029:
                        case 0x002d:
                        case 0x002c:
                        case 0x002b:
                        case 0x800c:
                            // ignored
                            break;
                        case 0x0040:
                            history = (History)qos.getValue();
                            break;
                        case 0x0041:
                            resources = (ResourceLimits)qos.getValue();
                            break;
                        case 0x8003:
                            lifecycle = (WriterDataLifecycle)qos.getValue();
                            break;
                        default:
                            // An unknown id is logged and skipped, so it never rejects the whole
                            // sample.
                            LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMWriter data, skipping it !", qos.getPid()));
                            break;
                    }
                }
            }
            
            // When QoS is null or lacks a policy, a default policy object is used, so the built
            // sample never holds a null policy.
            if (history == null) {
                history = new HistoryPolicy();
            }
            if (resources == null) {
                resources = new ResourceLimitsPolicy();
            }
            if (lifecycle == null) {
                lifecycle = new WriterDataLifecyclePolicy();
            }

            String Name = "";

            // If remoteGuid is missing, the key hash serves as the GUID, so lookupKey still gets a
            // value.
            Guid remoteGuid = ed.remoteGuid == null ? ed.keyHash : ed.remoteGuid;
            BuiltinTopicKey key = lookupKey(remoteGuid);
            // The index stays -1 when no parent GUID is known; otherwise it is the parent's entity
            // id.
            int index = -1;
            if (ed.parentGuid != null) {
                index = ed.parentGuid.getEntityId();
            }
            if (ed.name != null) {
                Name = ed.name;
            }
            // The name defaults to the empty string when the entity carries none.
            return new CMDataWriterDataImpl(key, index, Name, history, resources, lifecycle);
        } else {
            // Any Data that is not EntityData gives a null sample.
            return null;
        }
    }

    @Override
    protected final Object toSample(Data data) {
        return toWriterData(data);
    }

}
