package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.PublicationsManager;
import com.quavivex.cafe.ddsi.discovery.SubscriptionsManager;
import com.quavivex.cafe.ddsi.discovery.TopicsManagerInterface;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.utilities.EntityIdManager;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelsManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Collection;
import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * Base for participants that run discovery. The type parameters fix which publication,
 * subscription and topic managers a subclass uses. The manager fields are public and are not set
 * by this constructor, so a subclass must assign them before the lookups below are used.
 */
public abstract class AbstractDiscoveryParticipant<PubManager extends PublicationsManager, 
													SubManager extends SubscriptionsManager,
													TopManager extends TopicsManagerInterface>
		extends MinimumParticipantImpl {
	
	// Unique ID of the registered domain
    public int domainId;

    // Discovery related members:
    public PubManager writersManager;
    public SubManager readersManager;
    public TopManager topicsManager;
    public CMParticipantsManager cmParticipantsManager;
    public CMPublishersManager cmPublishersManager;
    public CMSubscribersManager cmSubscribersManager;

    // The table of DDSI-present participants in the Domain indexed by the
    // corresponding key GUID prefix i.e. GUID ( DISCOVERED_PARTICIPANT ){guid
    // prefix [0-11] and entity id [12-16]}
    public Map<GUID_t, SPDPdiscoveredParticipantData> remote_participants = new ConcurrentHashMap<GUID_t, SPDPdiscoveredParticipantData>();

    // To assign unique local entity IDs for the participant:
    public EntityIdManager entityIdManager = new EntityIdManager();
    
	/**
	 * domainId is assigned only after super() returns, so anything the super constructor reads of
	 * it sees 0.
	 */
	public AbstractDiscoveryParticipant(int domain_ID, int participantId, byte[] guidPrefix, DDSIConfiguration config, ChannelsManager chMger)  throws DDSIException {
		super(participantId, guidPrefix, config, chMger);
        this.domainId = domain_ID;
	}

	/**
	 * This method is used in order to get the associate reader of the reader
	 * with id "readerId".
	 *
	 * @param readerId
	 *            : the id of the reader subscription
	 * @return an instance of the {@link Reader} corresponding to the reader
	 *         that the id is given
	 */
	public Reader getReader(int readerId) {
		// Throws NullPointerException if readersManager has not been assigned yet; getReaders and
		// getWriter behave the same way.
		return readersManager.getReader(readerId);
	}

	public Collection<Reader> getReaders() {
		return readersManager.getReaders();
	}
	
	public Writer getWriter(int writerId) {
		return writersManager.getWriter(writerId);
	}

	// ------------
	// - HELPERS -
	// ------------

	// Protected function called whenever we want to create a new
	// SPDPdiscoveredParticipantData instance
	// Can be overriden by some inherited classes
	protected SPDPdiscoveredParticipantData createEmptySPDPdiscoveredParticipantData() {
		return new SPDPdiscoveredParticipantData();
	}

	/**
	 * The lease is renewed under participant_data.participantGUID, and the builtin endpoints are
	 * then matched from the same data.
	 */
	protected void renewLeaseAndMatchBuiltinEndpoints(
			SPDPbuiltinParticipantReader reader,
			SPDPdiscoveredParticipantData participant_data) {
		reader.renewParticipantLease(participant_data.participantGUID,
				participant_data);
		reader.addMatchingBuiltinEndpoints(participant_data);
	}

    // ---------------
    // - ACCESSORS -
    // ---------------

    @Override
	public abstract AbstractDiscoveryParticipant<PubManager, SubManager, TopManager> startCommunication() throws Exception;

    @Override
	public abstract void terminate();

    /**
     * Get remote participants
     */
    @Override
    public Map<GUID_t, SPDPdiscoveredParticipantData> getRemoteParticipants() {
        // Returns the live concurrent map, not a copy, so callers see later discovery updates and
        // their own changes affect it.
        return remote_participants;
    }

    /**
     * Used to get the discovered participant information associated with the
     * remote {@link Participant} with the id {@link GUID_t} endpointId.
     *
     * @param endpointId:
     *            the {@link GUID_t} id of the remote_participant related to the
     *            discovered participant information requested
     * @return the {@link SPDPdiscoveredParticipantData} information maintained
     *         for that remote_participant
     */
    public SPDPdiscoveredParticipantData getRemoteParticipant(GUID_t endpointId) {
        // The entityKey field of the participant GUID is reserved for ENtity
        // Identifier kind (0x01c1)
        GUID_t parent = new GUID_t(endpointId.getGuidPrefix(),
                EntityId_t.ENTITYID_PARTICIPANT);
        // Any endpoint GUID maps to its
        // participant's key by keeping the GUID prefix and replacing the entity id.
        SPDPdiscoveredParticipantData remote;
        remote = remote_participants.get(parent);
        // Null when no participant with that prefix is in remote_participants.
        return remote;
    }

}
