package com.quavivex.cafe.ddsi.discovery;

import com.quavivex.cafe.ddsi.entities.AbstractWriter;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.WriterProxyManager;

import org.omg.dds.core.InstanceHandle;

/**
 * A DiscoveryService keeps the participants known to discovery,
 * notifies of a possible match for a given Writer, processes
 * incoming discovery messages and terminates the discovery
 * service on a clean exit.
 */
public interface DiscoveryService
{
    /**
     * The "reader" side is a WriterProxyManager, not a reader entity, as in DiscoveryManager.
     */
    Writer getWriter();
    WriterProxyManager getReader();
    
    /**
     * Add this Participant.
     * 
     * @param participant
     */
    void addParticipant(AbstractWriter participant);

    /**
     * Get a participant by the given id.
     * 
     * @param domainId
     */
    AbstractWriter getParticipant(int domainId);
    
    /**
     * Notifies a possible match for the given Writer.
     * 
     * @param publisher
     * @param ih
     * @param typeName
     */
    void notifyMatch(Writer publisher, InstanceHandle ih, String typeName);
    /**
     * Each call handles one incoming discovery message passed as raw bytes.
     */
    void processMessage(byte[] buffer);
    void terminate();
}
