/*
 * Holds the matching checks shared by a participant's endpoint managers, plus helpers that look up
 * remote participants and restart acknowledgement on the built-in discovery writers. The static
 * entitiesMatch compares a writer's and a reader's QoS maps policy by policy and returns false at
 * the first mismatch. The instance methods all go through the protected participant field, so a
 * subclass must set it before calling them. topicsMatch can create a topic as a side effect.
 * isKnowParticipant reuses one shared GUID object as its lookup key.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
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
 * This class gives all the common methods of each participant entity
 * (Discovery variety included).
 * 
 */
public abstract class EntitiesManager
{
	/**
	 * Read by every instance method here; each would throw NullPointerException if it were still
	 * null.
	 */
	protected Participant participant;

	/**
	 * Returns true only when the endpoint already refers to the very topic object that the topics
	 * manager returns for this name and type, compared by identity.
	 */
	protected boolean topicsMatch(Endpoint e, String topic_name, String type_name, Logger logger)
	{
		try
		{
			// Check if the topic exists or not, create it if necessary
			DDSITopic topic = participant.topicsManager.updateTopic(topic_name, type_name);
			return topic == e.topic;
		}
		catch (DDSIException ex)
		{
			// A topic that cannot be created or updated is treated as no match rather than passed
			// on as an error.
			return false;
		}
	}

	/**
	 * This method is used to decide if a Reader and Writer with the given QoS
	 * parameters can match.
	 * @param writerQoS
	 * @param readerQoS
	 */
	public static boolean entitiesMatch(TLongObjectMap<Parameter<?>> writerQoS,
	                                    TLongObjectMap<Parameter<?>> readerQoS,
	                                    GUID_t writerGuid,
	                                    GUID_t readerGuid,
	                                    Logger logger)
	{
		

		// DURABILITY QoS.
		// Default kind to compare
		Durability.Kind writerDurabilityKind = Durability.Kind.VOLATILE;
		// A side without a durability entry counts as VOLATILE. The writer's kind must sit at the
		// same or a later enum position than the reader's, so the check fails only when the reader
		// asks for a later kind.
		Durability.Kind readerDurabilityKind = Durability.Kind.VOLATILE;
		if (writerQoS != null && writerQoS.get(29L) != null)
		{
			writerDurabilityKind = ((Durability) writerQoS.get(29L).getValue()).getKind();
		}
		if (readerQoS != null && readerQoS.get(29L) != null)
		{
			readerDurabilityKind = ((Durability) readerQoS.get(29L).getValue()).getKind();
		}
		if (writerDurabilityKind.ordinal() < readerDurabilityKind.ordinal())
		{
			if (logger != null)
				logger.debug("Writer {} and reader {} mismatch on DURABILITY QoS", writerGuid, readerGuid);
			return false;
		}

		// DEADLINE QoS.
		// Default period to compare
		Duration writerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
		Duration readerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
		// Both deadline periods default to infinite. The writer's period must not exceed the
		// reader's: a writer period of 2s against a reader period of 1s gives compareTo > 0, so
		// the pair is rejected.
		if (writerQoS != null && writerQoS.get(35L) != null)
		{
			writerDeadline = ((Deadline) writerQoS.get(35L).getValue()).getPeriod();
		}
		if (readerQoS != null && readerQoS.get(35L) != null)
		{
			readerDeadline = ((Deadline) readerQoS.get(35L).getValue()).getPeriod();
		}

		if (writerDeadline.compareTo(readerDeadline) > 0)
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on DEADLINE QoS", writerGuid, readerGuid);
			return false;
		}

		// LATENCY_BUDGET QoS
		Duration writerBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
		Duration readerBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
		// Both budgets default to zero, so a writer that sets any positive budget fails against a
		// reader that sets none.
		if (writerQoS != null && writerQoS.get(39L) != null)
		{
			writerBudget = ((LatencyBudget) writerQoS.get(39L).getValue()).getDuration();
		}
		if (readerQoS != null && readerQoS.get(39L) != null)
		{
			readerBudget = ((LatencyBudget) readerQoS.get(39L).getValue()).getDuration();
		}
		if (writerBudget.compareTo(readerBudget) > 0)
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid, readerGuid);
			return false;
		}

		// LIVELINESS
		Liveliness writerLiveliness = new LivelinessImpl().withAutomatic();
		Liveliness readerLiveliness = new LivelinessImpl().withAutomatic();

		// A missing entry keeps the automatic default. Both the kind position and the lease
		// duration are then checked, and the writer may not exceed the reader on lease.
		if (writerQoS != null && writerQoS.get(27L) != null)
		{
			writerLiveliness = (Liveliness) writerQoS.get(27L).getValue();
		}
		if (readerQoS != null && readerQoS.get(27L) != null)
		{
			readerLiveliness = (Liveliness) readerQoS.get(27L).getValue();
		}
		if (writerLiveliness.getKind().ordinal() < readerLiveliness.getKind().ordinal())
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind", writerGuid, readerGuid);
			return false;
		}
		if (writerLiveliness.getLeaseDuration().compareTo(readerLiveliness.getLeaseDuration()) > 0)
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration", writerGuid, readerGuid);
			return false;
		}

		// RELIABILITY QoS.
		// Default kind to compare
		Reliability.Kind writerReliabilityKind = Reliability.Kind.RELIABLE;
		// The defaults differ between the sides, so two endpoints that both omit this policy pass.
		// With the writer's default RELIABLE and the reader's BEST_EFFORT, the writer's kind is
		// never at an earlier enum position.
		Reliability.Kind readerReliabilityKind = Reliability.Kind.BEST_EFFORT;
		if (writerQoS != null && writerQoS.get(26L) != null)
		{
			writerReliabilityKind = ((Reliability) writerQoS.get(26L).getValue()).getKind();
		}
		if (readerQoS != null && readerQoS.get(26L) != null)
		{
			readerReliabilityKind = ((Reliability) readerQoS.get(26L).getValue()).getKind();
		}
		if (writerReliabilityKind.ordinal() < readerReliabilityKind.ordinal())
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS", writerGuid, readerGuid);
			return false;
		}

		// DESTINATION_ORDER QoS.
		// Default kind to compare
		DestinationOrder.Kind writerDestinationOrderKind = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
		DestinationOrder.Kind readerDestinationOrderKind = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
		// Same ordering rule as durability: the writer's kind may not sit at an earlier enum
		// position than the reader's. Both sides default to BY_RECEPTION_TIMESTAMP.
		if (writerQoS != null && writerQoS.get(37L) != null)
		{
			writerDestinationOrderKind = ((DestinationOrder) writerQoS.get(37L).getValue()).getKind();
		}
		if (readerQoS != null && readerQoS.get(37L) != null)
		{
			readerDestinationOrderKind = ((DestinationOrder) readerQoS.get(37L).getValue()).getKind();
		}
		if (writerDestinationOrderKind.ordinal() < readerDestinationOrderKind.ordinal())
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS", writerGuid, readerGuid);
			return false;
		}

		// OWNERSHIP QoS.
		// Default kind to compare
		Ownership.Kind writerOwnershipKind = Ownership.Kind.SHARED;
		Ownership.Kind readerOwnershipKind = Ownership.Kind.SHARED;
		if (writerQoS != null && writerQoS.get(31L) != null)
		{
			writerOwnershipKind = ((Ownership) writerQoS.get(31L).getValue()).getKind();
		}
		if (readerQoS != null && readerQoS.get(31L) != null)
		{
			readerOwnershipKind = ((Ownership) readerQoS.get(31L).getValue()).getKind();
		}
		// Unlike the other kinds, ownership needs exact equality, with SHARED assumed for any side
		// that omits it.
		if (writerOwnershipKind != readerOwnershipKind)
		{
			if (logger != null)
				logger.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS", writerGuid, readerGuid);
			return false;
		}

		// PARTITION QoS
		Collection<String> writerPartitions, readerPartitions;
		// The entry keyed 41 is read as a Partition. An empty name list is handled like a missing
		// entry.
		if (writerQoS != null && writerQoS.get(41L) != null
				&& !((Partition) writerQoS.get(41L).getValue()).getName().isEmpty())
		{
			writerPartitions = ((Partition) writerQoS.get(41L).getValue()).getName();
		}
		else
		{
			// A side with no partition entry, or with an empty name list, is treated as one empty
			// name, which then goes through the same wildcard rule.
			writerPartitions = new ArrayList<String>();
			writerPartitions.add("");
		}

		if (readerQoS != null && readerQoS.get(41L) != null
				&& !((Partition) readerQoS.get(41L).getValue()).getName().isEmpty())
		{
			readerPartitions = ((Partition) readerQoS.get(41L).getValue()).getName();
		}
		else
		{
			readerPartitions = new ArrayList<String>();
			readerPartitions.add("");
		}
		// This check must stay last, because it is the only path that returns true. One matching
		// pair is enough.
		for (String writerPartition : writerPartitions)
		{
			for (String readerPartition : readerPartitions)
			{
				// The writer's name is passed first and the reader's second; every pair is tried
				// until one wildcard match is found.
				if (StringHelper.wildCardMatch(writerPartition, readerPartition)) { return true; }
			}
		}
		if (logger != null)
			logger.debug("Writer {} and reader {} mismatch on PARTITION QoS", writerGuid, readerGuid);
		// Reached only when no pair of partition names matches, for example writer ["a"] against
		// reader ["b"].
		return false;
	}

	/**
	 * Shared across all instances and mutated on every lookup. Its entity number 449 equals the
	 * one MinimumParticipantImpl gives a participant's own GUID, so prefix plus 449 builds a
	 * participant key.
	 */
	private static final GUID_t STATIC_GUID = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN, 449);

	/***
	 * Check if the participant already exist.
	 * @param guidPrefix
	 */
	protected boolean isKnowParticipant(byte[] guidPrefix)
	{
		// Overwriting the prefix avoids allocating a new key for each lookup; the object keeps the
		// last prefix queried.
		STATIC_GUID.setGuidPrefix(guidPrefix);
		return participant.remote_participants.containsKey(STATIC_GUID);
	}

	protected void twinOaksAck()
	{
		// Every matched reader proxy of the built-in subscriptions writer is cast to
		// ReliableReaderProxy, so a proxy of another type throws ClassCastException here.
		for (ReaderProxy p : ((ReadersManager) participant.readersManager).sEDPbuiltinSubscriptionsWriter.matched_readers.values())
		{
			ReliableReaderProxy rrp = (ReliableReaderProxy) p;
			// Each proxy is reset against the writer's current cache before the heartbeat
			// restarts, and startHeartbeat runs once per matched reader.
			rrp.reset(((ReadersManager) participant.readersManager).sEDPbuiltinSubscriptionsWriter.getCache());
			((ReadersManager) participant.readersManager).sEDPbuiltinSubscriptionsWriter.startHeartbeat();
		}

		// Repeats the same reset and heartbeat sequence for the built-in publications writer. That
		// writer is reached through the writers manager and is cast to StatefulReliableWriter to
		// start its heartbeat.
		for (ReaderProxy p : participant.writersManager.getSEDPbuiltinPublicationsWriter().matched_readers.values())
		{
			ReliableReaderProxy rrp = (ReliableReaderProxy) p;
			rrp.reset(participant.writersManager.getSEDPbuiltinPublicationsWriter().getCache());
			((StatefulReliableWriter) participant.writersManager.getSEDPbuiltinPublicationsWriter()).startHeartbeat();
		}
	}

}
