package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.utilities.EntityIdManager;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * Base for participants that run discovery. Subclasses must assign writersManager, readersManager
 * and topicsManager before the getters here are used. The getters only delegate, so a null manager
 * throws NullPointerException.
 */
public abstract class AbstractDiscoveryParticipant <
		PubManager extends PublicationsManager,
		SubManager extends SubscriptionsManager,
		TopManager extends TopicsManagerInterface> extends MinimumParticipantImpl {
	
	public int domainId;
	public PubManager writersManager;
	public SubManager readersManager;
	public TopManager topicsManager;
	
	public CMParticipantsManager cmParticipantsManager;
	public CMPublishersManager cmPublishersManager;
	public CMSubscribersManager cmSubscribersManager;
	
	/**
	 * Keyed by remote participant GUID. It is a concurrent map so discovery threads can update it
	 * while others read it.
	 */
	public Map<GUID_t, SPDPdiscoveredParticipantData> remote_participants = new ConcurrentHashMap<GUID_t, SPDPdiscoveredParticipantData>();
	public EntityIdManager entityIdManager = new EntityIdManager();
	
	/**
	 * Create a participant with the provided domain Id
	 * @param domain_ID domain id
	 * @param config configuration of the discovery participant
	 * @param chMger Channels manager
	 */
	public AbstractDiscoveryParticipant(int domain_ID, final DDSIConfiguration config, ChannelsManager chMger) throws DDSIException {
		super(config,chMger);
		// The superclass constructor runs before this line, so it cannot see domainId.
		this.domainId = domain_ID;
	}
	
	public AbstractDiscoveryParticipant(int domain_ID, final Properties configValues, ChannelsManager chMger) throws DDSIException {
		super(configValues,chMger);
		this.domainId = domain_ID;
	}

	/**
	 * returns a reader from the subscriptions list
	 * @param readerId id of the reader to be returned
	 * @return reader with id = readerId if exists in the subscription list
	 */
	public Reader getReader(int readerId){
		return readersManager.getReader(readerId);
	}
	
	/**
	 * returns all readers found in readers manager
	 * @return all readers found in readers manager
	 */
	public Collection<Reader> getReaders(){
		return readersManager.getReaders();
	}
	
	/**
	 * returns a writer from the publications list
	 * @param writerId id of the writer to be returned
	 * @return writer with id = writerId if exists in the publications list
	 */
	public Writer getWriter(int writerId){
		return writersManager.getWriter(writerId);
	}
	
	@Override
	public Map<GUID_t, SPDPdiscoveredParticipantData> getRemoteParticipants() {
		// Returns the live map, not a copy, so callers see later changes and can alter it.
		return remote_participants;
	}
	
	/**
	 * starts the communication of this participant
	 * @return instance of the DiscoveryParticipant
	 */
	@Override
	public abstract AbstractDiscoveryParticipant<PubManager, SubManager, TopManager> startCommunication() throws Exception;
	
	@Override
	public abstract void terminate();
}
