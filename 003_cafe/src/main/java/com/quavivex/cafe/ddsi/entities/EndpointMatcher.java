/*
 * Decides whether a writer and a reader may be matched by comparing their QoS maps, keyed by long
 * ids, one policy at a time. It also gives subclasses helpers that look up topics and entities in
 * the participant and push cached built-in data to remote readers. isQosCompatible runs a fixed
 * chain of checks: durability, deadline, latency budget, liveliness, reliability, destination
 * order and ownership. It stops at the first mismatch and compares partition names only after
 * every earlier check passes. isQosCompatibleWithoutPartition and getCommonPartitions split that
 * same work into two separate calls. The instance helpers all read the participant field, so it
 * must be set before any of them runs.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;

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

public abstract class EndpointMatcher {

	/**
	 * Shared participant whose topic manager, entity map and built-in writers the helpers below
	 * read; nothing here assigns it, so a subclass must set it before calling them.
	 */
	protected DdsiParticipantImpl participant;

	/**
	 * True only when the participant's topic manager resolves the name and type to the very same
	 * topic object the endpoint holds, since the check is by reference with == rather than equals.
	 */
	final protected boolean matchesTopic(Endpoint endpoint, String topicName, String typeName) {

		try {
			if (participant.topicManager.lookupTopic(topicName, typeName) == endpoint.topic) {
				return true;
			} else {
				return false;
			}
		} catch (DDSIException e) {
			// A lookup that throws DDSIException counts as no match instead of passing the
			// exception to the caller.
			return false;
		}
	}

	/**
	 * Checks the policies in order and stops at the first failure, so at most one mismatch is
	 * logged per call. Either map may be null and any entry may be missing; each side then falls
	 * back to a fixed default. The Guids are used only in debug messages, and log may be null to
	 * disable them.
	 */
	public static boolean isQosCompatible(TLongObjectMap<PidValue<?>> writerQos, TLongObjectMap<PidValue<?>> readerQos, Guid writerGuid,
			Guid readerGuid, Logger log) {

		boolean qosIsCompatible;

		// Durability kind
		Durability.Kind writerKind = Durability.Kind.VOLATILE, readerKind = Durability.Kind.VOLATILE;
		// The entry keyed 29 is cast to Durability; a null map or a missing entry leaves the
		// VOLATILE default.
		if (writerQos != null && writerQos.get(29L) != null) {
			writerKind = ((Durability) writerQos.get(29L).getValue()).getKind();
		}
		if (readerQos != null && readerQos.get(29L) != null) {
			readerKind = ((Durability) readerQos.get(29L).getValue()).getKind();
		}
		// Durability kinds are ranked by enum declaration order, and the writer must rank at least
		// as high as the reader; a writer kind declared before the reader's fails.
		if (writerKind.ordinal() < readerKind.ordinal()) {
			if (log != null) {
				log.debug("Writer {} and reader {} mismatch on DURABILITY QoS", writerGuid, readerGuid);
			}
			qosIsCompatible = false;
		} else {

			// Deadline duration
			Duration writerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
			Duration readerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
			if (writerQos != null && writerQos.get(35L) != null) {
				writerDeadline = ((Deadline) writerQos.get(35L).getValue()).getPeriod();
			}
			if (readerQos != null && readerQos.get(35L) != null) {
				readerDeadline = ((Deadline) readerQos.get(35L).getValue()).getPeriod();
			}
			// The writer's deadline period must not exceed the reader's; for example, a writer at
			// 200 ms and a reader at 100 ms give compareTo > 0 and fail. With neither entry
			// present, both sides stay infinite and pass.
			if (writerDeadline.compareTo(readerDeadline) > 0) {
				if (log != null) {
					log.debug("Writer {} and Reader {} mismatch on DEADLINE QoS", writerGuid, readerGuid);
				}
				qosIsCompatible = false;
			} else {

				// Latency budget
				Duration writerLatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
				Duration readerLatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
				if (writerQos != null && writerQos.get(39L) != null) {
					writerLatencyBudget = ((LatencyBudget) writerQos.get(39L).getValue())
							.getDuration();
				}
				if (readerQos != null && readerQos.get(39L) != null) {
					readerLatencyBudget = ((LatencyBudget) readerQos.get(39L).getValue())
							.getDuration();
				}
				// The writer's latency budget must not exceed the reader's; both default to zero,
				// so a pair with no budgets passes.
				if (writerLatencyBudget.compareTo(readerLatencyBudget) > 0) {
					if (log != null) {
						log.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid, readerGuid);
					}
					qosIsCompatible = false;
				} else {

					// Liveliness
					Liveliness writerLiveliness = (new LivelinessPolicy()).withAutomatic();
					Liveliness readerLiveliness = (new LivelinessPolicy()).withAutomatic();
					// The entry keyed 27 replaces the whole default Liveliness object, so its
					// lease duration comes along with its kind.
					if (writerQos != null && writerQos.get(27L) != null) {
						writerLiveliness = (Liveliness) writerQos.get(27L).getValue();
					}
					if (readerQos != null && readerQos.get(27L) != null) {
						readerLiveliness = (Liveliness) readerQos.get(27L).getValue();
					}
					// Liveliness kinds are ranked by ordinal as for durability; the lease
					// durations are compared only when the kinds pass.
					if (writerLiveliness.getKind().ordinal() < readerLiveliness.getKind().ordinal()) {
						if (log != null) {
							log.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind", writerGuid, readerGuid);
						}
						qosIsCompatible = false;
					} else {
						// The writer's lease must be no longer than the reader's.
						if (writerLiveliness.getLeaseDuration().compareTo(readerLiveliness.getLeaseDuration()) > 0) {
							if (log != null) {
								log.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration",
										writerGuid, readerGuid);
							}
							qosIsCompatible = false;
						} else {

							// Reliability
							Reliability.Kind writerReliability = Reliability.Kind.RELIABLE;
							// The defaults differ by side, writer RELIABLE and reader BEST_EFFORT,
							// so a pair with no entry 26 is judged on the ordinals of those two
							// defaults.
							Reliability.Kind readerReliability = Reliability.Kind.BEST_EFFORT;
							if (writerQos != null && writerQos.get(26L) != null) {
								writerReliability = ((Reliability) writerQos.get(26L).getValue())
										.getKind();
							}
							if (readerQos != null && readerQos.get(26L) != null) {
								readerReliability = ((Reliability) readerQos.get(26L).getValue())
										.getKind();
							}
							// Same ordinal rule again: the writer's reliability kind must not be
							// declared before the reader's.
							if (writerReliability.ordinal() < readerReliability.ordinal()) {
								if (log != null) {
									log.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS",
											writerGuid, readerGuid);
								}
								qosIsCompatible = false;
							} else {

								// Destination order
								DestinationOrder.Kind writerDestinationOrder = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								DestinationOrder.Kind readerDestinationOrder = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								if (writerQos != null && writerQos.get(37L) != null) {
									writerDestinationOrder = ((DestinationOrder) writerQos
											.get(37L).getValue()).getKind();
								}
								if (readerQos != null && readerQos.get(37L) != null) {
									readerDestinationOrder = ((DestinationOrder) readerQos
											.get(37L).getValue()).getKind();
								}
								// Destination order uses the same ranking rule, and both sides
								// default to BY_RECEPTION_TIMESTAMP.
								if (writerDestinationOrder.ordinal() < readerDestinationOrder.ordinal()) {
									if (log != null) {
										log.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS",
												writerGuid, readerGuid);
									}
									qosIsCompatible = false;
								} else {

									// Ownership
									Ownership.Kind writerOwnership = Ownership.Kind.SHARED;
									Ownership.Kind readerOwnership = Ownership.Kind.SHARED;
									if (writerQos != null && writerQos.get(31L) != null) {
										writerOwnership = ((Ownership) writerQos.get(31L).getValue())
												.getKind();
									}
									if (readerQos != null && readerQos.get(31L) != null) {
										readerOwnership = ((Ownership) readerQos.get(31L).getValue())
												.getKind();
									}
									// Unlike the ranked checks above, ownership needs identical
									// kinds on both sides; SHARED on one side and EXCLUSIVE on the
									// other fail either way round.
									if (writerOwnership.ordinal() != readerOwnership.ordinal()) {
										if (log != null) {
											log.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS",
													writerGuid, readerGuid);
										}
										qosIsCompatible = false;
									} else {
										// The only branch that yields true: every ranked check
										// passed and the ownership kinds agree.
										qosIsCompatible = true;
									}
								}

							}

						}
					}
				}

			}

		}

		// Partitions are examined only when every policy above passed, and a failure here can only
		// turn true into false.
		if (qosIsCompatible) {
			boolean partitionIsCompatible;

			// Partitions
			Collection<String> matchedPartitions = new ArrayList<>();
			Collection<String> writerPartitions;
			Collection<String> readerPartitions;
			if (writerQos != null && writerQos.get(41L) != null) {
				Partition pQos = (Partition) writerQos.get(41L).getValue();
				writerPartitions = pQos.getName();
				// An empty name list is replaced by a single empty name, as is an absent entry, so
				// every side takes part in the cross-match below with at least one name.
				if (writerPartitions.isEmpty()) {
					writerPartitions = new ArrayList<>();
					writerPartitions.add("");
				}
			} else {
				writerPartitions = new ArrayList<>();
				writerPartitions.add("");
			}
			if (readerQos != null && readerQos.get(41L) != null) {
				Partition pQos = (Partition) readerQos.get(41L).getValue();
				readerPartitions = pQos.getName();
				if (readerPartitions.isEmpty()) {
					readerPartitions = new ArrayList<>();
					readerPartitions.add("");
				}
			} else {
				readerPartitions = new ArrayList<>();
				readerPartitions.add("");
			}
			// Every writer name is tried against every reader name, so the cost is the product of
			// the two list sizes.
			for (String writerPartition : writerPartitions) {
				for (String readerPartition : readerPartitions) {
					if (TextUtils.wildcardMatch(writerPartition, readerPartition)) {
						// When exactly one side holds a wildcard, only the concrete name is
						// recorded. When both or neither do, both names are recorded, or just one
						// when they are equal. The same name can be added more than once if it
						// matches several names on the other side.
						if (writerPartition.contains("*")) {
							if (readerPartition.contains("*")) {
								matchedPartitions.add(writerPartition);
								if (!writerPartition.equals(readerPartition)) {
									matchedPartitions.add(readerPartition);
								}
							} else {
								matchedPartitions.add(readerPartition);
							}
						} else {
							if (readerPartition.contains("*")) {
								matchedPartitions.add(writerPartition);
							} else {
								matchedPartitions.add(writerPartition);
								if (!writerPartition.equals(readerPartition)) {
									matchedPartitions.add(readerPartition);
								}
							}
						}
					}

				}
			}
			// Because of the substitution above the reader list always has at least one name here,
			// so this debug line does not fire on this path.
			if (readerPartitions.isEmpty()) {
				if (log != null) {
					log.debug("Writer {} and reader {} mismatch on PARTITION QoS", writerGuid, readerGuid);
				}
			}
			// Any single matched pair is enough for the partitions to be compatible.
			if (!matchedPartitions.isEmpty()) {
				partitionIsCompatible = true;
			} else {
				partitionIsCompatible = false;
			}

			if (!partitionIsCompatible)
				qosIsCompatible = false;

		}

		return qosIsCompatible;

	}

	/**
	 * Runs the same policy chain with the same defaults and order as isQosCompatible but returns
	 * before any partition step, so it yields true only when all seven checks pass.
	 */
	private static boolean isQosCompatibleWithoutPartition(TLongObjectMap<PidValue<?>> writerQos, TLongObjectMap<PidValue<?>> readerQos,
			Guid writerGuid, Guid readerGuid, Logger log) {

		boolean isCompatible;

		// Durability kind
		Durability.Kind writerKind = Durability.Kind.VOLATILE, readerKind = Durability.Kind.VOLATILE;
		if (writerQos != null && writerQos.get(29L) != null) {
			writerKind = ((Durability) writerQos.get(29L).getValue()).getKind();
		}
		if (readerQos != null && readerQos.get(29L) != null) {
			readerKind = ((Durability) readerQos.get(29L).getValue()).getKind();
		}
		if (writerKind.ordinal() < readerKind.ordinal()) {
			if (log != null) {
				log.debug("Writer {} and reader {} mismatch on DURABILITY QoS", writerGuid, readerGuid);
			}
			isCompatible = false;
		} else {

			// Deadline duration
			Duration writerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
			Duration readerDeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
			if (writerQos != null && writerQos.get(35L) != null) {
				writerDeadline = ((Deadline) writerQos.get(35L).getValue()).getPeriod();
			}
			if (readerQos != null && readerQos.get(35L) != null) {
				readerDeadline = ((Deadline) readerQos.get(35L).getValue()).getPeriod();
			}
			if (writerDeadline.compareTo(readerDeadline) > 0) {
				if (log != null) {
					log.debug("Writer {} and Reader {} mismatch on DEADLINE QoS", writerGuid, readerGuid);
				}
				isCompatible = false;
			} else {

				// Latency budget
				Duration writerLatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
				Duration readerLatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
				if (writerQos != null && writerQos.get(39L) != null) {
					writerLatencyBudget = ((LatencyBudget) writerQos.get(39L).getValue())
							.getDuration();
				}
				if (readerQos != null && readerQos.get(39L) != null) {
					readerLatencyBudget = ((LatencyBudget) readerQos.get(39L).getValue())
							.getDuration();
				}
				if (writerLatencyBudget.compareTo(readerLatencyBudget) > 0) {
					if (log != null) {
						log.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS", writerGuid, readerGuid);
					}
					isCompatible = false;
				} else {

					// Liveliness
					Liveliness writerLiveliness = (new LivelinessPolicy()).withAutomatic();
					Liveliness readerLiveliness = (new LivelinessPolicy()).withAutomatic();
					if (writerQos != null && writerQos.get(27L) != null) {
						writerLiveliness = (Liveliness) writerQos.get(27L).getValue();
					}
					if (readerQos != null && readerQos.get(27L) != null) {
						readerLiveliness = (Liveliness) readerQos.get(27L).getValue();
					}
					if (writerLiveliness.getKind().ordinal() < readerLiveliness.getKind().ordinal()) {
						if (log != null) {
							log.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind", writerGuid, readerGuid);
						}
						isCompatible = false;
					} else {
						if (writerLiveliness.getLeaseDuration().compareTo(readerLiveliness.getLeaseDuration()) > 0) {
							if (log != null) {
								log.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration",
										writerGuid, readerGuid);
							}
							isCompatible = false;
						} else {

							// Reliability
							Reliability.Kind writerReliability = Reliability.Kind.RELIABLE;
							Reliability.Kind readerReliability = Reliability.Kind.BEST_EFFORT;
							if (writerQos != null && writerQos.get(26L) != null) {
								writerReliability = ((Reliability) writerQos.get(26L).getValue())
										.getKind();
							}
							if (readerQos != null && readerQos.get(26L) != null) {
								readerReliability = ((Reliability) readerQos.get(26L).getValue())
										.getKind();
							}
							if (writerReliability.ordinal() < readerReliability.ordinal()) {
								if (log != null) {
									log.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS", writerGuid,
											readerGuid);
								}
								isCompatible = false;
							} else {

								// Destination order
								DestinationOrder.Kind writerDestinationOrder = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								DestinationOrder.Kind readerDestinationOrder = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
								if (writerQos != null && writerQos.get(37L) != null) {
									writerDestinationOrder = ((DestinationOrder) writerQos
											.get(37L).getValue()).getKind();
								}
								if (readerQos != null && readerQos.get(37L) != null) {
									readerDestinationOrder = ((DestinationOrder) readerQos
											.get(37L).getValue()).getKind();
								}
								if (writerDestinationOrder.ordinal() < readerDestinationOrder.ordinal()) {
									if (log != null) {
										log.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS",
												writerGuid, readerGuid);
									}
									isCompatible = false;
								} else {

									// Ownership

									Ownership.Kind writerOwnership = Ownership.Kind.SHARED;
									Ownership.Kind readerOwnership = Ownership.Kind.SHARED;
									if (writerQos != null && writerQos.get(31L) != null) {
										writerOwnership = ((Ownership) writerQos.get(31L).getValue())
												.getKind();
									}
									if (readerQos != null && readerQos.get(31L) != null) {
										readerOwnership = ((Ownership) readerQos.get(31L).getValue())
												.getKind();
									}
									if (writerOwnership.ordinal() != readerOwnership.ordinal()) {
										if (log != null) {
											log.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS", writerGuid,
													readerGuid);
										}
										isCompatible = false;
									} else {
										isCompatible = true;
									}
								}

							}

						}
					}
				}

			}

		}

		return isCompatible;
	}

	/**
	 * Collects the partition names matched between writer and reader, using the same wildcard
	 * rules as isQosCompatible. Unlike there, an empty name list from a present entry is kept as
	 * it is, so that side yields no matches and an empty result. Only a missing entry or a null
	 * map becomes a single empty name.
	 */
	private static Collection<String> getCommonPartitions(TLongObjectMap<PidValue<?>> writerQos,
			TLongObjectMap<PidValue<?>> readerQos, Guid writerGuid, Guid readerGuid, Logger log) {

		// Partitions
		Collection<String> matchedPartitions = new ArrayList<>();
		Collection<String> writerPartitions;
		Collection<String> readerPartitions;
		if (writerQos != null && writerQos.get(41L) != null) {
			Partition pQos = (Partition) writerQos.get(41L).getValue();
			writerPartitions = pQos.getName();
		} else {
			writerPartitions = new ArrayList<>();
			writerPartitions.add("");
		}
		if (readerQos != null && readerQos.get(41L) != null) {
			Partition pQos = (Partition) readerQos.get(41L).getValue();
			readerPartitions = pQos.getName();
		} else {
			readerPartitions = new ArrayList<>();
			readerPartitions.add("");
		}
		for (String writerPartition : writerPartitions) {
			for (String readerPartition : readerPartitions) {
				if (TextUtils.wildcardMatch(writerPartition, readerPartition)) {
					if (writerPartition.contains("*")) {
						if (readerPartition.contains("*")) {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition)) {
								matchedPartitions.add(readerPartition);
							}
						} else {
							matchedPartitions.add(readerPartition);
						}
					} else {
						if (readerPartition.contains("*")) {
							matchedPartitions.add(writerPartition);
						} else {
							matchedPartitions.add(writerPartition);
							if (!writerPartition.equals(readerPartition)) {
								matchedPartitions.add(readerPartition);
							}
						}
					}
				}

			}
		}
		// An empty reader list from a present entry is possible here, and it is the only case this
		// debug line reports.
		if (readerPartitions.isEmpty()) {
			if (log != null) {
				log.debug("Writer {} and reader {} mismatch on PARTITION QoS", writerGuid, readerGuid);
			}
		}

		// Returns an empty collection when nothing matched; a name may appear more than once.
		return matchedPartitions;

	}

	/**
	 * One static key reused by hasEntity, keeping entity id 449 while its prefix is overwritten on
	 * each call.
	 */
	private static final Guid lookupGuid = new Guid(Guid.DEFAULT_PREFIX, 449);

	/**
	 * Writes id into the shared key's prefix and asks the participant's dataByGuid map whether
	 * that Guid is present, so only entities whose entity id equals the key's fixed one can be
	 * found.
	 */
	final protected boolean hasEntity(byte[] id) {

		lookupGuid.setPrefix(id);

		if (participant.dataByGuid.containsKey(lookupGuid)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Makes each remote reader of the two built-in writers process its writer's cache, then
	 * flushes that writer. The subscriber manager must be a ReadersManager and every entry must be
	 * a ReliableRemoteReader, or the casts throw ClassCastException.
	 */
	final protected void notifyEntities() {

		// Runs over the SEDP writer held by the subscriber manager; the flush sits inside the
		// loop, so it happens once per reader and not at all when the map is empty.
		for (WriterEntity e : ((ReadersManager) participant.subscriberManager).sedpWriter.readers.values()) {
			((ReliableRemoteReader) e).processCache(((ReadersManager) participant.subscriberManager).sedpWriter.getCache());
			((ReadersManager) participant.subscriberManager).sedpWriter.flush();
		}

		// Repeats the same work for the publisher manager's built-in writer, cast to BuiltinWriter
		// for the flush.
		for (WriterEntity e : participant.publisherManager.getBuiltinWriter().readers.values()) {
			((ReliableRemoteReader) e).processCache(participant.publisherManager.getBuiltinWriter().getCache());
			((BuiltinWriter) participant.publisherManager.getBuiltinWriter()).flush();
		}

	}

}
