/*
 * Converts SEDP announcements of remote data readers into CMDataReaderData samples for a built-in
 * reader's history cache. transformCacheChangeData collects six QoS policies from the
 * announcement's parameter list and fills any missing one with a default implementation.
 * getKeyValues exposes the single built-in key used for instance lookup. removeBuiltinKeyMapping
 * drops the GUID entry from a key map that the constructor obtains from the owning participant, so
 * that map must be assigned before either key method runs.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.policy.ReaderLifespan;
import com.quavivex.cafe.ddsi.core.policy.Share;
import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;
import com.quavivex.cafe.ddsi.entities.data.CMDataReaderDataImpl;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredData;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredReaderData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.HistoryImpl;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecycleImpl;
import com.quavivex.cafe.ddsi.policy.ReaderLifespanImpl;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.ddsi.policy.ShareImpl;
import com.quavivex.cafe.ddsi.policy.SubscriptionKeyImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.utils.Loggers;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public class CMDataReaderReaderHistoryCache extends BuiltinReaderHistoryCache<CMDataReaderData>{

	
	private static final Logger LOG = Loggers.LOGGER_BUILTIN;
	
	public CMDataReaderReaderHistoryCache(BuiltinDataReaderImpl reader, int depth) {
		// The raw-type double cast lets the one untyped BuiltinKeyHashEncoder serve this generic
		// parameter; the conversion is unchecked, so a wrong encoder would only fail at use.
		super(reader, (KeyHashEncoder<CMDataReaderData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		
		// Assumes the reader's parent's parent is a DomainParticipantImpl; any other owner throws
		// ClassCastException here.
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// The map comes from the participant under the "CMDataReader" name instead of being
		// created locally, so entries are shared with whatever else the participant hands it to.
		this.builtinKeyMappings = participant.setSharedBuiltinKeyMapForReaders("CMDataReader");
	}

	@Override
	protected Object[] getKeyValues(CMDataReaderData data) {
		// One-element array: the built-in key alone identifies a reader instance.
		return new Object[] {data.getKey()};
	}

	@Override
	protected CMDataReaderData transformCacheChangeData(Data changeData) {
		// Any other Data subtype yields null below, so no sample is produced for it.
		if (changeData instanceof SEDPdiscoveredReaderData) {
			SEDPdiscoveredReaderData qosData = (SEDPdiscoveredReaderData)changeData;
			
	        History history = null;
	        ResourceLimits resourceLimits = null;
	        ReaderDataLifecycle readerDataLifecycle = null;
	        SubscriptionKey subscriptionKeys = null;
	        ReaderLifespan readerLifespan = null;
	        Share share = null;
	        
			// With no QoS list the loop is skipped and all six policies take their defaults
			// further down.
			if (qosData.QoS != null) {
				// A PID that appears twice keeps the value of its last occurrence, since each case
				// simply overwrites the local.
				for (Parameter<?> param : qosData.QoS.valueCollection()) {
					switch(param.getPID()) {
			        // These PIDs are accepted but not copied into the sample; listing them keeps
			        // them out of the debug log in the default branch.
			        case PID.PID_TIME_BASED_FILTER:
			        case PID.PID_RELIABILITY:
			        case PID.PID_LIVELINESS:
			        case PID.PID_DURABILITY:
			        case PID.PID_OWNERSHIP:
			        case PID.PID_PRESENTATION:
			        case PID.PID_DEADLINE:
			        case PID.PID_DESTINATION_ORDER:
			        case PID.PID_LATENCY_BUDGET:
			        case PID.PID_PARTITION:
			        case PID.PID_USER_DATA:
			        case PID.PID_GROUP_DATA:
			        case PID.PID_TOPIC_DATA:
			        case PID.PID_QUAVIVEX_ENTITY_FACTORY:
			        	//FIXME We are ignoring these
			        	break;
			        case PID.PID_HISTORY:
			        	// The cast assumes the parameter's value object matches the policy type
			        	// for its PID; a mismatch throws ClassCastException.
			        	history = (History)param.getValue();
			        	break;
			        case PID.PID_RESOURCE_LIMITS:
			        	resourceLimits = (ResourceLimits)param.getValue();
			        	break;
			        case PID.PID_QUAVIVEX_READER_DATA_LIFECYCLE:
			        	readerDataLifecycle = (ReaderDataLifecycle)param.getValue();
			        	break;
			        case PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS:
			        	subscriptionKeys = (SubscriptionKey)param.getValue();
			        	break;
			        case PID.PID_QUAVIVEX_READER_LIFESPAN:
			        	readerLifespan = (ReaderLifespan)param.getValue();
			        	break;
			        case PID.PID_QUAVIVEX_SHARE:
			        	share = (Share)param.getValue();
			        	break;
			        default:
			        	// %04x prints the PID as at least four hex digits, e.g. 0x8001 logs as
			        	// "8001" and 0x40 as "0040".
			        	LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMReader data, skipping it !", param.getPID()));
			        	break;
			        
			        }
			        
				}
		        			
			}
	        
	        // Defaults guarantee the constructor below never receives a null policy.
	        if (history == null)   history = new HistoryImpl();
	        if (resourceLimits == null) resourceLimits = new ResourceLimitsImpl();
	        if (readerDataLifecycle == null) readerDataLifecycle = new ReaderDataLifecycleImpl();
	        if (subscriptionKeys == null) subscriptionKeys = new SubscriptionKeyImpl();
	        if (readerLifespan == null) readerLifespan = new ReaderLifespanImpl();
	        if (share == null) share = new ShareImpl();
	        
	        GUID_t guid = null;
	        // Prefers the remote GUID and falls back to the key hash, so a key can still be built
	        // when the announcement carries only the hash.
	        if (qosData.remoteGuid != null) {
	        	guid = qosData.remoteGuid;
	        }
	        else {
	        	guid = qosData.keyHash;
	        }
            BuiltinTopicKey key = this.generateKey(guid);
            
			// -1 marks an unknown subscriber when no parent GUID was announced; otherwise the
			// parent's entity id is used.
			int subscriberId = -1;
			if (qosData.parentGuid  != null)
				subscriberId = qosData.parentGuid.getEntityId();
			
			String readerName = qosData.name; 
			// A missing name becomes the empty string, keeping readerName non-null for the sample.
			if (readerName == null)
				readerName = "";
			
			return new CMDataReaderDataImpl(key, subscriberId, readerName, history, resourceLimits, readerDataLifecycle, subscriptionKeys, readerLifespan, share);
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		// Assumes every change passed here is SEDP data; other types throw ClassCastException.
		SEDPdiscoveredData sedpData = (SEDPdiscoveredData)changeData;
		// Locks the shared map object itself, so only other code that synchronizes on the same map
		// is kept out during the removal.
		synchronized (this.builtinKeyMappings) {
			this.builtinKeyMappings.remove(sedpData.remoteGuid);
		}
	}


}
