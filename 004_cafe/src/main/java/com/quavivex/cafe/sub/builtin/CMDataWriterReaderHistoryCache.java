/*
 * Converts SEDP announcements of remote data writers into CMDataWriterData samples for a built-in
 * reader's history cache. transformCacheChangeData reads the history, resource-limits and
 * writer-data-lifecycle policies from the parameter list, substitutes defaults for absent ones,
 * and builds the key from the writer's GUID. The constructor fetches a key map from the owning
 * participant, and removeBuiltinKeyMapping deletes a writer's GUID from it under that map's lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CMDataWriterDataImpl;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredWriterData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecycleImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.utils.Loggers;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class CMDataWriterReaderHistoryCache extends BuiltinReaderHistoryCache<CMDataWriterData> {

	private static final Logger LOG = Loggers.LOGGER_BUILTIN;
	
	public CMDataWriterReaderHistoryCache(BuiltinDataReaderImpl reader, int depth) {
		// Unchecked raw-type cast so the untyped BuiltinKeyHashEncoder can be passed as the typed
		// encoder.
		super(reader, (KeyHashEncoder<CMDataWriterData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		
		// The reader's grandparent must be a DomainParticipantImpl or this cast throws.
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// Writers get their own participant-held map, named "CMDataWriter", separate from the
		// reader map.
		this.builtinKeyMappings = participant.setSharedBuiltinKeyMapForWriters("CMDataWriter");
	}

	@Override
	protected Object[] getKeyValues(CMDataWriterData data) {
		// Instances are identified by the single built-in key.
		return new Object[] {data.getKey()};
	}

	@Override
	protected CMDataWriterData transformCacheChangeData(Data changeData) {
		// Non-writer Data gives null, so no sample results.
		if (changeData instanceof SEDPdiscoveredWriterData) {
			SEDPdiscoveredWriterData qosData = (SEDPdiscoveredWriterData)changeData;
			History history = null;
	        ResourceLimits resourceLimits = null;
	        WriterDataLifecycle writerDataLifecycle = null;
	        
	        // Without a QoS list every policy falls back to its default below.
	        if (qosData.QoS != null) {
				for (Parameter<?> param : qosData.QoS.valueCollection()) {
					switch(param.getPID()) {
			        // Recognised but discarded PIDs; listing them stops the debug message for
			        // each.
			        case PID.PID_OWNERSHIP_STRENGTH:
			        case PID.PID_RELIABILITY:
			        case PID.PID_LIVELINESS:
			        case PID.PID_DURABILITY:
			        case PID.PID_DURABILITY_SERVICE:
			        case PID.PID_OWNERSHIP:
			        case PID.PID_PRESENTATION:
			        case PID.PID_DEADLINE:
			        case PID.PID_DESTINATION_ORDER:
			        case PID.PID_LATENCY_BUDGET:
			        case PID.PID_PARTITION:
			        case PID.PID_LIFESPAN:
			        case PID.PID_USER_DATA:
			        case PID.PID_GROUP_DATA:
			        case PID.PID_TOPIC_DATA:
			        case PID.PID_TRANSPORT_PRIORITY:
			        case PID.PID_QUAVIVEX_ENTITY_FACTORY:
			        	//FIXME We are ignoring these
			        	break;
			        case PID.PID_HISTORY:
			        	// Later duplicates of the same PID overwrite earlier values; the cast
			        	// requires the value to be of the policy type.
			        	history = (History)param.getValue();
			        	break;
			        case PID.PID_RESOURCE_LIMITS:
			        	resourceLimits = (ResourceLimits)param.getValue();
			        	break;
			        case PID.PID_QUAVIVEX_WRITER_DATA_LIFECYCLE:
			        	writerDataLifecycle = (WriterDataLifecycle)param.getValue();
			        	break;
			        default:
			        	// PID shown as zero-padded hex, e.g. 0x77 appears as "0077".
			        	LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMWriter data, skipping it !", param.getPID()));
			        	break;
			        
			        }
			        
				}
	        }
	        
	        // Ensures all three policies handed to CMDataWriterDataImpl are non-null.
	        if (history == null)   history = new HistoryImpl();
	        if (resourceLimits == null) resourceLimits = new ResourceLimitsImpl();
	        if (writerDataLifecycle == null) writerDataLifecycle = new WriterDataLifecycleImpl();
	        
	        GUID_t guid = null;
	        // Remote GUID wins; the key hash is used only when no remote GUID was received.
	        if (qosData.remoteGuid != null) {
	        	guid = qosData.remoteGuid;
	        }
	        else {
	        	guid = qosData.keyHash;
	        }
            BuiltinTopicKey key = this.generateKey(guid);
            
			// -1 stands for an unknown publisher; otherwise it is the entity id of the parent
			// GUID.
			int publisherId = -1;
			if (qosData.parentGuid  != null)
				publisherId = qosData.parentGuid.getEntityId();
			
			String writerName = qosData.name; 
			// Null names become "" so the sample always carries a string.
			if (writerName == null)
				writerName = "";
			
			return new CMDataWriterDataImpl(key , publisherId, writerName, history, resourceLimits, writerDataLifecycle);
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		// Other Data subtypes throw ClassCastException here.
		SEDPdiscoveredData sedpData = (SEDPdiscoveredData)changeData;
		synchronized (this.builtinKeyMappings) {
			// Removal is keyed by the remote GUID, done while holding the map's own monitor.
			this.builtinKeyMappings.remove(sedpData.remoteGuid);
		}
	}


}
