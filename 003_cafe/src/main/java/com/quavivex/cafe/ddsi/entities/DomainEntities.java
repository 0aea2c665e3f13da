/*
 * Holds per-domain participant state: the domain id, three discovery managers for publishers,
 * subscribers and topics, and a concurrent map of remote participant data keyed by GUID. Its
 * lookup methods delegate to the matching manager. copy delegates to the subclass's copy2, so
 * copies keep the generic manager types.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.discovery.DiscoveryControl;
import com.quavivex.cafe.ddsi.discovery.DiscoveryManager;
import com.quavivex.cafe.ddsi.discovery.DiscoveryService;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.messages.utilities.EntityIdManager;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.jboss.netty.util.internal.ConcurrentHashMap;

public abstract class DomainEntities<PubManager extends DiscoveryService, SubManager extends DiscoveryManager, TopManager extends DiscoveryControl> extends AbstractParticipant2 {

    public int domainId;
    public PubManager publisherManager;
    public SubManager subscriberManager;
    public TopManager topicManager;

    public CmParticipantEntities sequenceCounter;
    
    public PublisherManager qosDefaults;

    public Environment environment;

    /**
     * A concurrent map lets discovery threads update entries while other threads read.
     * getRemoteProxies returns this same live map, not a snapshot.
     */
    public Map<Guid, ParticipantData2> dataByGuid = new ConcurrentHashMap<Guid, ParticipantData2>();

    public EntityIdManager messageUtils = new EntityIdManager();

    public DomainEntities(int gotDomainId, DDSIConfiguration config) throws DDSIException {
        // Passes null to the parent as the second argument, where the private constructor passes a
        // channel manager.
        super(config, null);
        domainId = gotDomainId;
    }

    private DomainEntities(int gotDomainId, Properties gotProperties, ChannelManager channelManager) throws DDSIException {
        super(gotProperties, channelManager);
        domainId = gotDomainId;
    }

    @Override
    public Context copy() throws Exception {
        // copy2 returns the concrete generic type; copy only widens it to Context.
        return copy2();
    }
    
    public abstract DomainEntities<PubManager, SubManager, TopManager> copy2() throws Exception;
    
    @Override
    public abstract void terminate();
    
    public final ReaderEntity getSubscriberById(final int gotInstanceId)  {
        // The manager fields are not set by either constructor, so they must be assigned before
        // any lookup runs.
        return subscriberManager.getParticipant(gotInstanceId);
    }

    public final Collection<ReaderEntity> getAllSubscribers() {
        return subscriberManager.getParticipants();
    }

    public final AbstractWriter getPublisherById(final int gotInstanceId) {
        return publisherManager.getParticipant(gotInstanceId);
    }

    @Override
    public final Map<Guid, ParticipantData2> getRemoteProxies() {
        return this.dataByGuid;
    }
    
}
