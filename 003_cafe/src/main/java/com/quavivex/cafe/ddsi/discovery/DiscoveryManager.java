package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.ReaderEntity;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WriterProxyManager;

import java.util.Collection;

/**
 * A DiscoveryManager keeps the participants known to discovery,
 * processes incoming discovery messages and terminates the
 * discovery service on a clean exit.
 */
public interface DiscoveryManager
{
    Writer getWriter();
    
    WriterProxyManager getReader();
    
    /**
     * Add this Participant.
     * 
     * @param participant
     */
    void addParticipant(ReaderEntity participant);

    /**
     * Get a participant by the given id.
     * 
     * @param domainId
     */
    ReaderEntity getParticipant(int domainId);
    
    /**
     * Gives all known participants, where getParticipant looks up one by domain id.
     */
    Collection<ReaderEntity> getParticipants();
    
    /**
     * Each call handles one incoming discovery message passed as raw bytes.
     */
    void processMessage(byte[] buffer);
    void terminate();
}
