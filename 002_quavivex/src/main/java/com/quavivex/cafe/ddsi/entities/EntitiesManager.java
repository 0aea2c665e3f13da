/*
 * Decides whether a remote writer and reader are compatible by reading QoS parameters from maps
 * keyed by parameter id. It also offers instance helpers that work through the shared participant.
 * entitiesMatch runs every policy check except PARTITION, then requires a non-empty partition
 * intersection. A null map or a missing entry makes that side fall back to a default for the
 * policy. The instance methods all read the participant field: its topics manager, its remote
 * participant map and its two built-in SEDP writers.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;
import com.quavivex.cafe.ddsi.policy.LivelinessImpl;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

/**
 * {@code EntitiesManager} contains static methods to assess the compatibility
 * between two entities
 */
public abstract class EntitiesManager {

    /**
     * The instance methods read the topics manager, the remote participant map and the SEDP
     * writers through this field, and none of them checks it for null, so it must be set before
     * any of them is called.
     */
    protected Participant participant;

    /**
     * Looks up or registers the topic through the participant's topics manager. The result matches
     * only if that returns the very DDSITopic instance the endpoint holds, since the comparison is
     * by reference. A DDSIException from the lookup yields false instead of propagating.
     */
    protected boolean topicsMatch(Endpoint e, String topic_name,
            String type_name, Logger logger) {

        try {
            DDSITopic topic = participant.topicsManager.updateTopic(topic_name,
                    type_name);
            return (topic == e.topic);
        } catch (DDSIException ex) {
            return false;
        }
    }

    /**
     * Static method to check if two entities are compatible and thus match
     * 
     * @param writerQoS
     * @param readerQoS
     * @param writerGuid
     * @param readerGuid
     * @param logger
     * @return about the matching
     */
    public static boolean entitiesMatch(TLongObjectMap<Parameter<?>> writerQoS,
            TLongObjectMap<Parameter<?>> readerQoS, GUID_t writerGuid,
            GUID_t readerGuid, Logger logger) {

        // The QoS check short-circuits, so the partition list is computed only when every other
        // policy already matches. The pair then matches only if at least one partition name comes
        // back.
        return entitiesMatchQosButPartition(writerQoS, readerQoS, writerGuid, readerGuid, logger)
                && !entitiesMatchPartition(writerQoS, readerQoS, writerGuid,
                        readerGuid, logger).isEmpty();
    }

    /**
     * Static method to check of two entities are compatible and thus match. This
     * method checks every QoS Policy but PARTITION
     * 
     * @param writerQoS
     * @param readerQoS
     * @param writerGuid
     * @param readerGuid
     * @param logger
     * @return about the matching
     */
    public static boolean entitiesMatchQosButPartition(
            TLongObjectMap<Parameter<?>> writerQoS,
            TLongObjectMap<Parameter<?>> readerQoS, GUID_t writerGuid,
            GUID_t readerGuid, Logger logger) {

        // check Durability

        Durability.Kind writerDurabilityKind = Durability.Kind.VOLATILE;
        // Both durability kinds default to VOLATILE. Like the other kind checks below, this one
        // compares enum declaration order: the writer's ordinal must be at least the reader's.
        Durability.Kind readerDurabilityKind = Durability.Kind.VOLATILE;

        if (writerQoS != null && writerQoS.get(PID.PID_DURABILITY) != null) {
            writerDurabilityKind = ((Durability) writerQoS.get(PID.PID_DURABILITY)
                    .getValue()).getKind();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_DURABILITY) != null) {
            readerDurabilityKind = ((Durability) readerQoS.get(PID.PID_DURABILITY)
                    .getValue()).getKind();
        }

        // writer's durability kind must be >= reader's one

        if (writerDurabilityKind.ordinal() < readerDurabilityKind.ordinal()) {
            // Each failing check logs only when a logger was passed; a null logger just silences
            // the reason.
            if (logger != null) {
                logger.debug("Writer {} and reader {} mismatch on DURABILITY QoS",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // check Deadline

        Duration writerDeadline = Duration
                .infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
        // Both periods default to infinite. An absent writer deadline against a reader asking for
        // 100 ms gives infinite > 100 ms and a mismatch, while an absent reader deadline accepts
        // any writer period.
        Duration readerDeadline = Duration
                .infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());

        if (writerQoS != null && writerQoS.get(PID.PID_DEADLINE) != null) {
            writerDeadline = ((Deadline) writerQoS.get(PID.PID_DEADLINE)
                    .getValue()).getPeriod();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_DEADLINE) != null) {
            readerDeadline = ((Deadline) readerQoS.get(PID.PID_DEADLINE)
                    .getValue()).getPeriod();
        }

        // writer's period must be <= reader's period

        if (writerDeadline.compareTo(readerDeadline) > 0) {
            if (logger != null) {
                logger.debug("Writer {} and Reader {} mismatch on DEADLINE QoS",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // check LatencyBudget

        Duration writerBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
        // Both budgets default to zero, so a writer announcing any positive budget fails against a
        // reader that sends none.
        Duration readerBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());

        if (writerQoS != null && writerQoS.get(PID.PID_LATENCY_BUDGET) != null) {
            writerBudget = ((LatencyBudget) writerQoS
                    .get(PID.PID_LATENCY_BUDGET).getValue()).getDuration();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_LATENCY_BUDGET) != null) {
            readerBudget = ((LatencyBudget) readerQoS
                    .get(PID.PID_LATENCY_BUDGET).getValue()).getDuration();
        }

        // writer's budget must be <= reader's budget

        if (writerBudget.compareTo(readerBudget) > 0) {
            if (logger != null) {
                logger.debug(
                        "Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid,
                        readerGuid);
            }
            return false;
        }

        // check Liveliness

        Liveliness writerLiveliness = (new LivelinessImpl()).withAutomatic();
        // The whole policy object is kept, not just its kind, because the lease durations are
        // compared too. A writer lease longer than the reader's, e.g. 10 s against 5 s, fails.
        Liveliness readerLiveliness = (new LivelinessImpl()).withAutomatic();

        if (writerQoS != null && writerQoS.get(PID.PID_LIVELINESS) != null) {
            writerLiveliness = ((Liveliness) writerQoS.get(PID.PID_LIVELINESS)
                    .getValue());
        }

        if (readerQoS != null && readerQoS.get(PID.PID_LIVELINESS) != null) {
            readerLiveliness = ((Liveliness) readerQoS.get(PID.PID_LIVELINESS)
                    .getValue());
        }

        // writer's liveliness kind must be >= reader's one

        if (writerLiveliness.getKind().ordinal() < readerLiveliness.getKind()
                .ordinal()) {
            if (logger != null) {
                logger.debug(
                        "Writer {} and Reader {} mismatch on LIVELINESS QoS kind",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // writer's liveliness lease duration must be <= reader's one

        if (writerLiveliness.getLeaseDuration().compareTo(
                readerLiveliness.getLeaseDuration()) > 0) {
            if (logger != null) {
                logger.debug(
                        "Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // check Reliability

        Reliability.Kind writerReliabilityKind = Reliability.Kind.RELIABLE;
        // The defaults differ by side: an absent writer entry counts as RELIABLE and an absent
        // reader entry as BEST_EFFORT.
        Reliability.Kind readerReliabilityKind = Reliability.Kind.BEST_EFFORT;

        if (writerQoS != null && writerQoS.get(PID.PID_RELIABILITY) != null) {
            writerReliabilityKind = ((Reliability) writerQoS
                    .get(PID.PID_RELIABILITY).getValue()).getKind();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_RELIABILITY) != null) {
            readerReliabilityKind = ((Reliability) readerQoS
                    .get(PID.PID_RELIABILITY).getValue()).getKind();
        }

        if (writerReliabilityKind.ordinal() < readerReliabilityKind.ordinal()) {
            if (logger != null) {
                logger.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // check DestinationOrder

        DestinationOrder.Kind writerDestinationOrderKind = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
        DestinationOrder.Kind readerDestinationOrderKind = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;

        if (writerQoS != null && writerQoS.get(PID.PID_DESTINATION_ORDER) != null) {
            writerDestinationOrderKind = ((DestinationOrder) writerQoS
                    .get(PID.PID_DESTINATION_ORDER).getValue()).getKind();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_DESTINATION_ORDER) != null) {
            readerDestinationOrderKind = ((DestinationOrder) readerQoS
                    .get(PID.PID_DESTINATION_ORDER).getValue()).getKind();
        }

        if (writerDestinationOrderKind.ordinal() < readerDestinationOrderKind
                .ordinal()) {
            if (logger != null) {
                logger.debug(
                        "Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // check Ownership

        Ownership.Kind writerOwnershipKind = Ownership.Kind.SHARED;
        // Ownership alone needs equal kinds. Both default to SHARED, so a side declaring EXCLUSIVE
        // against one that sends nothing mismatches.
        Ownership.Kind readerOwnershipKind = Ownership.Kind.SHARED;

        if (writerQoS != null && writerQoS.get(PID.PID_OWNERSHIP) != null) {
            writerOwnershipKind = ((Ownership) writerQoS.get(PID.PID_OWNERSHIP)
                    .getValue()).getKind();
        }

        if (readerQoS != null && readerQoS.get(PID.PID_OWNERSHIP) != null) {
            readerOwnershipKind = ((Ownership) readerQoS.get(PID.PID_OWNERSHIP)
                    .getValue()).getKind();
        }

        // ownership kinds must be equal

        if (writerOwnershipKind.ordinal() != readerOwnershipKind.ordinal()) {
            if (logger != null) {
                logger.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS",
                        writerGuid, readerGuid);
            }
            return false;
        }

        // everything ok

        return true;
    }

    /**
     * Static method to check if the PARTITION QoS of two entities match.
     * 
     * @param writerQoS
     * @param readerQoS
     * @param writerGuid
     * @param readerGuid
     * @param logger
     * @return the matching partitions
     */
    public static Collection<String> entitiesMatchPartition(
            TLongObjectMap<Parameter<?>> writerQoS,
            TLongObjectMap<Parameter<?>> readerQoS, GUID_t writerGuid,
            GUID_t readerGuid, Logger logger) {

        // Names under which the two sides share a partition. It is returned empty, never null,
        // when nothing matches.
        Collection<String> resPartitions = new ArrayList<>();
        Collection<String> writerPartitions;
        Collection<String> readerPartitions;

        if (writerQoS != null && writerQoS.get(PID.PID_PARTITION) != null
                && !((Partition) writerQoS.get(PID.PID_PARTITION).getValue()).getName().isEmpty()) {
            writerPartitions = ((Partition) writerQoS.get(PID.PID_PARTITION)
                    .getValue()).getName();
        }
        else {
            // A missing PARTITION, or one with an empty name list, counts as one partition with
            // the empty name, which then goes through the same wildcard matching as any other name.
            writerPartitions = new ArrayList<>();
            writerPartitions.add("");
        }

        if (readerQoS != null && readerQoS.get(PID.PID_PARTITION) != null
                && !((Partition) readerQoS.get(PID.PID_PARTITION).getValue()).getName().isEmpty()) {
            readerPartitions = ((Partition) readerQoS.get(PID.PID_PARTITION)
                    .getValue()).getName();
        }
        else {
            // The reader side gets the same fallback, so two entities without partitions compare
            // "" with "". They match on that name only if wildCardMatch accepts the pair.
            readerPartitions = new ArrayList<>();
            readerPartitions.add("");
        }

        // Every writer name is tried against every reader name, and the result list has no
        // duplicate check. For example, writer [A] and reader [A, A] record A twice.
        for (String writerPartition : writerPartitions) {
            for (String readerPartition : readerPartitions) {

                // The recorded name depends on where a '*' appears. A literal name wins over a
                // pattern. When both names are patterns or both are literals, both are recorded
                // unless they are equal.
                if (StringHelper.wildCardMatch(writerPartition, readerPartition)) {
                    if (writerPartition.contains("*")) {
                        if (readerPartition.contains("*")) {
                            // WW
                            resPartitions.add(writerPartition);
                            if (!writerPartition.equals(readerPartition)) {
                                resPartitions.add(readerPartition);
                            }
                        }
                        else {
                            // WL
                            resPartitions.add(readerPartition);
                        }
                    }
                    else {
                        if (readerPartition.contains("*")) {
                            // RL
                            resPartitions.add(writerPartition);
                        }
                        else {
                            // LL
                            resPartitions.add(writerPartition);
                            if (!writerPartition.equals(readerPartition)) {
                                resPartitions.add(readerPartition);
                            }
                        }
                    }
                }
            }
        }

        // An empty list is still returned; entitiesMatch turns it into a mismatch.
        if (resPartitions.isEmpty()) {
            if (logger != null) {
                logger.debug("Writer {} and reader {} mismatch on PARTITION QoS",
                        writerGuid, readerGuid);
            }
        }
        return resPartitions;
    }

    /**
     * A single GUID_t shared by every instance and every call of isKnowParticipant. Each lookup
     * overwrites its prefix; its entity id stays at the value given here.
     */
    private static final GUID_t STATIC_GUID = new GUID_t(
            GUID_t.GUIDPREFIX_UNKNOWN,
            449);

    /**
     * Builds the lookup key in place in STATIC_GUID, then tests remote_participants for it. The
     * answer therefore rests on how GUID_t equality treats prefix and entity id together.
     */
    protected boolean isKnowParticipant(byte[] guidPrefix) {

        // GUID-based lookup

        STATIC_GUID.setGuidPrefix(guidPrefix);
        return participant.remote_participants.containsKey(STATIC_GUID);
    }

    
    /**
     * For both SEDP built-in writers, each matched proxy is cast to ReliableReaderProxy and reset
     * with that writer's cache, and the heartbeat is started once per proxy. The publications
     * writer is also cast to StatefulReliableWriter, so other types throw ClassCastException. A
     * writer with no matched readers gets no heartbeat start.
     */
    protected void twinOaksAck() {
        // reset the matched reader proxies and restart HEARTBEAT on the SEDP subscriptions writer
        for (ReaderProxy p: participant.readersManager
                              .sEDPbuiltinSubscriptionsWriter.matched_readers.values()) {
            ReliableReaderProxy rrp = (ReliableReaderProxy)p;
            rrp.reset(participant.readersManager.sEDPbuiltinSubscriptionsWriter.getCache());
            participant.readersManager.sEDPbuiltinSubscriptionsWriter.startHeartbeat();
        }
        // reset the matched reader proxies and restart HEARTBEAT on the SEDP publications writer
        for (ReaderProxy p: participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_readers.values()) {
            ReliableReaderProxy rrp = (ReliableReaderProxy)p;
            rrp.reset(participant.writersManager.getSEDPbuiltinPublicationsWriter().getCache());
            ((StatefulReliableWriter)participant.writersManager.getSEDPbuiltinPublicationsWriter()).startHeartbeat();
        }
    }
}
