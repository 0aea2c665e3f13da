/*
 * Turns discovered reader endpoint data into CMDataReaderData samples for the builtin cache. The
 * inherited add_change calls toSample, which reads QoS parameters by pid, fills a default for any
 * policy not present and takes a key from getOrCreateKey. extractKeys then exposes that key, and
 * on a dispose removeInstance drops the mapping. The key map is obtained from the owning domain
 * participant under the name "CMDataReader" rather than created here.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMDataReaderData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.policy.DurationPolicy;
import com.quavivex.cafe.ddsi.core.policy.InterfacesPolicy;
import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.entities.data.CMDataReaderDataImpl;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredEndpointData;
import com.quavivex.cafe.ddsi.entities.data.ValidData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.FlaggedDurationPolicyImpl;
import com.quavivex.cafe.ddsi.policy.HistoryPolicy;
import com.quavivex.cafe.ddsi.policy.KeyListPolicy;
import com.quavivex.cafe.ddsi.policy.NamedEnabledPolicy;
import com.quavivex.cafe.ddsi.policy.ReaderDataLifecyclePolicy;
import com.quavivex.cafe.ddsi.policy.ResourceLimitsImpl;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Collection;
import java.util.Iterator;

import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.ReaderDataLifecycle;
import org.omg.dds.core.policy.ResourceLimits;
import org.omg.dds.topic.BuiltinTopicKey;
import org.slf4j.Logger;

public final class CMDataReaderBuiltinReader extends BuiltinTopicReader<CMDataReaderData> {
	
	private final static Logger LOG = CafeLoggers.BUILTIN;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CMDataReaderBuiltinReader(BuiltinDataReader parent, int depth) {
		// The double cast through a raw KeyExtractor lets the factory be passed as an extractor
		// for this sample type; the warnings it causes are suppressed above.
		super(parent, (KeyExtractor<CMDataReaderData>) (KeyExtractor) new BuiltinTopicKeyFactory(), depth);
		// Assumes the parent's grandparent is a DomainParticipantImpl; any other type throws
		// ClassCastException here.
		DomainParticipantImpl domainParticipant = (DomainParticipantImpl) parent.getParent().getParent();
		this.instanceKeys = domainParticipant.acquireSubscriptionCache("CMDataReader");
	}
	
    @Override
    protected final void removeInstance(Data data) {
    	// Data that is not a DiscoveredEndpointData makes this cast throw ClassCastException.
    	DiscoveredEndpointData data2Remove = (DiscoveredEndpointData) data;
    	synchronized (this.instanceKeys) {
			this.instanceKeys.remove(data2Remove.remoteGuid);
		}
	}

    /**
     * Converts discovery data into a CMDataReaderData, or returns null if it is not a ValidData.
     * Policies missing from the data get default instances.
     */
    @Override
	protected final CMDataReaderData toSample(Data data) {
    	if (data instanceof ValidData) {
    		ValidData data2Send = (ValidData) data;
			History history = null;
			ResourceLimits resourceLimits = null;
			ReaderDataLifecycle readerLifecycle = null;
			InterfacesPolicy attachedInterfaces = null;
			DurationPolicy duration = null;
			NamedPolicy enabled = null;
			// A null QoS skips the loop, so every policy below takes its default.
			if (data2Send.QoS != null) {
				Collection<TypedParameter> parameters = data2Send.QoS.valueCollection();
				Iterator<TypedParameter> iter = parameters.iterator();
				while (iter.hasNext()) {
					TypedParameter parameter = iter.next();
					// Each value is cast to the policy type its pid selects, so a value of another
					// type throws ClassCastException. A pid seen twice overwrites the earlier
					// value.
					switch(parameter.getPid()) {
					case 64 : history = (History) parameter.getValue(); break;
					case 65 : resourceLimits = (ResourceLimits) parameter.getValue(); break;
					case 32770 : readerLifecycle = (ReaderDataLifecycle) parameter.getValue(); break;
					case 32785 : enabled = (NamedPolicy) parameter.getValue(); break;
					case 32783 : attachedInterfaces = (InterfacesPolicy) parameter.getValue();  break;
					// known parameters that are ignored here
					case 4 :
					case 26 :
					case 27 :
					case 29 :
					case 31 :
					case 33 :
					case 35 :
					case 37 : 
					case 39 : 
					case 41 : 
					case 44 :
					case 45 :
					case 46 :
					case 32780 : break;
					case 32784 : duration = (DurationPolicy) parameter.getValue(); break;
					// Unknown pids are logged and ignored; pid 100, for example, prints as 0064.
					default: LOG.debug(String.format("Unrecognized QosPolicy parameter %04x for CMReader data, skipping it !", parameter.getPid())); 
					}
				}
			}
			// After these defaults, no policy passed to the constructor is null.
			if (history == null) {
				history = new HistoryPolicy();
			}
			if (resourceLimits == null) {
				resourceLimits = new ResourceLimitsImpl();
			}
			if (readerLifecycle == null) {
				readerLifecycle = new ReaderDataLifecyclePolicy();
			}
			if (attachedInterfaces == null) {
				attachedInterfaces = new KeyListPolicy();
			}
			if (duration == null) {
				duration = new FlaggedDurationPolicyImpl();
			}
			if (enabled == null) {
				enabled = new NamedEnabledPolicy();
			}
			GUID_t remoteKey;
			// remoteGuid is preferred and keyHash is the fallback. An equal GUID yields the same
			// key on every call until removeInstance drops it.
			if (data2Send.remoteGuid != null) {
				remoteKey = data2Send.remoteGuid;
			} else {
				remoteKey = data2Send.keyHash;
			}
			BuiltinTopicKey myKey = this.getOrCreateKey(remoteKey);
			// -1 marks data with no parentGuid; otherwise the parent's entity id is used.
			int submsgId = -1;
			if (data2Send.parentGuid != null) {
				submsgId = data2Send.parentGuid.getEntityId();
			}
			String name = data2Send.name;
			if (name == null) {
				name = "";
			}
			return new CMDataReaderDataImpl(myKey, submsgId, name, history, resourceLimits, readerLifecycle, attachedInterfaces, duration, enabled);
    	}
    	return null;
	}

	@Override
    protected final Object[] extractKeys(final CMDataReaderData sample) {
    	// Returns a one-element array holding the builtin key, which add_change stores in the
    	// instance's data.
    	return new Object[] {sample.getKey()};
    }

}
