/*
 * Creates local writers for a secure participant and picks the writer class from the reliability
 * QoS. The QoS collection is first flattened into a map keyed by parameter ID. Then, inside a lock
 * on this manager, a new entity ID is drawn and the writer is built. The writer is attached to its
 * topic and registered both in the participant's endpoint set and in this manager. Only after that
 * does update_writer run.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.DDSITopic;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.TopicKind_t;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WritersManager;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public class SecureWritersManager extends WritersManager {
	
	private static final Logger LOG_E = com.quavivex.cafe.ddsi.utils.Loggers.LOGGER_ENTITES;

    public SecureWritersManager(Participant participant) {
        super(participant);
    }
    
    @Override
	public DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qoses,
									DDSIWriterHistoryCache ddsiWriterHistoryCache,
									DDSIWriterEventsManager ddsiWriterEventsManager,
									InstanceHandle publisherHandle, String writerName) {
    	// Indexing the parameters by PID makes the reliability lookup below a single map access,
    	// and the same map is handed to the new writer.
    	final TLongObjectMap<Parameter<?>> QoS = new TLongObjectHashMap<>();
        add_all_to(qoses, QoS);
        
		Parameter<Reliability> relQoSParam = (Parameter<Reliability>)QoS.get(PID.PID_RELIABILITY);
		// A missing reliability parameter counts as not reliable, so the writer falls to the
		// best-effort branch.
		Reliability relQoS = relQoSParam != null ? relQoSParam.getValue() : null;
    	
    	Writer writer = null;
    	
    	// Drawing the entity ID, building the writer and registering it all happen under one lock
    	// on this manager. Two create calls on the same manager therefore cannot interleave
    	// between ID allocation and registration.
    	synchronized (this) {
    		
			if(relQoS != null && relQoS.getKind() == Reliability.Kind.RELIABLE) {
				// Reliable writers also take the NACK response delay, NACK suppression duration
				// and heartbeat period from the participant's config. In both branches the kind of
				// entity ID requested depends on whether the topic is keyed.
				writer = new SecureStatefulReliableWriter(new GUID_t(participant.getGUID_t().getGuidPrefix(),
						participant.entityIdManager.getNewUserDefinedWriterEntityId(topic.hasKey() == TopicKind_t.WITH_KEY)),
						participant.defaultUnicastLocatorList,
						participant.defaultMulticastLocatorList,
						topic.hasKey(), true,
						participant.getConfig().WRITERS_NACKRESPONSEDELAY.value,
						participant.getConfig().WRITERS_NACKSUPPRESSIONDURATION.value,
						participant.getConfig().WRITERS_HEARTBEATPERIOD.value,
						QoS, participant, ddsiWriterHistoryCache, ddsiWriterEventsManager);
			} else {
				writer = new SecureBesteffortWriter(new GUID_t(participant.getGUID_t().getGuidPrefix(),
						participant.entityIdManager.getNewUserDefinedWriterEntityId(topic.hasKey() == TopicKind_t.WITH_KEY)),
						participant.defaultUnicastLocatorList,
						participant.defaultMulticastLocatorList,
						topic.hasKey(), true, 
						QoS, participant, ddsiWriterHistoryCache, ddsiWriterEventsManager);
			}			
			
			writer.topic = topic;
			
			participant.endpoints.add(writer);
			addWriter(writer);
	    	LOG_E.info("Created local Writer {} on Topic '{}'", writer.getGUID_t(), topic.getTopicName());
			
			// Runs last, after the writer has its topic and appears in both the participant's
			// endpoints and this manager.
			update_writer(writer, publisherHandle, writerName);    		
    	}
    	
    	// This optional extra acknowledgement step is switched by a configuration flag and runs
    	// after the lock is released.
    	if(participant.getConfig().TWINOAKS_HACK.value) {
    		twinOaksAck();
    	}
    	
    	return writer;
    }
}
