/*
 * Turns discovered writer messages into BuiltinWriterData samples and keeps the participant's
 * writer key map in step. The constructor fetches that map from the domain participant above the
 * built-in reader. toSample keeps only the history, resource limits and writer data lifecycle
 * parameters of a CopyableData, filling in defaults for any that are absent, and adds a key from
 * the remote GUID, the parent's entity id and a name. removeInstance drops the remote GUID from
 * the map while holding the map's lock.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataWriterData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.BuiltinWriterData;
import com.quavivex.cafe.ddsi.entities.data.CopyableData;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsPolicy;
import com.quavivex.cafe.ddsi.policy.WriterDataLifecyclePolicy;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.core.policy.WriterDataLifecycle;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class WriterBuiltinReader extends AbstractBuiltinReader {

	private final static Logger LOG = CafeLoggers.BUILTIN_LOGGER;

    public WriterBuiltinReader(
            BuiltinDataReader builtinReader, int maxStages) {
        // The raw cast lets TopicKeyFactory pass as an encoder for writer data; the type argument
        // goes unchecked.
        super(builtinReader, (KeyEncoder<CMDataWriterData>) (KeyEncoder) new TopicKeyFactory(), maxStages);
        // The built-in reader's grandparent must be a DomainParticipantImpl, or this cast throws
        // ClassCastException.
        DomainParticipantImpl participant = (DomainParticipantImpl) builtinReader
                .getParent().getParent();
        keyMap = participant.getWriterKeyMap("CMDataWriter");
    }

	@Override
	protected final void removeInstance(Data data) {
        // The Data must be a DiscoveredData or the cast throws; the entry is removed by its
        // remoteGuid.
        DiscoveredData d = (DiscoveredData) data;
        // Locking on the map itself keeps removal from interleaving with other code synchronizing
        // on the same map.
        synchronized (keyMap) {
        	keyMap.remove(d.remoteGuid);
        }
	}

	private static Object[] getKeyFields(CMDataWriterData d) {
        // The array holds exactly one element, the sample's key.
        return new Object[] { d.getKey() };
    }

    private CMDataWriterData toWriterData(Data data) {
        if (data instanceof CopyableData) {
            CopyableData userDataMsg = (CopyableData) data;
            History history = null;
            ResourceLimits rlimits = null;
            WriterDataLifecycle wdl = null;
            
            if (userDataMsg.QoS != null) {
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // only history, resource limits and lifecycle are kept
	                switch (p.getParameterId()) {
	                case 6:
	                case 26:
	                case 27:
	                case 29:
	                case 30:
	                case 31:
	                case 33:
	                case 35:
	                case 37:
	                case 39:
	                case 41:
	                case 43:
	                case 44:
	                case 45:
	                case 46:
	                case 73:
	                case 32780:
	                	// ignored
	                	break;
	                case 64:
	                	history = (History)p.getValue();
	                	break;
	                case 32771:
	                	wdl = (WriterDataLifecycle)p.getValue();
	                	break;
	                case 65:
	                	rlimits = (ResourceLimits)p.getValue();
	                	break;
	                default:
	                    LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMWriter data, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            if (history == null) history = new HistoryPolicy();
            if (rlimits == null) rlimits = new ResourceLimitsPolicy();
            if (wdl == null) wdl = new WriterDataLifecyclePolicy();
            
            EntityKey remoteGuid = (userDataMsg.remoteGuid != null ? userDataMsg.remoteGuid : userDataMsg.keyHash);
            BuiltinTopicKey key = keyFor(remoteGuid);
            int parentId = -1;
            if (userDataMsg.parentGuid != null) {
            	parentId = userDataMsg.parentGuid.getEntityId();
            }
            String name = userDataMsg.name == null ? "" : userDataMsg.name;
            return new BuiltinWriterData(key, parentId, name, history, rlimits, wdl);
        }
        return null;
    }

	@Override
	protected final Object toSample(Data data) {
        // Only CopyableData is converted; other Data yields null. The three policies start as null
        // so an absent parameter can be told apart from a received value.
        if (data instanceof CopyableData) {
            CopyableData userDataMsg = (CopyableData) data;
            History history = null;
            ResourceLimits rlimits = null;
            WriterDataLifecycle wdl = null;
            
            if (userDataMsg.QoS != null) {
	            for (Parameter p : userDataMsg.QoS.valueCollection()) {
	                // only history, resource limits and lifecycle are kept
	                switch (p.getParameterId()) {
	                // These ids are recognized but discarded without logging; only 64, 65 and
	                // 32771 are kept.
	                case 6:
	                case 26:
	                case 27:
	                case 29:
	                case 30:
	                case 31:
	                case 33:
	                case 35:
	                case 37:
	                case 39:
	                case 41:
	                case 43:
	                case 44:
	                case 45:
	                case 46:
	                case 73:
	                case 32780:
	                	// ignored
	                	break;
	                // Each kept value is cast to its policy type, so a mismatching value throws
	                // ClassCastException; a repeated id leaves the later value in the local.
	                case 64:
	                	history = (History)p.getValue();
	                	break;
	                case 32771:
	                	wdl = (WriterDataLifecycle)p.getValue();
	                	break;
	                case 65:
	                	rlimits = (ResourceLimits)p.getValue();
	                	break;
	                // Other ids are logged as four-digit hex, e.g. 100 prints as 0064.
	                default:
	                    LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMWriter data, skipping it !", p.getParameterId()));
	                    continue;
	                }
	            }
            }
            // Missing policies fall back to freshly constructed default policy objects, so the
            // sample never carries a null policy.
            if (history == null) history = new HistoryPolicy();
            if (rlimits == null) rlimits = new ResourceLimitsPolicy();
            if (wdl == null) wdl = new WriterDataLifecyclePolicy();
            
            // The remote GUID is preferred and the key hash is the fallback when it is null.
            EntityKey remoteGuid = (userDataMsg.remoteGuid != null ? userDataMsg.remoteGuid : userDataMsg.keyHash);
            BuiltinTopicKey key = keyFor(remoteGuid);
            // -1 marks a writer with no parent GUID; otherwise the parent's entity id is used,
            // e.g. a parentGuid whose getEntityId returns 3 gives parentId 3.
            int parentId = -1;
            if (userDataMsg.parentGuid != null) {
            	parentId = userDataMsg.parentGuid.getEntityId();
            }
            // The sample never carries a null name.
            String name = userDataMsg.name == null ? "" : userDataMsg.name;
            return new BuiltinWriterData(key, parentId, name, history, rlimits, wdl);
        }
        return null;
	}

	@Override
	protected final Object[] getKeyValues(Object o) {
		// Expects a sample produced by toSample; anything that is not a CMDataWriterData fails the
		// cast.
		return getKeyFields((CMDataWriterData) o);
	}
}
