/*
 * Base for writers that track matched readers by GUID and work out which sequence numbers are
 * still needed. Subclasses supply adding and removing readers and handling acks and nacks. This
 * class combines the readers' pending ids, lastSeqNum and the history cache into minimum and
 * maximum sequence numbers. Over TCP, scheduleSend queues a one-message send to a reader on the
 * participant's timer executor. setQoS stores policies in the QoS map and then asks the
 * participant's publisherManager to match this writer.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNackMessage;
import com.quavivex.cafe.ddsi.messages.SequenceRangeMessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.RtpsMessage;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public abstract class Writer extends AbstractWriter {

    /**
     * A ConcurrentHashMap lets the methods below iterate readers while other threads add or remove
     * them; iteration sees a weakly consistent view.
     */
    protected Map<Guid, WriterEntity> matchedReaders = new ConcurrentHashMap<Guid, WriterEntity>();
    /**
     * Acts as a floor for get_seq_num_max and as the fallback for get_seq_num_min when no reader
     * has pending ids.
     */
    protected long lastSeqNum = 0;

    public abstract void addReader(WriterEntity r);
   
    final class SendTask implements Runnable {
        WriterEntity reader;
        
        public SendTask(WriterEntity reader) {
            this.reader = reader;
        }
        
        @Override
        public final void run() {
            // The header uses this writer's GUID context bytes as source and the reader's remote
            // GUID context bytes as destination.
            RtpsHeader header = new RtpsHeader(participant.vendorId, guid.getContextBytes(), this.reader.remoteGuid.getContextBytes(), null); 

            RtpsMessage heartbeat = new RtpsMessage(header, (byte) 0);

            ArrayList<RtpsMessage> messages = new ArrayList<RtpsMessage>(1);
            messages.add(heartbeat);
            // The single-message batch goes through the participant's channels to this reader.
            participant.channels.sendMessages(messages, reader);
        }
    }

    public final void scheduleSend(WriterEntity reader) {
        // Sends happen only over TCP and only while the timer executor is running; otherwise the
        // call does nothing. The task runs later on the executor, not on the caller's thread.
        if (this.participant.useTcp && !this.participant.timerExecutor.isShutdown()) {
            this.participant.timerExecutor.execute(new SendTask(reader));
        }
    }
    

    private final Collection<WriterEntity> getReaderValues() {
        return this.matchedReaders.values();
    }
    
    public abstract void processNack(SequenceRangeMessage ack);
    public abstract void processAck(AckNackMessage ack);
    
    public final long get_seq_num_max() {
        // Example: lastSeqNum 8 and cache max 5 give 8.
        return Math.max(lastSeqNum, this.getCache().get_seq_num_max());
    }

    public final long get_seq_num_min() {
        // Long.MAX_VALUE marks that no pending id has been seen yet.
        long min = Long.MAX_VALUE; 

        for (WriterEntity r: this.getReaderValues()) 
            if (r.getPendingIds() != null)
                for (long seq : r.getPendingIds()) 
                    min = Math.min(min, seq);
        
        // Example: no pending ids with lastSeqNum 12 gives 12.
        if (min == Long.MAX_VALUE)
            min = lastSeqNum;
        
        // A cache minimum of 0 is skipped. Example: pending ids {5,7} and {9} with cache min 3
        // give 3.
        if (getCache().get_seq_num_min() != 0)
            return Math.min(min, getCache().get_seq_num_min());
        
        return min;
    }

    public final boolean allReadersAcked() {
        // True when no matched reader reports a nonzero last sequence number, and also true when
        // there are no readers.
        return !this.getReaderValues().stream().filter(r -> r.getLastSequenceNumber() != 0).findAny().isPresent();
    }
    
    private final boolean allReadersReached(long sequenceNumber) {
        // True when every matched reader has the given change; with no readers it is true.
        return !this.getReaderValues().stream().filter(r -> ! r.hasChange(sequenceNumber)).findAny().isPresent();
    }

    public abstract void removeReader(WriterEntity r);
    
    public final WriterEntity getMatchedReader(Guid guid) {
        return matchedReaders.get(guid);
    }

    public Writer(Guid guid, Locator[] unicastLocators, TLongObjectMap<PidValue<?>> QoS, DomainEntities<?, ?, ?> participant, DDSIWriterHistoryCache cache, DDSIWriterEventsManager events) {
        super(guid, unicastLocators, QoS, participant, cache, events);
    }

    @Override
    public void setQoS(Collection<? extends QosPolicy> policies, InstanceHandle publicationHandle, String topicName) {
        // The QoS map is filled before notifyMatch, so anything that reads this writer's QoS
        // during matching sees the new policies.
        QosMapper.toParameterMap(policies, this.QoS);
        participant.publisherManager.notifyMatch(this, publicationHandle, topicName);
    }
    

}
