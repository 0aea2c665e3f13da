/*
 * Abstract reader that turns fragmented samples from known writers back into whole samples.
 * onAckNackRequest takes a DataFrag and looks up the sending writer's proxy through a key taken
 * from ByteBlockPool. It keeps one FragmentReassembler per writer sequence number on that proxy
 * and passes the rebuilt Data2 to onData once every fragment has arrived. The other overrides
 * shown do nothing, and waitForHistoricalData returns at once.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.mem.ByteBlockPool;
import com.quavivex.cafe.ddsi.messages.Data2;
import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.Gap;
import com.quavivex.cafe.ddsi.messages.Heartbeat;
import com.quavivex.cafe.ddsi.messages.HeartbeatFrag;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentReassembler;
import com.quavivex.cafe.utils.history.InstanceHistory;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

public abstract class LocalReader extends BaseReader {

    public LocalReader(
            EntityKey key,
            Locator[] locators,
            boolean expectsInlineQos,
            TLongObjectMap<Parameter<?>> qosPolicies,
            ManagedParticipant<?, ?, ?> context, final DDSIReaderHistoryCache service,
            final DDSIReaderEventsManager cbk_service
    ) {
        // Every argument goes unchanged to BaseReader; this class adds no fields of its own.
        super(key, locators, expectsInlineQos, qosPolicies, context, service, cbk_service);
    }

    /**
     * Returns at once without waiting, so the declared TimeoutException is never thrown from here.
     */
    @Override
    public void waitForHistoricalData(final Duration d) throws TimeoutException { }

    /**
     * Ignores the message; being final, subclasses cannot add handling for it.
     */
    @Override
    public final void onHeartbeat(final Gap m) {
    }

    /**
     * Ignores the message; final like the other empty handlers.
     */
    @Override
    public final void onGap(final HeartbeatFrag m) {
    }

    @Override
    public final void onInfoTimestamp(Heartbeat m) {
    }

    /**
     * No timeout handling happens for any instance handle; the declared exception is never thrown.
     */
    @Override
    public final void processHeartbeatTimeout(final long instance_handle) throws TimeoutException { }

    /**
     * Synchronized on the reader, so two fragments for the same sample cannot update a proxy's
     * reassembler table at the same time through this method.
     */
    @Override
    public final synchronized void onAckNackRequest(final DataFrag m) {
        // Lookup for the relevant writer
        final EntityKey wk = ByteBlockPool.acquire(m.getGuidPrefix(), m.getWriterId());
        final WriterProxy wp;
        // Fragments from a writer with no proxy on this reader are only logged and dropped.
        if ((wp = getWriterProxy(wk)) != null) {
            // Deal with invalid messages
            if( !InstanceHistory.BoundedPolicy.hasCompleteFragments(m) ) {
                LOG.warn("Local Reader {} received an invalid DataFrag message from Writer {}: {}", readerKey, wk, m);
                ByteBlockPool.release(wk);
                return;
            }
            // Foreach DataFrag check if the data can be recomposed
            // and, once complete, deliver it.
            final long data_seqnr = m.getWriterSn();
            LOG.trace(new StringBuilder("Treat DataFragSubMessage").append(m.toString()).toString());
            FragmentReassembler fragment = null;
            // Look up the reassembler for this sequence number
            if ((fragment = wp.getFragment(data_seqnr)) == null) {
                // none yet for this sample: create and register one
                fragment = new FragmentReassembler();
                wp.putFragment(data_seqnr, fragment);
            }
            // Add the fragment
            fragment.addFragment(m);
            // Until this reports complete, the reassembler stays registered on the proxy and waits
            // for more fragments.
            if(fragment.completeIfReady()) {
                Data2 d;
                // Got complete message
                if ((d = fragment.getMessage()) != null) {
                    LOG.trace("Reader {} : Data recomposition successful", readerKey);
                    // deliver the recomposed data
                    onData(d);
                } else {
                    LOG.warn("Local Reader {} failed to re-compose fragmented message from remote Writer {}", readerKey, wk);
                }
                // The fragment has been either notified or discarded therefore it has to be cleaned
                wp.removeFragment(data_seqnr);
            }  else {
                LOG.trace("Reader {} : Fragments from {} still missing to recompose data", readerKey, wk);
            }
        } else {
            // The pooled key is still released below even though no proxy was found.
            LOG.trace("Reader {} : DataFrag  received from {} : writer_proxy not found", readerKey, wk);
        }
        // release the block 
        ByteBlockPool.release(wk);
    }
}
