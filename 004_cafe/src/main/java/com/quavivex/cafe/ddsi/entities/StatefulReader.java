package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.EntityIdSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.Loggers;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;

/**
 * Reader that keeps one proxy per matched writer, keyed by the writer's GUID.
 */
public abstract class StatefulReader extends Reader {
    
    private final static Logger LOG = Loggers.LOGGER_ENTITES;
    
    // List of writer proxies matched with this reader
    protected Map<GUID_t, WriterProxy> matched_writers = new ConcurrentHashMap<GUID_t, WriterProxy>();
 
    /**
     * StatefulReader object constructor.
     * 
     * @param guid - a GUID_t corresponding to the StatefulReader.
     * @param unicastLocatorList - a list of unicast locators (transport, address, port combinations)
     * that can be used to send messages towards the Reader. The list may be empty
     * @param multicastLocatorList - a list of multicast locators (transport, address, port combinations)
     * that can be used to send messages towards the Reader. The
     * list may be empty.
     * @param reliabilityLevel - the reliability level of the Reader.
     * @param topicKind - specifies whether the topic has defined keys.
     * @param expectsInLineQos - a flag set by the Reader to indicate whether it
     * requests that the Writer send the inline QoS in any change messages it sends.
     * @param QoS - a list of qos Parameters assigned to the Endpoint.
     * @param parentParticipant - the participant owning this Reader.
     * @param cache - the HistoryCache of the Reader.
     * @param eventsManager - the listener notified of reader events, may be null.
     */
    public StatefulReader(
            GUID_t guid,
            Locator[] unicastLocatorList,
            Locator[] multicastLocatorList,
            int reliabilityLevel,
            int topicKind,
            boolean expectsInLineQos,
            TLongObjectMap<Parameter<?>> QoS,
            AbstractDiscoveryParticipant<?,?,?> parentParticipant, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager) {
        
        super(guid, unicastLocatorList, multicastLocatorList, reliabilityLevel, topicKind, 
                expectsInLineQos, QoS, parentParticipant, cache, eventsManager);
    }

    /** Setter for attribute matchedWriters. */
    public void setMatched_writers(Collection<WriterProxy> matched_writers) {
        // Clearing raises no unmatch events. Every writer re-added raises match events again, even
        // one that was already matched.
        this.matched_writers.clear();
        for(WriterProxy writer : matched_writers) {
            this.matched_writer_add(writer);   
        }
        
    }

    /** Getter for attribute matchedWriters. */
    public Collection<WriterProxy> getMatched_writers() {   
        return this.matched_writers.values(); 
    }


    /**
     * A proxy with the same GUID replaces the previous one, and the alive and match events fire
     * again.
     */
    public void matched_writer_add(WriterProxy writer) {
        LOG.trace("Reader {} : New writer proxy {}", this.guid_t, writer.remoteGuid);
        this.matched_writers.put(writer.remoteGuid,writer);
        if (this.eventsManager != null) {
            this.eventsManager.livelinessChangedAlive(writer.remoteGuid);
            this.eventsManager.subscriptionMatch(writer.remoteGuid);
        }
        matched_writer_update(writer);
    }

    /**
     * Runs on the participant timer, so the network send happens off the caller's thread.
     */
    private class EntityIdMessageSender implements Runnable {
        WriterProxy writer;
        public EntityIdMessageSender(WriterProxy writer) {
            this.writer = writer;
        }
        
        @Override
        public void run() {
            // Send EntityId to new writer
            EntityIdSubMessageImpl message = new EntityIdSubMessageImpl(
            		new ReceiverContextImpl(StatefulReader.this.participant.vendorId,
                StatefulReader.this.guid_t.getGuidPrefix(),
                writer.remoteGuid.getGuidPrefix(),true),449);
			// Always asks the channel to connect to the writer.
			StatefulReader.this.participant.channelsManager.sendToEntity(message, writer,true);
        }
        
    }
    
    public void matched_writer_update(WriterProxy writer) {
        // Only over TCP, and only while the timer still accepts tasks. Otherwise nothing is sent.
        if (this.participant.tcp && ! this.participant.timer.isShutdown()) {
            this.participant.timer.execute(new EntityIdMessageSender(writer));
        }
    }
    
    /**
     * Events fire even if the writer was not matched.
     */
    public void matched_writer_remove(WriterProxy writer) {
        LOG.trace("Reader {} : writer proxy {} removed", this.guid_t, writer.remoteGuid);
        this.matched_writers.remove(writer.remoteGuid);
        if (this.eventsManager != null) {
            this.eventsManager.livelinessChangedNotAlive(writer.remoteGuid);
            this.eventsManager.subscriptionUnMatch(writer.remoteGuid);
        }
    }
    
    
    
    /**
     * Null when no writer with that GUID is matched.
     */
    public WriterProxy matched_writer_lookup(GUID_t remoteWriterGuid) {
        return this.matched_writers.get(remoteWriterGuid);
    }
    
    
    
}
