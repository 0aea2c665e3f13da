/*
 * Builds local writers for a participant and picks the writer type from the QoS. It collects the
 * given QoS policies into a parameter map and reads the reliability parameter from it. It creates
 * a SecureReliableWriter when the kind is RELIABLE and a SecureBestEffortWriter otherwise. Under
 * the factory's lock it then binds the topic, adds and registers the writer, and initialises it.
 * The participant's settings supply the locators, the NACK response delay and the heartbeat
 * period.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.BaseWriter;
import com.quavivex.cafe.ddsi.entities.EntityFactory;
import com.quavivex.cafe.ddsi.entities.LocalParticipant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public final class LocalWriterFactory extends EntityFactory {

	private static final Logger log = Loggers.entitiesLogger;

	public LocalWriterFactory(LocalParticipant p) {
		super(p);
	}

	@Override
	public final DDSIWriter create_writer(
			DDSITopic t,
			Collection<QosPolicy> qoses,
			DDSIWriterHistoryCache historyCache,
			DDSIWriterEventsManager evtMgr,
			InstanceHandle handle,
			String partitionName) {
		BaseWriter w;
		// Raw Trove map from parameter id to Parameter. collectParameters fills it, and it is
		// passed whole to the writer constructor.
		TLongObjectMap qosParams = new TLongObjectHashMap();
		collectParameters(qoses, qosParams);
		// 26 is the reliability QoS parameter id
		Parameter<?> p = (Parameter<?>) qosParams.get(26L);
		// With no reliability parameter, reliability stays null and the best-effort branch is
		// taken.
		Reliability reliability = p != null ? (Reliability) p.getValue() : null;
		// Serialises entity id generation, the add to participant.writers and registration across
		// concurrent create_writer calls on this factory.
		synchronized (this) {
			if (reliability != null && reliability.getKind() == Reliability.Kind.RELIABLE) {
				// The flag passed to generateEntityId is true only when t.hasKey() returns 2. Both
				// branches build the key the same way from the participant's prefix.
				w = new SecureReliableWriter(
						new EntityKey(participant.getKey().getPrefix(),
								participant.entityIdGenerator
								.generateEntityId(t
										.hasKey() == 2)),
						participant.defaultUnicastLocatorList,
						participant.getSettings().WRITERS_NACKRESPONSEDELAY.value,
						participant.getSettings().WRITERS_HEARTBEATPERIOD.value,
						qosParams,
						participant,
						historyCache
						,evtMgr
						);
			} else {
				w = new SecureBestEffortWriter(
						new EntityKey(participant.getKey().getPrefix(),
								participant.entityIdGenerator
								.generateEntityId(t
										.hasKey() == 2)),
						participant.defaultUnicastLocatorList,
						qosParams,
						participant,
						historyCache
						,evtMgr
						);
			}
			// The topic is set before the writer is added, registered and initialised, so every
			// later step in this block sees it bound.
			w.topic = t;
			participant.writers.add(w);
			registerWriter(w);
			log.info("Created local Writer {} on Topic '{}'", w.getKey(), t.getTopicName());
			initWriter(w, handle, partitionName);
		}
		// Runs after the lock is released, once for each writer created, and only when the
		// participant setting is on.
		if (participant.getSettings().TWINOAKS_HACK.value) {
			applyTwinOaksHack();
		}
		return w;
	}
}
