/*
 * Creates the writers for a secure participant. It turns the QoS into a parameter map, builds a
 * ConditionalSecureWriter when reliability is RELIABLE and a SecureWriter otherwise, then adds the
 * writer to the listeners, adds it to the participant and registers it. Building and registering
 * run under the instance lock; the optional cache refresh runs after the lock is released.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.WriterBase;
import com.quavivex.cafe.ddsi.entities.WritersManager;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public final class SecureParticipantImpl
		extends WritersManager {

	private final static Logger LOG = Loggers.entitiesLogger;

	@SuppressWarnings("unchecked")
	public SecureParticipantImpl(Participant participant) {
		super(participant);
	}

	@Override
	public final DDSIWriter create_writer(
			DDSITopic topic,
			Collection<QosPolicy> qos,
			DDSIWriterHistoryCache history,
			DDSIWriterEventsManager listener,
			InstanceHandle instance,
			String versionId) {
		/*
		 * 1. Produce parameters based on QoS
		 */
		TLongObjectMap<TypedParameter<?>> parameters = new TLongObjectHashMap<TypedParameter<?>>();
		addParameters(qos, parameters);
		// If the QoS yields no reliability parameter, reliability stays null and the else branch
		// builds a SecureWriter, so a missing policy is treated like a non-reliable one.
		TypedParameter<?> param = parameters.get(26L); // PID_RELIABILITY
		Reliability reliability = param != null ? ((TypedParameter<Reliability>) param)
				.getValue() : null;

		WriterBase e = null;
		// Holding the lock makes each call's build, add and register one step with respect to
		// other create_writer calls on this instance.
		synchronized (this) {
			/*
			 * 2. Create an entity of an appropriate kind based on QoS
			 */
			if (reliability != null
					&& reliability.getKind() == Reliability.Kind.RELIABLE) {
				// Both branches build the GUID the same way: the participant's prefix plus a fresh
				// writer entity id whose flag is set only when topic.hasKey() returns 2.
				GUID_t guid = new GUID_t(participant.getGuid().getGuidPrefix(),
						participant.messageUtilities.createWriterEntityId(topic.hasKey() == 2));
				topic.hasKey();
				e = new ConditionalSecureWriter(guid,
						participant.configuration.WRITERS_NACKRESPONSEDELAY.value,
						participant.configuration.WRITERS_HEARTBEATPERIOD.value,
						parameters,
						participant,
						history, listener);
			} else {
				GUID_t guid = new GUID_t(participant.getGuid().getGuidPrefix(),
						participant.messageUtilities.createWriterEntityId(topic.hasKey() == 2));
				topic.hasKey();
				e = new SecureWriter(guid,
						parameters, participant, history, listener);
			}
			// The topic is attached before the writer reaches the listeners and registration, so
			// those steps see it set.
			e.topic = topic;

			/*
			 * 3. Subscribe entity as a listener for various events
			 */
			participant.listeners.add(e);
			/*
			 * 4. Register entity
			 */
			addParticipant(e);
			/*
			 * 5. Log creation event
			 */
			LOG.info("Created local Writer {} on Topic '{}'", e.getGuid(), topic.getTopicName());
			register(e, instance, versionId);
		}

		/*
		 * 6. Notify of change
		 * @todo move to conf listener. Used only for TwinOaks
		 */
		if (participant.configuration.TWINOAKS_HACK.value) {
			// Runs only when the configuration flag is on, outside the lock.
			updateAllCaches();
		}
		return e;
	}


}
