/*
 * Keeps the reader-side state of one keyed instance: its view and instance states, the ownership
 * strength of each writer, and a time-based gate that holds back samples arriving closer together
 * than the reader's minimum separation. enqueue either delivers a sample into the cache's sample
 * queue at once or parks the latest one as pending, and a DeliverTask fired from the participant's
 * timer hands it over later. removeSample recomputes ownership when a writer leaves and moves the
 * instance to disposed or no-writers, which can arm a PurgeTimer that unregisters the instance
 * from the cache. enqueue, DeliverTask and the periodic and retry scheduling methods all lock the
 * instance monitor.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.utils.CafeLoggers;
import com.quavivex.cafe.utils.history.KeyedHistory.InstanceRecord;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.AlreadyClosedException;
import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.ViewState;
import org.slf4j.Logger;

public final class ReaderInstance<TYPE> extends InstanceRecord<CachedSample<TYPE>>
{
    private static final Logger LOG = CafeLoggers.DDS;

    private final DataReaderCache<TYPE>    cache;

    public ViewState                viewState;         // Publicly readable view-state
    public InstanceState            instanceState;     // Publicly readable instance-state
    public CachedSample<TYPE>       lastChange;        // Only used to communicate state-changes
    public Object[]                 data;             // Optional key field values

    /**
     * Strength of each writer currently registered for this instance, keyed by writer handle;
     * removeSample drops entries, and onNoWriters changes state only once this map is empty.
     */
    public Map<InstanceHandle, OwnershipStrength> ownershipStrengths = new ConcurrentHashMap<InstanceHandle, OwnershipStrength>();
    /**
     * Highest strength in ownershipStrengths, or -1 once no writer remains; in that case topOwner
     * keeps its previous value.
     */
    public int                     topStrength;
    public InstanceHandle          topOwner;
    /**
     * Time of the last delivery; 0 means nothing has been delivered yet, which isExpired treats as
     * expired, so the first sample always passes the separation gate.
     */
    public TimeImpl              clock;
    public Time                    timestamp;

    /**
     * Created lazily on the first dispose or no-writers transition that has a finite purge delay,
     * then reused.
     */
    public PurgeTimer                 purgeTimer;

    private UnregisterTask            unregisterTask;
    private DeliverTask               deliverTask;

    private ScheduledFuture<?> periodicTask = null;


    /**
     * Latest sample held back by the separation gate; a newer sample arriving inside the window
     * replaces it, and delivery resets it to null.
     */
    private CachedSample<TYPE>           pendingSample;



    public final class PurgeTimer implements Runnable {

        private DDSIInstanceHandle instanceHandle;

        private ScheduledFuture<?>       scheduledTask = null;


        public PurgeTimer(DDSIInstanceHandle instanceHandle) {
            this.instanceHandle = instanceHandle;
        }




        @Override
        public final void run() {
            // Fires after the auto-purge delay and removes the instance from the cache by its
            // handle.
            cache.unregisterInstance(instanceHandle);
        }



        public final synchronized void cancelTimer() {
            if (scheduledTask != null) {
                // cancel(false) lets a run already in progress finish; the purge then drops the
                // cancelled entry from the participant's timer, which is reached as the reader's
                // grandparent.
                scheduledTask.cancel(false);
                ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.purge();
                scheduledTask = null;
            }
        }



        public final synchronized void scheduleTimer(Duration delay) {
            // Cancelling first means a second dispose or no-writers transition restarts the delay
            // instead of leaving two purges queued.
            cancelTimer();

            scheduledTask = ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.schedule(
                    this, delay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
    }



    final class UnregisterTask implements Runnable {

        @Override
        public final void run() {
            // Runs on each period started by startPeriodic and reports a missed deadline for this
            // instance to the reader.
            cache.reader.recordDeadlineMissed(instanceHandle);
        }
    }



    final class DeliverTask implements Runnable {

        @Override
        public final void run() {
            // Locks the same monitor as enqueue, so the pending sample cannot change between the
            // null check and its delivery.
            synchronized (ReaderInstance.this) {
                // Nothing pending means the window passed without a held-back sample, so the retry
                // ends without delivering or notifying.
                if (pendingSample == null) {
                    return;
                }
                try {
                    deliverPending(pendingSample);

                } catch (OutOfResourcesException e) {
                    // we can't do nothing here but keep the task
                }
            }
        }
    }



    /**
     * New instances start ALIVE and NEW, with no top owner, no key values and a zeroed clock.
     */
    public ReaderInstance(DataReaderCache<TYPE> cache, DDSIInstanceHandle instance, Queue<CachedSample<TYPE>> samples) {

        super(instance, samples);

        this.cache             = cache;
        this.viewState         = ViewState.NEW;
        this.instanceState     = InstanceState.ALIVE;
        this.lastChange        = null;
        this.data              = null;

        this.topStrength       = -1;

        this.clock             = new TimeImpl(0);
        this.timestamp         = null;

        this.purgeTimer        = null;

        this.unregisterTask    = new UnregisterTask();
        this.deliverTask       = new DeliverTask();

        this.pendingSample     = null;
    }
    public final synchronized void enqueue(CachedSample<TYPE> sample) {

        /* Check if we need to schedule the incoming sample. */
        Duration sep = cache.reader.minSeparation;
        // A zero minimum separation skips the gate entirely. Example: with a separation of 100 ms
        // and the last delivery 40 ms ago, the sample is parked, and the retry scheduled at that
        // last delivery hands it over.
        if (!sep.isZero()) {
            if (!isExpired(sep, this.clock)) {
                /* Time has not expired, so we have to wait to process this change. */
                this.pendingSample = sample;
                return;
            }
        }
        if (cache.useSourceTimestamp) {
            // Key values are extracted once, from the first sample that reaches this point while
            // the cache uses source timestamps.
            if (data == null) {
                data = DataReaderImpl2.extractKeyValues(sample.getData());
            }
        }
        this.deliverPending(sample);

    }


    public final void onDispose(CacheChange message){
        try {
        // A repeated dispose is ignored entirely, including the notification.
        if(instanceState != InstanceState.NOT_ALIVE_DISPOSED)
        {

            instanceState = InstanceState.NOT_ALIVE_DISPOSED;

            // Carries the dispose message with no sample data, so readers see the state change.
            lastChange = new CachedSample<TYPE>(null, message, null);

                // An infinite auto-purge delay leaves disposed instances in place; any finite
                // delay arms the purge timer.
                if(!cache.reader.getOpenQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay().isInfinite())
                {
                    if(purgeTimer == null)
                        purgeTimer = new PurgeTimer(getInstanceHandle());

                    purgeTimer.scheduleTimer(cache.reader.getOpenQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay());
                }


            cache.notifyDataAvailable();
        }

        } catch (AlreadyClosedException e){
            // A closed reader surfaces here as AlreadyClosedException from the QoS or cache calls,
            // and the dispose is dropped.
            LOG.debug("Caught an AlreadyClosedException while receiving a dispose message: drop it.");
        }

    }


    private void onNoWriters(CacheChange message) {


        // Acts only once every writer strength has been removed; an instance that is already
        // disposed keeps that state.
        if(ownershipStrengths.size() == 0 )
        {

            if(instanceState != InstanceState.NOT_ALIVE_DISPOSED)
            {
                cancelPeriodic();

                try {


                        // This is tested before the state is set below, so the purge timer is
                        // armed only on the first entry into NOT_ALIVE_NO_WRITERS, while later
                        // calls still refresh lastChange and notify.
                        if(instanceState != InstanceState.NOT_ALIVE_NO_WRITERS && !cache.reader.getOpenQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay().isInfinite())
                        {
                            if(purgeTimer == null)
                                purgeTimer = new PurgeTimer(getInstanceHandle());

                            purgeTimer.scheduleTimer(cache.reader.getOpenQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay());
                        }

                } catch (NullPointerException e) {

                }

                instanceState = InstanceState.NOT_ALIVE_NO_WRITERS;
                lastChange = new CachedSample<TYPE>(null, message, null);
                cache.notifyDataAvailable();
            }
        }
    }


    public final synchronized void cancelPeriodic() {
        if (periodicTask != null) {
            periodicTask.cancel(false);
            ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.purge();
        }

    }


    public final synchronized void startPeriodic(Duration period) {

        // The first run comes one full period after the start, then repeats at that fixed rate
        // until cancelPeriodic cancels it.
        periodicTask = ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.scheduleAtFixedRate(
                unregisterTask, period.getDuration(TimeUnit.NANOSECONDS), period.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);

    }

    private synchronized void scheduleRetry() {

        // With no separation there is nothing to wait for, so no retry task is scheduled.
        if (!cache.reader.minSeparation.isZero()) {

            ((DomainParticipantImpl) cache.reader.getParent().getParent()).timer.schedule(deliverTask,
                    cache.reader.minSeparation.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
    }


    public final void removeSample(DDSIInstanceHandle writerHandle, boolean unregister, CacheChange message)
    {
        ownershipStrengths.remove(writerHandle);
        // The rescan starts from -1, so any remaining non-negative strength wins; because the
        // comparison is strict, ties keep the first candidate in map iteration order.
        topStrength = -1;
        for (InstanceHandle candidate : ownershipStrengths.keySet()) {
            int candidateStrength = ownershipStrengths.get(candidate).getValue();
            if(candidateStrength > topStrength)
            {
                topStrength = candidateStrength;
                topOwner = candidate;
            }

        }
        // An unregister that leaves no writers stops the periodic deadline task before the
        // instance is marked disposed; otherwise the no-writers path decides.
        if(unregister){
            if(ownershipStrengths.size() == 0)
                cancelPeriodic();

            onDispose(message);
        } else{

                onNoWriters(message);

        }
    }

    // A clock that was never set counts as expired.
    private static boolean isExpired(Duration separation, Time clock) {

        boolean expired = false;
        // Example: with the clock at 1,000,000,000 ns and a separation of 500,000,000 ns, the
        // result is expired only once wall time, converted from milliseconds to nanoseconds,
        // exceeds 1,500,000,000 ns.
        if (clock.getTime(TimeUnit.NANOSECONDS) == 0) {
            expired = true;
        } else {
            long now = System.currentTimeMillis() * 1000000L;
            expired = now > clock.getTime(TimeUnit.NANOSECONDS) + separation.getDuration(TimeUnit.NANOSECONDS);
        }
        return expired;
    }


    private void deliverPending(CachedSample<TYPE> sample) {
        Queue<CachedSample<TYPE>> samples = this.getSamples();
        // When the history has no sample queue, nothing is stored and the clock and pending sample
        // stay as they were, yet readers are still notified.
        if (samples != null) {
            cache.enqueueSample(sample, samples);
            // Restarting the clock here opens a new separation window, and the retry scheduled
            // next picks up any sample parked during it.
            this.clock.setToNow();
            this.pendingSample = null;
            // Initiate post-delivery actions
            // -setup minimal-separation handling
            this.scheduleRetry();
        }

        cache.notifyDataAvailable();

    }

}
