/*
 * Creates local readers for a secure participant and announces them. create_reader turns the QoS
 * list into a parameter map and picks a SecureStatefulReader for RELIABLE reliability, or a
 * SecureStatelessReader otherwise. It then registers the reader, pushes a discovery change
 * describing it through the built-in writer, and replays existing data to it. All of this runs
 * under the manager's lock.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.BaseReader;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.data.CopyableData;
import com.quavivex.cafe.ddsi.entities.data.FlaggedEntityData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.QosPolicyBase;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.List;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public final class SecureReaderManager extends com.quavivex.cafe.ddsi.entities.Participant2 {
    private static final Logger logger = Loggers.entitiesLogger;

    public SecureReaderManager (SecureParticipant participant) {
        super(participant);
    }


    @Override
    public final DDSIReader create_reader (DDSITopic topic,
            List<QosPolicy> qos,
            DDSIReaderHistoryCache history,
            DDSIReaderEventsManager listener,
            InstanceHandle parentHandle,
            String name) {

        // Parameter map keyed by policy id. It becomes both the reader's QoS and the QoS
        // advertised in the discovery change.
        TLongObjectMap<Parameter<?>> paramList = new TLongObjectHashMap<Parameter<?>>();
        Reliability reliability = null;

        for (QosPolicy policy : qos) {
            // Null entries are ignored. Policies that are not QosPolicyBase, or whose handling
            // throws, are skipped silently.
            try {
                if (policy != null) {
                    final int policyId = ((QosPolicyBase) policy).getPolicyId();
                    // Non-positive ids are kept out of the map.
                    if (policyId > 0) {
                        paramList.put (policyId, new Parameter<QosPolicy> (policyId, policy));
                    }
                    // 26 (0x1a) is the reliability parameter id
                    if (((QosPolicyBase)policy).getPolicyId() == 26) {
                        reliability = (Reliability) policy;
                    }
                }
            }
            catch (Throwable e) {
            }
        }

        BaseReader reader;

        synchronized (this) {
            // When there is no RELIABLE policy, including when no reliability policy is given at
            // all, the reader is stateless and takes no heartbeat response delay.
            if ((reliability != null) && (reliability.getKind() == Reliability.Kind.RELIABLE)) {
                // The guid shares the participant's prefix. Its entity id comes from messageUtils,
                // with a flag derived from the topic's hasKey result.
                EntityKey guid = new EntityKey(participant.getGuid().getGuidPrefix(),
                        participant.messageUtils.
                        generateEntityId(topic.hasKey() == 2));
                Locator[] unicastLocatorList = participant.defaultUnicastLocatorList;
                Locator[] multicastLocatorList = participant.defaultMulticastLocatorList;
                topic.hasKey();
                // The heartbeat response delay is read from the participant configuration, so
                // every reliable reader gets the same value.
                Duration heartBeatResponseDelay = participant.getConfiguration().READERS_HEARTBEATRESPONSEDELAY.value;
                Object heartBeatSuppressionDuration = participant.getConfiguration().READERS_HEARTBEATSUPPRESSIONDURATION.value;
                reader = new SecureStatefulReader(
                        guid,
                        unicastLocatorList,
                        heartBeatResponseDelay,
                        paramList,
                        participant,
                        history,
                        listener);
            }
            else {
                EntityKey guid = new EntityKey (participant.getGuid().getGuidPrefix(),
                        participant.messageUtils.
                        generateEntityId(topic.hasKey() == 2));
                Locator[] unicastLocatorList = participant.defaultUnicastLocatorList;
                Locator[] multicastLocatorList = participant.defaultMulticastLocatorList;
                topic.hasKey();
                reader = new SecureStatelessReader(
                        guid,
                        unicastLocatorList,
                        paramList,
                        participant,
                        history,
                        listener);
            }
            // The topic is set before the reader is registered and announced.
            reader.topic = topic;

            /* Register the newly created entity */

            participant.readers.add(reader);

            registerLocalReader(reader);

            /* Log */

            logger.info ("Created local Reader {} on Topic '{}'", reader.getGuid(), topic.getTopicName());

            // This discovery change comes from the built-in writer. Its sequence number is one
            // past the writer's current maximum, and its instance handle is the new reader's guid.
            CacheChange change = new CacheChange (participant.getConfiguration());
            change.writerGuid = builtinWriter.getGuid();
            change.sequenceNumber = builtinWriter.get_seq_num_max() + 1;
            change.instanceHandle = reader.getGuid();

            FlaggedEntityData fdata = new FlaggedEntityData();
            fdata.protocolVersion = participant.protocolVersion;
            fdata.remoteGuid = reader.getGuid();
            fdata.topic_name = topic.getTopicName();
            fdata.type_name = topic.getTypeName();
            fdata.vendorId = participant.vendorId;
            fdata.QoS = paramList;

            // The name and parent guid are added only when CM topics are published. The parent is
            // resolved through cmPublishers, and only when a parent handle is given.
            if (participant.config.PUBLISH_CM_TOPICS.value) {
                fdata.name = name;
                if (parentHandle != null) {
                    int pubId = participant.cmPublishers.getEntityIdFor(parentHandle);
                    fdata.parentGuid = new EntityKey (participant.getGuid().getGuidPrefix(), pubId);
                }
            }

            change.setData_value(fdata);
            builtinWriter.push_change(change);

            // Wakes any thread waiting on the built-in history cache so the pushed change is
            // noticed.
            synchronized (builtinHistory.getCache()) {
                builtinHistory.getCache().notifyAll();
            }

            // Each entry in existingData is sent to the new reader while the lock is still held.
            for (CopyableData data : existingData.values()) {
                sendExistingData (reader, data);
            }
        }

        // ApplyTwinOaksHack...
        if (participant.getConfiguration().TWINOAKS_HACK.value) {
            // Runs after the lock is released, and only when the configuration flag is set.
            applyTwinOaksHack();
        }
        return reader;
    }
}
