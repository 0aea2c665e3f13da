/*
 * Decides whether a remote writer and reader can be paired by comparing their QoS parameter maps,
 * and gives subclasses helpers that work on the shared Participant held in state.
 * checkQosCompatibility runs the checks in a fixed order: durability, deadline, latency budget,
 * liveliness, reliability, destination order and ownership. It stops at the first mismatch, then
 * requires at least one partition pair to match. isQosCompatible and matchPartitions split those
 * two stages apart, and the second returns the matched names instead of a boolean. The instance
 * helpers read state for topic lookup, discovered-participant lookup, and acknowledgement and
 * heartbeat refresh on the builtin writers.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.messages.utilities.EncodingUtils;

import gnu.trove.map.TLongObjectMap;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public abstract class QosMatcher {

	/**
	 * Participant whose topic manager, discovered-participant map and publisher/subscriber
	 * managers the instance helpers read; it must be set before any of them is called.
	 */
	protected Participant state;

	/**
	 * Looks the topic up by name and type name in the participant's topic manager and reports
	 * whether it is the endpoint's topic; a DDSIException from the lookup counts as no match.
	 */
	protected final boolean isMatching(Endpoint end, String topicName,
			String topicTypeName) {
		try {
			org.omg.dds.topic.Topic<?> matched = state.topManager.findTopic(topicName, topicTypeName);
			// Reference comparison, so a distinct topic object with the same name and type still
			// yields false.
			if (matched == end.topic)
				return true;
		} catch (DDSIException e) {
			return false;
		}
		return false;
	}

	/**
	 * This method checks the compatibility between the writer QoS and the
	 * reader QoS.
	 * 
	 * @param writerQos
	 *            The qos list of the writer. This can be null if all the
	 *            writer's QoS equal the default ones.
	 * @param readerQos
	 *            The qos list of the reader. This can be null if all the
	 *            reader's QoS equal the default ones.
	 * @return True if the QoS are compatible, false otherwise.
	 */
	public static boolean checkQosCompatibility(
			TLongObjectMap<TypedParameter<?>> writerQos,
			TLongObjectMap<TypedParameter<?>> readerQos,
			GUID_t writerGuid,
			GUID_t readerGuid,
			Logger logger) {

		// the QoS maps are keyed by parameter id

		/***** Test if DURABILITY match *****/

		org.omg.dds.core.policy.Durability.Kind writerDurability = org.omg.dds.core.policy.Durability.Kind.VOLATILE;
		// Each policy starts from a default that is used when the map is null or has no entry
		// under that policy's key; here both sides default to VOLATILE.
		org.omg.dds.core.policy.Durability.Kind readerDurability = org.omg.dds.core.policy.Durability.Kind.VOLATILE;

		if (writerQos != null && writerQos.get(29L) != null)
			writerDurability = ((org.omg.dds.core.policy.Durability) writerQos.get(29L).getValue()).getKind();
		if (readerQos != null && readerQos.get(29L) != null)
			readerDurability = ((org.omg.dds.core.policy.Durability) readerQos.get(29L).getValue()).getKind();

		// Writer durability must be at least the reader's by enum order, so a VOLATILE writer
		// fails against a TRANSIENT_LOCAL reader, while the reverse passes.
		if (writerDurability.ordinal() >= readerDurability.ordinal()) {
			/***** Test if DEADLINE match *****/

			Duration writerDeadline = Duration.infiniteDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());
			// Both deadlines default to infinite, so if neither side sets one the comparison is
			// infinite against infinite and passes.
			Duration readerDeadline = Duration.infiniteDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());

			if (writerQos != null && writerQos.get(35L) != null)
				writerDeadline = ((org.omg.dds.core.policy.Deadline) writerQos.get(35L).getValue()).getPeriod();
			if (readerQos != null && readerQos.get(35L) != null)
				readerDeadline = ((org.omg.dds.core.policy.Deadline) readerQos.get(35L).getValue()).getPeriod();

			// Writer period must not exceed the reader's: writer 1 s with reader 2 s passes,
			// writer 2 s with reader 1 s fails.
			if (writerDeadline.compareTo(readerDeadline) <= 0) {
				/***** Test if LATENCY_BUDGET match *****/

				Duration writerLatencyBudget = Duration.zeroDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());
				// Latency budgets default to zero on both sides, and the writer's budget must
				// again be no larger than the reader's.
				Duration readerLatencyBudget = Duration.zeroDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());

				if (writerQos != null && writerQos.get(39L) != null)
					writerLatencyBudget = ((org.omg.dds.core.policy.LatencyBudget) writerQos.get(39L).getValue()).getDuration();
				if (readerQos != null && readerQos.get(39L) != null)
					readerLatencyBudget = ((org.omg.dds.core.policy.LatencyBudget) readerQos.get(39L).getValue()).getDuration();

				if (writerLatencyBudget.compareTo(readerLatencyBudget) <= 0) {
					/***** Test if LIVELINESS match *****/

					org.omg.dds.core.policy.Liveliness writerLiveliness = new com.quavivex.cafe.ddsi.policy.LivelinessImpl().withAutomatic();
					// The whole Liveliness policy is replaced when present, so kind and lease
					// duration both come from the parameter; otherwise the automatic policy built
					// here is used.
					org.omg.dds.core.policy.Liveliness readerLiveliness = new com.quavivex.cafe.ddsi.policy.LivelinessImpl().withAutomatic();

					if (writerQos != null && writerQos.get(27L) != null)
						writerLiveliness = (org.omg.dds.core.policy.Liveliness) writerQos.get(27L).getValue();
					if (readerQos != null && readerQos.get(27L) != null)
						readerLiveliness = (org.omg.dds.core.policy.Liveliness) readerQos.get(27L).getValue();

					// Liveliness is checked in two steps: first the writer kind's ordinal must be
					// at least the reader's, and only then are lease durations compared.
					if (writerLiveliness.getKind().ordinal() >= readerLiveliness.getKind().ordinal()) {
						// Writer lease duration must be no longer than the reader's; a mismatch
						// here gets its own log message, separate from the kind check.
						if (writerLiveliness.getLeaseDuration().compareTo(readerLiveliness.getLeaseDuration()) <= 0) {
							/***** Test if RELIABILITY match *****/

							org.omg.dds.core.policy.Reliability.Kind writerReliability = org.omg.dds.core.policy.Reliability.Kind.RELIABLE;
							// Defaults differ by side, writer RELIABLE and reader BEST_EFFORT, so
							// when neither sets reliability the check passes.
							org.omg.dds.core.policy.Reliability.Kind readerReliability = org.omg.dds.core.policy.Reliability.Kind.BEST_EFFORT;

							if (writerQos != null && writerQos.get(26L) != null)
								writerReliability = ((org.omg.dds.core.policy.Reliability) writerQos.get(26L).getValue()).getKind();
							if (readerQos != null && readerQos.get(26L) != null)
								readerReliability = ((org.omg.dds.core.policy.Reliability) readerQos.get(26L).getValue()).getKind();

							// A BEST_EFFORT writer fails against a RELIABLE reader because its
							// ordinal is lower; any writer passes against a BEST_EFFORT reader.
							if (writerReliability.ordinal() >= readerReliability.ordinal()) {
								/***** Test if DESTINATION_ORDER match *****/

								org.omg.dds.core.policy.DestinationOrder.Kind writerOrder = org.omg.dds.core.policy.DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								org.omg.dds.core.policy.DestinationOrder.Kind readerOrder = org.omg.dds.core.policy.DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;

								if (writerQos != null && writerQos.get(37L) != null)
									writerOrder = ((org.omg.dds.core.policy.DestinationOrder) writerQos.get(37L).getValue()).getKind();
								if (readerQos != null && readerQos.get(37L) != null)
									readerOrder = ((org.omg.dds.core.policy.DestinationOrder) readerQos.get(37L).getValue()).getKind();

								// Same ordinal rule for destination order, with
								// BY_RECEPTION_TIMESTAMP as both defaults.
								if (writerOrder.ordinal() >= readerOrder.ordinal()) {
									/***** Test if OWNERSHIP match *****/

									org.omg.dds.core.policy.Ownership.Kind writerOwnership = org.omg.dds.core.policy.Ownership.Kind.SHARED;
									org.omg.dds.core.policy.Ownership.Kind readerOwnership = org.omg.dds.core.policy.Ownership.Kind.SHARED;

									if (writerQos != null && writerQos.get(31L) != null)
										writerOwnership = ((org.omg.dds.core.policy.Ownership) writerQos.get(31L).getValue()).getKind();
									if (readerQos != null && readerQos.get(31L) != null)
										readerOwnership = ((org.omg.dds.core.policy.Ownership) readerQos.get(31L).getValue()).getKind();

									// Ownership needs equal kinds, with no ordering; when they are
									// equal, control leaves the nested checks and goes on to
									// partitions.
									if (writerOwnership.ordinal() != readerOwnership.ordinal()) {
										if (logger != null)
											logger.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS", writerGuid, readerGuid);
										return false;
									}
								} else {
									if (logger != null)
										logger.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS", writerGuid, readerGuid);
									return false;
								}
							} else {
								if (logger != null)
									logger.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS", writerGuid, readerGuid);
								return false;
							}
						} else {
							if (logger != null)
								logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration", writerGuid, readerGuid);
							return false;
						}
					} else {
						if (logger != null)
							logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind", writerGuid, readerGuid);
						return false;
					}
				} else {
					if (logger != null)
						logger.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid, readerGuid);
					return false;
				}
			} else {
				if (logger != null)
					logger.debug("Writer {} and Reader {} mismatch on DEADLINE QoS", writerGuid, readerGuid);
				return false;
			}
		} else {
			// Each failing branch logs only when a logger is given, and always returns false so
			// later policies are not examined.
			if (logger != null)
				logger.debug("Writer {} and reader {} mismatch on DURABILITY QoS", writerGuid, readerGuid);
			return false;
		}

		/***** Test if PARTITION match *****/

		java.util.Collection<String> writerPartitions = new java.util.ArrayList<String>();
		java.util.Collection<String> readerPartitions = new java.util.ArrayList<String>();

		// A missing partition policy, or one with an empty name list, stands for one partition named
		// by the empty string. The loops below therefore always have at least one name per side.
		if (writerQos != null && writerQos.get(41L) != null
				&& !((org.omg.dds.core.policy.Partition) writerQos.get(41L).getValue()).getName().isEmpty())
			writerPartitions = ((org.omg.dds.core.policy.Partition) writerQos.get(41L).getValue()).getName();
		else
			writerPartitions.add("");
		if (readerQos != null && readerQos.get(41L) != null
				&& !((org.omg.dds.core.policy.Partition) readerQos.get(41L).getValue()).getName().isEmpty())
			readerPartitions = ((org.omg.dds.core.policy.Partition) readerQos.get(41L).getValue()).getName();
		else
			readerPartitions.add("");

		// Collects the partition names through which the two sides meet; it is checked only for
		// emptiness here.
		java.util.Collection<String> matchedPartitions = new java.util.ArrayList<String>();

		// Set true by the first matching pair and never cleared inside the loop.
		boolean acceptable = false;

		// Every writer name is tested against every reader name, so an n by m pair of lists costs
		// n times m wildcard checks.
		for (String writerPartition : writerPartitions)

			for (String readerPartition : readerPartitions)

				if (EncodingUtils.matchesWildcard(writerPartition, readerPartition)) {
					acceptable = true;
					// For a matching pair, a name without '*' is recorded in preference to a
					// pattern. For example, writer "a*" against reader "ab" records "ab"; two
					// equal names or two equal patterns are recorded once.
					if (writerPartition.contains("*")) {
						if (readerPartition.contains("*")) {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition))
								matchedPartitions.add(readerPartition);
						} else
							matchedPartitions.add(readerPartition);
					} else {
						if (readerPartition.contains("*"))
							matchedPartitions.add(writerPartition);
						else {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition))
								matchedPartitions.add(readerPartition);
						}
					}
				}

		// Any matching pair adds at least one name, so an empty list means no pair matched and the
		// result is false.
		if (matchedPartitions.isEmpty()) {

			if (logger != null)
				logger.debug("Writer {} and reader {} mismatch on PARTITION QoS", writerGuid, readerGuid);
			acceptable = false;
		}

		return acceptable;
	}

	/**
	 * Runs the same durability to ownership chain as checkQosCompatibility with the same defaults
	 * and log messages, but returns true as soon as ownership agrees, without looking at
	 * partitions.
	 */
	private static boolean isQosCompatible(
			TLongObjectMap<TypedParameter<?>> writerQos,
			TLongObjectMap<TypedParameter<?>> readerQos,
			GUID_t writerGuid,
			GUID_t readerGuid,
			Logger logger) {

		/***** Test if DURABILITY match *****/

		org.omg.dds.core.policy.Durability.Kind writerDurability = org.omg.dds.core.policy.Durability.Kind.VOLATILE;
		org.omg.dds.core.policy.Durability.Kind readerDurability = org.omg.dds.core.policy.Durability.Kind.VOLATILE;

		if (writerQos != null && writerQos.get(29L) != null)
			writerDurability = ((org.omg.dds.core.policy.Durability) writerQos.get(29L).getValue()).getKind();
		if (readerQos != null && readerQos.get(29L) != null)
			readerDurability = ((org.omg.dds.core.policy.Durability) readerQos.get(29L).getValue()).getKind();

		if (writerDurability.ordinal() >= readerDurability.ordinal()) {
			/***** Test if DEADLINE match *****/

			Duration writerDeadline = Duration.infiniteDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());
			Duration readerDeadline = Duration.infiniteDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());

			if (writerQos != null && writerQos.get(35L) != null)
				writerDeadline = ((org.omg.dds.core.policy.Deadline) writerQos.get(35L).getValue()).getPeriod();
			if (readerQos != null && readerQos.get(35L) != null)
				readerDeadline = ((org.omg.dds.core.policy.Deadline) readerQos.get(35L).getValue()).getPeriod();

			if (writerDeadline.compareTo(readerDeadline) <= 0) {
				/***** Test if LATENCY_BUDGET match *****/

				Duration writerLatencyBudget = Duration.zeroDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());
				Duration readerLatencyBudget = Duration.zeroDuration(com.quavivex.cafe.ddsi.DDSIParticipantFactory.getServiceEnvironment());

				if (writerQos != null && writerQos.get(39L) != null)
					writerLatencyBudget = ((org.omg.dds.core.policy.LatencyBudget) writerQos.get(39L).getValue()).getDuration();
				if (readerQos != null && readerQos.get(39L) != null)
					readerLatencyBudget = ((org.omg.dds.core.policy.LatencyBudget) readerQos.get(39L).getValue()).getDuration();

				if (writerLatencyBudget.compareTo(readerLatencyBudget) <= 0) {
					/***** Test if LIVELINESS match *****/

					org.omg.dds.core.policy.Liveliness writerLiveliness = new com.quavivex.cafe.ddsi.policy.LivelinessImpl().withAutomatic();
					org.omg.dds.core.policy.Liveliness readerLiveliness = new com.quavivex.cafe.ddsi.policy.LivelinessImpl().withAutomatic();

					if (writerQos != null && writerQos.get(27L) != null)
						writerLiveliness = (org.omg.dds.core.policy.Liveliness) writerQos.get(27L).getValue();
					if (readerQos != null && readerQos.get(27L) != null)
						readerLiveliness = (org.omg.dds.core.policy.Liveliness) readerQos.get(27L).getValue();

					if (writerLiveliness.getKind().ordinal() >= readerLiveliness.getKind().ordinal()) {
						if (writerLiveliness.getLeaseDuration().compareTo(readerLiveliness.getLeaseDuration()) <= 0) {
							/***** Test if RELIABILITY match *****/

							org.omg.dds.core.policy.Reliability.Kind writerReliability = org.omg.dds.core.policy.Reliability.Kind.RELIABLE;
							org.omg.dds.core.policy.Reliability.Kind readerReliability = org.omg.dds.core.policy.Reliability.Kind.BEST_EFFORT;

							if (writerQos != null && writerQos.get(26L) != null)
								writerReliability = ((org.omg.dds.core.policy.Reliability) writerQos.get(26L).getValue()).getKind();
							if (readerQos != null && readerQos.get(26L) != null)
								readerReliability = ((org.omg.dds.core.policy.Reliability) readerQos.get(26L).getValue()).getKind();

							if (writerReliability.ordinal() >= readerReliability.ordinal()) {
								/***** Test if DESTINATION_ORDER match *****/

								org.omg.dds.core.policy.DestinationOrder.Kind writerOrder = org.omg.dds.core.policy.DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								org.omg.dds.core.policy.DestinationOrder.Kind readerOrder = org.omg.dds.core.policy.DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;

								if (writerQos != null && writerQos.get(37L) != null)
									writerOrder = ((org.omg.dds.core.policy.DestinationOrder) writerQos.get(37L).getValue()).getKind();
								if (readerQos != null && readerQos.get(37L) != null)
									readerOrder = ((org.omg.dds.core.policy.DestinationOrder) readerQos.get(37L).getValue()).getKind();

								if (writerOrder.ordinal() >= readerOrder.ordinal()) {
									/***** Test if OWNERSHIP match *****/

									org.omg.dds.core.policy.Ownership.Kind writerOwnership = org.omg.dds.core.policy.Ownership.Kind.SHARED;
									org.omg.dds.core.policy.Ownership.Kind readerOwnership = org.omg.dds.core.policy.Ownership.Kind.SHARED;

									if (writerQos != null && writerQos.get(31L) != null)
										writerOwnership = ((org.omg.dds.core.policy.Ownership) writerQos.get(31L).getValue()).getKind();
									if (readerQos != null && readerQos.get(31L) != null)
										readerOwnership = ((org.omg.dds.core.policy.Ownership) readerQos.get(31L).getValue()).getKind();

									if (writerOwnership.ordinal() == readerOwnership.ordinal()) {
										return true;
									} else {
										if (logger != null)
											logger.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS", writerGuid, readerGuid);
										return false;
									}
								} else {
									if (logger != null)
										logger.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS", writerGuid, readerGuid);
									return false;
								}
							} else {
								if (logger != null)
									logger.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS", writerGuid, readerGuid);
								return false;
							}
						} else {
							if (logger != null)
								logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration", writerGuid, readerGuid);
							return false;
						}
					} else {
						if (logger != null)
							logger.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind", writerGuid, readerGuid);
						return false;
					}
				} else {
					if (logger != null)
						logger.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid, readerGuid);
					return false;
				}
			} else {
				if (logger != null)
					logger.debug("Writer {} and Reader {} mismatch on DEADLINE QoS", writerGuid, readerGuid);
				return false;
			}
		} else {
			if (logger != null)
				logger.debug("Writer {} and reader {} mismatch on DURABILITY QoS", writerGuid, readerGuid);
			return false;
		}

	}

	/**
	 * Applies the partition rules of checkQosCompatibility but returns the collected names; an
	 * empty collection is the mismatch signal, and it is logged when a logger is present.
	 */
	private static java.util.Collection<String> matchPartitions(
			TLongObjectMap<TypedParameter<?>> writerQos,
			TLongObjectMap<TypedParameter<?>> readerQos,
			GUID_t writerGuid,
			GUID_t readerGuid,
			Logger logger) {

		/***** Test if PARTITION match *****/

		java.util.Collection<String> writerPartitions = new java.util.ArrayList<String>();
		java.util.Collection<String> readerPartitions = new java.util.ArrayList<String>();

		// A missing policy or empty name list becomes a single empty-string partition, so both
		// loops always run at least once.
		if (writerQos != null && writerQos.get(41L) != null
				&& !((org.omg.dds.core.policy.Partition) writerQos.get(41L).getValue()).getName().isEmpty())
			writerPartitions = ((org.omg.dds.core.policy.Partition) writerQos.get(41L).getValue()).getName();
		else
			writerPartitions.add("");
		if (readerQos != null && readerQos.get(41L) != null
				&& !((org.omg.dds.core.policy.Partition) readerQos.get(41L).getValue()).getName().isEmpty())
			readerPartitions = ((org.omg.dds.core.policy.Partition) readerQos.get(41L).getValue()).getName();
		else
			readerPartitions.add("");

		java.util.Collection<String> matchedPartitions = new java.util.ArrayList<String>();

		for (String writerPartition : writerPartitions) {
			for (String readerPartition : readerPartitions) {
				if (EncodingUtils.matchesWildcard(writerPartition, readerPartition)) {
					if (writerPartition.contains("*")) {
						if (readerPartition.contains("*")) {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition))
								matchedPartitions.add(readerPartition);
						} else
							matchedPartitions.add(readerPartition);
					} else {
						if (readerPartition.contains("*"))
							matchedPartitions.add(writerPartition);
						else {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition))
								matchedPartitions.add(readerPartition);
						}
					}
				}
			}
		}

		// Only logs; the caller decides what an empty result means.
		if (matchedPartitions.isEmpty()) {
			if (logger != null)
				logger.debug("Writer {} and reader {} mismatch on PARTITION QoS", writerGuid, readerGuid);
		}

		return matchedPartitions;
	}

	/**
	 * One shared static key for discovered-participant lookups; its entity id is fixed at
	 * construction and only the prefix changes per call, so every QosMatcher instance uses this
	 * same object.
	 */
	private final static GUID_t lookupGuid = new GUID_t(GUID_t.GUIDPREFIX_UNKNOWN, 449);

	/**
	 * Overwrites the shared key's prefix with the given bytes, then asks whether the participant's
	 * discovered map holds that GUID.
	 */
	protected final boolean containsGuid(byte[] guidPrefix) {
		lookupGuid.setGuidPrefix(guidPrefix);
		return state.discoveredParticipants.containsKey(lookupGuid);
	}

	/**
	 * For each reader proxy of the subscriber manager's builtin writer, processes an
	 * acknowledgement against that writer's cache and updates its heartbeat task; it then does the
	 * same for the publisher manager's builtin writer. The casts require each proxy to be a
	 * ReliableReaderProxy and the managers to be ReadersManager and WritersManager, or a
	 * ClassCastException is thrown.
	 */
	protected final void updateAllCaches() {
		for (Reader reader : ((ReadersManager)state.subManager).builtinWriter.readerProxies.values()) {
			((ReliableReaderProxy)reader).handleAckNack(((ReadersManager)state.subManager).builtinWriter.getCache());
			((ReadersManager)state.subManager).builtinWriter.heartbeatTask.update();
		}
		// The heartbeat update sits inside the loop, so it runs once per proxy and not at all when
		// there are no proxies.
		for (Reader reader : ((WritersManager)state.pubManager).builtinWriter.readerProxies.values()) {
			((ReliableReaderProxy)reader).handleAckNack(((WritersManager)state.pubManager).builtinWriter.getCache());
			((ReliableWriter)((WritersManager)state.pubManager).builtinWriter).heartbeatTask.update();
		}
	}

}
