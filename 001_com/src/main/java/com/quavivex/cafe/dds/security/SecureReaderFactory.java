/*
 * Creates secure readers for a SecureParticipant. create_reader turns the QoS list into a map
 * keyed by parameter id and picks SecureReliableReader for RELIABLE reliability,
 * SecureBestEffortReader otherwise. It then registers the reader, announces it through the builtin
 * writer and matches it with each remote writer already recorded. Entity id allocation,
 * registration, announcement and matching run under the factory's lock, so these steps of
 * concurrent calls do not interleave.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.entities.CacheChange;
import com.quavivex.cafe.ddsi.entities.ReaderBase;
import com.quavivex.cafe.ddsi.entities.ReadersManager;
import com.quavivex.cafe.ddsi.entities.data.DataCopy;
import com.quavivex.cafe.ddsi.entities.data.ValidData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.BaseQosPolicy;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.List;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public final class SecureReaderFactory extends ReadersManager {
	
	private final static Logger LOG = Loggers.entitiesLogger;
	
	public SecureReaderFactory(SecureParticipant part) {
		super(part);
	}
	
	
	@Override
	public final DDSIReader create_reader(final DDSITopic aTopic, final List<QosPolicy> readerQoSset, final DDSIReaderHistoryCache cache, final DDSIReaderEventsManager evtManager, final InstanceHandle handle, final String name) {
		
		final TLongObjectMap<TypedParameter<?>> readerQoS = new TLongObjectHashMap<TypedParameter<?>>();
		Reliability reliability = null;
		
		// Null entries are skipped. A policy that is not a BaseQosPolicy fails the cast and is
		// silently ignored by the catch, as is any other error. Only positive parameter ids go
		// into the map, and a later policy with the same id replaces an earlier one.
		for (final QosPolicy qos : readerQoSset) {
			if (qos != null) {
				try {
					QosPolicy q = qos;
					final int pid = ((BaseQosPolicy)q).getParameterId();
					if (pid > 0)
						readerQoS.put(pid, new TypedParameter<Object>(pid, q));
					// 26 is the parameter id of the reliability policy
					if (((BaseQosPolicy)q).getParameterId() == 26)
						reliability = (Reliability)q;
				} catch (Throwable e) {}
			}
		}
		
		final ReaderBase reader;
		synchronized (this) {
	
			// a topic kind of 2 means the topic has a key
			if (reliability != null && reliability.getKind() == Reliability.Kind.RELIABLE) {
				final GUID_t key;
				
				// The GUID joins the participant's prefix with an entity id from the participant's
				// message utilities, flagged by whether the topic has a key.
				key = new GUID_t(participant.getGuid().getGuidPrefix(), participant.messageUtilities.nextReaderEntityId(aTopic.hasKey() == 2));
				aTopic.hasKey();
				
				final Duration nackSuppression = participant.configuration.READERS_HEARTBEATRESPONSEDELAY.value;
				final Duration heartbeatDelay = participant.configuration.READERS_HEARTBEATSUPPRESSIONDURATION.value;

				// The reliable reader takes a delay from participant configuration plus the
				// caller's history cache and events manager.
				reader = new SecureReliableReader(key, nackSuppression, readerQoS, participant, cache, evtManager);
			}
			else {
				final GUID_t key = new GUID_t(participant.getGuid().getGuidPrefix(), participant.messageUtilities.nextReaderEntityId(aTopic.hasKey() == 2));
				aTopic.hasKey();
				reader = new SecureBestEffortReader(key, readerQoS, participant, cache, evtManager);			
			}
			// Topic assignment and registration as listener and entity come before the
			// announcement and matching below.
			reader.topic = aTopic;
			participant.listeners.add(reader);
			
			addEntity(reader);
			
			LOG.info("Created local Reader {} on Topic '{}'", reader.getGuid(), aTopic.getTopicName());
			
			final CacheChange change = new CacheChange(participant.configuration);
			ValidData data;
			
			change.writerGuid = builtinWriter.getGuid();
			// The announcement takes the next sequence number after the builtin writer's current
			// maximum, e.g. max 7 gives 8, and uses the reader GUID as its instance handle.
			change.sequenceNumber = 1L + builtinWriter.get_seq_num_max();
			change.instanceHandle = reader.getGuid();
			data = new ValidData();
			data.protocolVersion = participant.protocolVersion;
			data.remoteGuid = reader.getGuid();
			data.topic_name = aTopic.getTopicName();
			data.type_name = aTopic.getTypeName();
			data.vendorId = participant.vendorId;
			data.QoS = readerQoS;
			
			// The name is added only when CM topic publishing is configured, and the parent GUID
			// only when a handle is also given.
			if (participant.configuration.PUBLISH_CM_TOPICS.value.booleanValue()) {
				data.name = name;
				if (handle != null) {
					final int participant_id = participant.cmTopicsThree.getEntityId(handle);
					data.parentGuid = new GUID_t(participant.getGuid().getGuidPrefix(), participant_id);
				}
			}
			
			change.setData_value(data);
			builtinWriter.push_change(change);
			// Wake up threads waiting on the builtin reader's cache
			synchronized(builtinReader.getCache()) {
				builtinReader.getCache().notifyAll();
			}

			// Matches the new reader against each remote writer already recorded by the manager.
			for (final DataCopy wd : remoteWriters.values()) {
				matchWriter(reader, wd);
			}
		}
		
		// Outside the lock, a configuration flag can force all caches to be updated after
		// creation.
		if (participant.configuration.TWINOAKS_HACK.value.booleanValue()) {
			updateAllCaches();
		}
		
		return reader;
	}
	

}
