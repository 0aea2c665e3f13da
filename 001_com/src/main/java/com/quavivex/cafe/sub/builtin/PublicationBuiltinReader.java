/*
 * Turns discovered writer endpoint data into PublicationBuiltinTopicData samples. toSample accepts
 * only DataCopy input. It sorts each QoS parameter by pid into a publisher QoS, a data writer QoS
 * or the topic data, then pairs the key from getOrCreateKey with a participant key built from the
 * GUID prefix. The inherited add_change drives these calls, using extractKeys for the instance
 * data and removeInstance on dispose. The key map comes from the domain participant under the name
 * "DCPSPublication".
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.DataCopy;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredEndpointData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinParticipantKey;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.policy.TopicDataPolicy;
import com.quavivex.cafe.dcps.keys.KeyExtractor;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.pub.DataWriterQosImpl;
import com.quavivex.cafe.pub.PublisherQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinTopicKeyFactory;
import com.quavivex.cafe.topic.builtin.PublicationBuiltinTopicDataImpl;
import com.quavivex.cafe.utils.CafeLoggers;

import java.util.Collection;
import java.util.Iterator;

import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.GroupData;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Lifespan;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Presentation;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.policy.TopicData;
import org.omg.dds.core.policy.UserData;
import org.omg.dds.pub.DataWriterQos;
import org.omg.dds.pub.PublisherQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.PublicationBuiltinTopicData;
import org.slf4j.Logger;

public final class PublicationBuiltinReader extends BuiltinTopicReader<PublicationBuiltinTopicData> {

	private final static Logger LOG = CafeLoggers.BUILTIN;
	
	/**
	 * Builds the reader cache for builtin publication data.
	 * @param parent the parent builtin data reader
	 * @param depth the depth passed to the reader cache
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PublicationBuiltinReader(final BuiltinDataReader parent, int depth) {
		// The factory is forced through a raw KeyExtractor cast to fit this sample type.
		super(parent, (KeyExtractor<PublicationBuiltinTopicData>) (KeyExtractor) new BuiltinTopicKeyFactory(), depth);
		// The parent chain must reach a DomainParticipantImpl two levels up; otherwise the cast
		// throws.
		DomainParticipantImpl domainParticipant = (DomainParticipantImpl) parent.getParent().getParent();
		this.instanceKeys = domainParticipant.acquirePublicationCache("DCPSPublication");
	}
	
    @Override
    protected final void removeInstance(final Data data) {
    	// Dropping the mapping stored under remoteGuid means a rediscovered writer is allocated a
    	// fresh key. Data of another type makes this cast throw.
    	DiscoveredEndpointData data2Remove = (DiscoveredEndpointData) data;
    	synchronized (this.instanceKeys) {
			this.instanceKeys.remove(data2Remove.remoteGuid);
		}
	}

    /**
     * Converts discovery data into a PublicationBuiltinTopicData, or returns null if it is not a DataCopy.
     */
    @Override
	protected final PublicationBuiltinTopicData toSample(Data data) {
    	if (data instanceof DataCopy) {
    		DataCopy data2Send = (DataCopy) data;
			// Fresh QoS objects are made for each sample and start with whatever their
			// constructors set; only parameters present in the data are put over them.
			PublisherQos publisherQos = new PublisherQosImpl();
			DataWriterQos dataWriterQos = new DataWriterQosImpl();
			TopicData  topicData = new TopicDataPolicy();
			// With no QoS, the sample carries these fresh objects and the default topic data
			// unchanged.
			if (data2Send.QoS != null) {
				Collection<TypedParameter> parameters = data2Send.QoS.valueCollection();
				Iterator<TypedParameter> iter = parameters.iterator();
				while (iter.hasNext()) {
					TypedParameter parameter = iter.next();
					switch(parameter.getPid()) {
					// Each pid selects both the target container and the policy class. Most go to
					// dataWriterQos, while 33, 41 and 45 go to publisherQos and 46 replaces
					// topicData outright.
					case 6 : dataWriterQos.put(OwnershipStrength.class, (OwnershipStrength) parameter.getValue()); break;
					case 26 : dataWriterQos.put(Reliability.class , (Reliability)parameter.getValue()); break;
					case 27 : dataWriterQos.put(Liveliness.class, (Liveliness)parameter.getValue()); break;
					case 29 : dataWriterQos.put(Durability.class, (Durability)parameter.getValue()); break;
					case 30 : dataWriterQos.put(DurabilityService.class,(DurabilityService)parameter.getValue()); break;
					case 31 : dataWriterQos.put(Ownership.class, (Ownership) parameter.getValue()); break;
					case 33 : publisherQos.put(Presentation.class , (Presentation) parameter.getValue()); break;
					case 35 : dataWriterQos.put(Deadline.class, (Deadline) parameter.getValue()); break;
					case 37 : dataWriterQos.put(DestinationOrder.class, (DestinationOrder) parameter.getValue()); break;
					case 39 : dataWriterQos.put(LatencyBudget.class, (LatencyBudget) parameter.getValue()); break;
					case 41 : publisherQos.put(Partition.class, (Partition) parameter.getValue()); break;
					case 43 : dataWriterQos.put(Lifespan.class, (Lifespan) parameter.getValue()); break;
					case 44 : dataWriterQos.put(UserData.class, (UserData) parameter.getValue()); break;
					case 45 : publisherQos.put(GroupData.class, (GroupData) parameter.getValue()); break;
					case 46 : topicData = (TopicData) parameter.getValue();	break;
					// known parameters that are ignored here
					case 64 :
					case 65 :
					case 73 :
					case 32771 :
					case 32780 : break;
					// Any other pid is only logged at debug level; pid 49153, for example, prints
					// as c001.
					default: LOG.debug(String.format("Unrecognized PublisherQos or DataWriterQos parameter %04x, skipping it !", parameter.getPid())); 
					}
				}
			}
			GUID_t remoteKey;
			// remoteGuid wins over keyHash, and the chosen GUID also supplies the prefix for the
			// participant key below.
			if (data2Send.remoteGuid != null) {
				remoteKey = data2Send.remoteGuid;
			} else {
				remoteKey = data2Send.keyHash;
			}
			BuiltinTopicKey myKey = this.getOrCreateKey(remoteKey);
			// Endpoints whose GUIDs share a prefix get participant keys built from the same
			// prefix.
			BuiltinParticipantKey myPKey = new BuiltinParticipantKey(remoteKey.getGuidPrefix());
			// topic_name and type_name are passed through as received.
			return new PublicationBuiltinTopicDataImpl(myKey, myPKey, data2Send.topic_name, data2Send.type_name, topicData, publisherQos, dataWriterQos);
    	}
    	return null;
	}

	@Override
    protected final Object[] extractKeys(final PublicationBuiltinTopicData sample) {
    	// Returns just the builtin key, which add_change stores as the instance's data.
    	return new Object[] {sample.getKey()};
    }

}
