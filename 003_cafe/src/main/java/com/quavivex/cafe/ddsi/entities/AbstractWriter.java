/*
 * Creates cache changes for a writer, gives each one a sequence number and a writer timestamp, and
 * adds it to the writer's history cache, waking any threads that wait on that cache. The untimed
 * push_change calls the timed variant with an infinite timeout. The timed variant increments
 * nextSequence first and then calls stampAndAddChange, so the first change pushed gets sequence 1.
 * The public methods synchronize on the writer, and the cache monitor is held only while the
 * change is added and waiters are notified. Subclasses supply shutdown.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIParticipantFactory;
import com.quavivex.cafe.ddsi.DDSIWriter;
import com.quavivex.cafe.ddsi.DDSIWriterEventsManager;
import com.quavivex.cafe.ddsi.DDSIWriterHistoryCache;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.core.Clock;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import gnu.trove.map.TLongObjectMap;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public abstract class AbstractWriter extends Endpoint implements DDSIWriter {

    private static final Logger LOG = LoggerHolder.LOGGER;

    /* Cache containing the changes of this writer */
    protected DDSIWriterHistoryCache historyCache;
    protected boolean sendEnabled;
    /**
     * Last sequence number handed out. It starts at 0 and is incremented under the writer's
     * monitor before each push, so pushed numbers rise by one from 1.
     */
    protected long nextSequence;

    /**
     * Built once, when the class loads, from the service environment; used as the block time for
     * untimed pushes.
     */
    private static Duration infiniteTimeout = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());

    DDSIWriterEventsManager eventsManager;

    /**
     * The locator array, QoS map and cache are stored as the references given; the sequence
     * counter starts at zero.
     */
    public AbstractWriter(Guid gotGuid, Locator[] gotUnicastLocatorList,
            TLongObjectMap<PidValue<?>> gotQoS, DomainEntities<?, ?, ?> gotDomainEntities,
            DDSIWriterHistoryCache gotCache, DDSIWriterEventsManager eventsManager) {
        super(gotGuid, gotDomainEntities);
        this.unicastLocatorList = gotUnicastLocatorList;
        this.sendEnabled = true;
        this.nextSequence = 0L;
        this.QoS = gotQoS;
        this.historyCache = gotCache;
        this.eventsManager = eventsManager;
    }

    @Override
    public DDSIWriterHistoryCache getCache() {
        return this.historyCache;
    }

    public abstract void shutdown(Duration blockTime);

    @Override
    public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange() {
        // Each call builds a new change from the domain entities' configuration; its sequence
        // number and timestamp are filled in only when it is pushed.
        return new CacheChange(domainEntities.getConfiguration());
    }

    @Override
    public synchronized com.quavivex.cafe.ddsi.CacheChange createCacheChange(Data gotData) {
        CacheChange localCacheChange = new CacheChange(domainEntities.getConfiguration());
        localCacheChange.setData_value(gotData);
        return localCacheChange;
    }

    /* Adds the change to the history cache without a time limit. */
    @Override
    public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange gotChange) {
        try {
            // A TimeoutException is only logged, because an infinite duration is not expected to
            // raise one; the change is not retried.
            push_change(gotChange, infiniteTimeout);
        } catch (TimeoutException ex) {
            LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}",
                    this.guid, ex.toString());
        };
    }

    /* Stamps the change with the next sequence number and adds it to the
     * history cache. The block time is not used.
     */
    @Override
    public synchronized void push_change(com.quavivex.cafe.ddsi.CacheChange gotChange, Duration blockTime) throws TimeoutException {
        // Pre-increment under the writer's lock gives concurrent pushes distinct numbers; for
        // example, nextSequence 4 gives the change 5 and leaves the counter at 5.
        stampAndAddChange(gotChange, ++nextSequence);
    }

    /* Stamps the change with the given sequence number; does not increment
     * the sequence counter.
     */
    private synchronized void pushChangeAt(com.quavivex.cafe.ddsi.CacheChange gotChange, long gotSequenceNumber) throws TimeoutException {
        try {
            Duration timeout = infiniteTimeout;
            stampAndAddChange(gotChange, gotSequenceNumber);
        } catch (TimeoutException ex) {
            LOG.error("INTERNAL ERROR: local Writer {} get an unexpected Timeout exception: {}",
                    this.guid, ex.toString());
        };
    }

    private synchronized void stampAndAddChange(com.quavivex.cafe.ddsi.CacheChange gotChange, long gotSequenceNumber) throws TimeoutException {

        // The change must be this package's CacheChange, as createCacheChange returns; any other
        // implementation fails with ClassCastException.
        CacheChange localCacheChange = (CacheChange) gotChange;

        // Mark the payload's reader index
        if (gotChange.getData_value() != null && gotChange.getData_value().getSerializedPayload() != null) {
            // Marking the current reader index lets code that later reads the payload reset it to
            // this position.
            gotChange.getData_value().getSerializedPayload().markReaderIndex();
        }

        // Stamp the sequence number
        synchronized(this) {
            localCacheChange.sequenceNumber = gotSequenceNumber;
        }

        // Stamp writer timestamp if not yet defined
        if ((localCacheChange.getWriterTimestamp() == null)) {
            localCacheChange.setWriterTimestamp(Clock.now());
        }

        // Add the change to the cache and wake up waiting threads
        synchronized(this.historyCache) {
            this.historyCache.add_change(localCacheChange);
            this.historyCache.notifyAll();
        }
        return;
    }

}
