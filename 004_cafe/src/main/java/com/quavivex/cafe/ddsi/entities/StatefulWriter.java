package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.EntityIdSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public abstract class StatefulWriter extends Writer {

    protected Map<GUID_t, ReaderProxy> matched_readers = new ConcurrentHashMap<GUID_t, ReaderProxy>();
    protected long seqNumMax = 0;

    public StatefulWriter(GUID_t guid_t,
                          Locator[] unicastLocatorList,
                          Locator[] multicastLocatorList,
                          int reliabilityLevel,
                          int topicKind,
                          boolean pushMode,
                          TLongObjectMap<Parameter<?>> QoS,
                          AbstractDiscoveryParticipant<?,?,?> parentParticipant,
                          DDSIWriterHistoryCache historyCache,
                          DDSIWriterEventsManager eventsManager) {
        super(guid_t, unicastLocatorList, multicastLocatorList, reliabilityLevel, topicKind, pushMode, QoS, parentParticipant, historyCache, eventsManager);
    }

    @Override
    public void setQoS(Collection<? extends QosPolicy> policies, InstanceHandle publisherHandle,
                       String writerName) {
        WritersManager.add_all_to(policies, this.QoS);
        participant.writersManager.update_writer(this, publisherHandle, writerName);
    }

    /**
     * Returns minimum sequence number of all changes
     *
     * @return minimum sequence number of all changes
     */
    public long get_seq_num_min() {
        long result = Long.MAX_VALUE;

        for (ReaderProxy proxy : matched_readers.values()) {
            long[] unacked_changes = proxy.unacked_changes();
            if (unacked_changes != null)
                for (long seq_num : proxy.unacked_changes())
                    result = Math.min(result, seq_num);

        }

        if (result == Long.MAX_VALUE)
            result = seqNumMax;
        long cache_min = getCache().get_seq_num_min();
        if (cache_min == 0)
            return result;
        else
            return Math.min(result, getCache().get_seq_num_min());
    }

    /**
     * Returns maximum sequence number of this writer
     *
     * @return maximum sequence number of this writer
     */
    public long get_seq_num_max() {
        return Math.max(seqNumMax, getCache().get_seq_num_max());
    }

    /**
     * if the ReaderProxy, whose id is given as a parameter, belong to the matched
     * readers' list, then returns the ReaderProxy, else returns null.
     *
     * @param a_reader_guid GUID_t of ReaderProxy
     * @return <li>ReaderProxy if it is found</li><li>null, otherwise</li>
     */
    public ReaderProxy matched_reader_lookup(GUID_t a_reader_guid) {
        return matched_readers.get(a_reader_guid);
    }

    /**
     * adds a ReaderProxy to the matched readers' list.
     *
     * @param reader_proxy added ReaderProxy
     */
    public abstract void matched_reader_add(ReaderProxy reader_proxy);

    /**
     * update ReaderProxy given as parameter in the local StatefulWriter.<br/>
     * On TCP, schedules the sending of an EntityId sub-message to the reader.
     *
     * @param a_reader_proxy ReaderProxy to be updated
     */
    public void matched_reader_update(ReaderProxy a_reader_proxy) {
        if (participant.tcp && !participant.timer.isShutdown()) {
            participant.timer.execute(new EntityIdMessageSender(a_reader_proxy));
        }
    }

    /**
     * remove ReaderProxy whose id is the parameter from the matched readers' list.
     *
     * @param a_reader_proxy ReaderProxy to be removed.
     */
    public abstract void matched_reader_remove(ReaderProxy a_reader_proxy);

    /**
     * @return List of matched readers
     */
    public Collection<ReaderProxy> getMatched_readers() {
        return matched_readers.values();
    }

    /**
     * check if change with sequence number 'seq_num' is acked by all readers
     *
     * @param seq_num sequence number of CacheChange to be checked
     * @return true if CacheChange with sequence number 'seq_num' is acked by
     * all matched ReaderProxy
     */
    public boolean is_acked_by_all(long seq_num) {

        for (ReaderProxy proxy : matched_readers.values()) {
            if (!proxy.is_acked(seq_num)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Treats AckNack Message
     *
     * @param message AckNackSubmessage
     */
    public abstract void treatAckNackSubMessage(AckNackSubMessage message);


    public abstract void treatNackFragSubMessage(NackFragSubMessage nackFrag);

    /**
     * Check if all changes are acked by all ReaderProxy found in the matched_readers' list.
     *
     * @return true if all changes are acked by all readers, false otherwise
     */
    public boolean all_changes_acked() {
        for (ReaderProxy proxy : matched_readers.values()) {
            if (proxy.nb_unacked_changes() != 0)
                return false;
        }
        return true;
    }

    private class EntityIdMessageSender implements Runnable {
        ReaderProxy a_reader_proxy;

        public EntityIdMessageSender(ReaderProxy a_reader_proxy) {
            this.a_reader_proxy = a_reader_proxy;
        }

        @Override
        public void run() {
            EntityIdSubMessageImpl message = new EntityIdSubMessageImpl(new ReceiverContextImpl(participant.vendorId, guid_t.getGuidPrefix(), a_reader_proxy.remoteGuid.getGuidPrefix(), true), 449);
            participant.channelsManager.sendToEntity(message, a_reader_proxy, true);
        }
    }


}
