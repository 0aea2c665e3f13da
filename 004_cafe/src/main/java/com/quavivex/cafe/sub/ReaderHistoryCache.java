/*
 * A per-reader history of received samples, grouped into instances by key hash. add_change works
 * out the instance handle for each change, either from the received key hash or by decoding the
 * payload. It then tracks the instance's alive writers and exclusive owner, applies time-based and
 * content filtering, queues the sample and raises data-available, and getSamples later reads or
 * takes samples through a Selector. Dispose and unregister messages move an instance between
 * ALIVE, NOT_ALIVE_DISPOSED and NOT_ALIVE_NO_WRITERS, and a data-less state sample stands in while
 * its queue is empty. Deadline and auto-purge tasks run on the participant timer, while the
 * inherited lock guards map and queue changes in add_change, unregister_writer and getSamples.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.StatusImpl;
import com.quavivex.cafe.dcps.keys.InstanceHandleImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.ModifiableTimeImpl;
import com.quavivex.cafe.ddsi.utils.CDRInputStream;
import com.quavivex.cafe.ddsi.utils.TimeHelper;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.utils.Loggers;
import com.quavivex.cafe.utils.history.CircularQueue;
import com.quavivex.cafe.utils.history.HistoryMap;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.OutOfResourcesException;
import org.omg.dds.core.Time;
import org.omg.dds.core.policy.OwnershipStrength;
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;
import org.slf4j.Logger;

public class ReaderHistoryCache<TYPE> extends HistoryMap<SampleData<TYPE>, ReaderHistoryCache.ReaderInstance<TYPE>> implements
        DDSIReaderHistoryCache {
    private static final Logger LOG = Loggers.LOGGER_GENERAL;

    static boolean readersIgnoreReceivedKeyHash = false;
    /**
     * Static, so shared by every cache in the process; each ReaderInstance constructor overwrites
     * it from its participant configuration, and add_change reads it to decide whether to capture
     * key values once per instance.
     */
    static boolean readersStoreKeyValues        = false;

    /**
     * Source of QoS, content filter, minimum separation, exclusive-ownership flag and status
     * signalling for everything this cache does.
     */
    protected final AbstractDataReader<TYPE> reader;
    /**
     * Maps a decoded sample, or null when hasKey() returns 1, to the DDSI instance handle used as
     * the map key.
     */
    private final KeyHashEncoder<TYPE> keyHashEncoder;
    /**
     * Invoked with a null target, so it must be a static method taking a CDRInputStream and
     * returning a TYPE; it is also handed to each SampleData for lazy decoding.
     */
    private final Method helperReadMethod;
    /**
     * Strength 0, used for changes that carry no strength, so such writers still outrank the -1
     * that marks an instance with no owner.
     */
    private final OwnershipStrength defaultOwnershipStrength;

    public interface Matcher<TYPE> {
        boolean matches(TYPE sample);
    }

    /**
     * Per-instance state: the sample queue from the superclass plus lifecycle, ownership,
     * filtering and timer bookkeeping; as a Runnable it is its own deadline task.
     */
    public static class ReaderInstance<TYPE> extends HistoryMap.Instance<SampleData<TYPE>> implements Runnable {
        private final ReaderHistoryCache<TYPE> cache;
        /**
         * Stays NEW until a read or take with state change marks one of its queued samples READ.
         */
        public ViewState viewState = ViewState.NEW;
        public InstanceState instanceState = InstanceState.ALIVE;
        /**
         * Data-less sample created on dispose or no-writers transitions; it is handed out only
         * while the queue is empty, and reading a real sample clears it.
         */
        public SampleData<TYPE> instanceStateSample = null;
        /**
         * Filled once per instance, from the first accepted sample, when readersStoreKeyValues is
         * set.
         */
        public Object[] keyValues = null;
        /**
         * Writers that have sent non-unregister changes for this instance, with their latest
         * strength; it drives owner selection and the no-writers transition.
         */
        public Map<InstanceHandle, OwnershipStrength> aliveWriters = new  ConcurrentHashMap<InstanceHandle, OwnershipStrength>();
        /**
         * -1 means no owner has been chosen yet, so any writer with strength 0 or more becomes
         * owner on its next change.
         */
        public int maxOwnershipStrength = -1;
        public InstanceHandle currentOwner = null;
        /**
         * Time 0 means no sample has been accepted yet, which hasTimeSeparationExceeded treats as
         * "always accept".
         */
        public ModifiableTimeImpl lastReceived = new ModifiableTimeImpl(0);

        /**
         * Created lazily on the first dispose or no-writers transition and reused afterwards; an
         * ALIVE change cancels it.
         */
        public ReaderHistoryCache<?>.InstancePurge purge = null;

        private ScheduledFuture<?> task = null;

        public ReaderInstance(ReaderHistoryCache<TYPE> cache, DDSIInstanceHandle handle,Queue<SampleData<TYPE>> queue) {
            super(handle,queue);
            this.cache = cache;
            // Each new instance refreshes both process-wide flags from the owning participant's
            // configuration.
            readersIgnoreReceivedKeyHash = ((DomainParticipantImpl)(cache.reader.getParent().getParent())).conf.READERS_IGNORERECEIVEDKEYHASH.value;
            readersStoreKeyValues = ((DomainParticipantImpl)(cache.reader.getParent().getParent())).conf.READERS_STOREKEYVALUES.value;
        }


        @Override
        public void run() {
            // Fires every deadline period after the last ALIVE change from the owner or any
            // writer, until cancelled.
            cache.reader.deadlineMissed(handle);
        }

        /**
         * Cancels without interrupting and asks the timer to purge cancelled tasks; task is not
         * cleared, so repeated calls just cancel the same future again.
         */
        public synchronized void cancelDeadline() {
            if (task != null) {
                task.cancel(false);
                ((DomainParticipantImpl)(cache.reader.getParent().getParent())).timer.purge();
            }
        }

        /**
         * Overwrites task without cancelling the old one, so callers cancel first, as add_change
         * does; the first run is one full period from now.
         */
        public synchronized void scheduleDeadline(Duration period) {
            task = ((DomainParticipantImpl)(cache.reader.getParent().getParent())).timer.scheduleAtFixedRate(this,
                    period.getDuration(TimeUnit.NANOSECONDS),
                    period.getDuration(TimeUnit.NANOSECONDS),
                    TimeUnit.NANOSECONDS);
        }
    }

    public ReaderHistoryCache(AbstractDataReader<TYPE> reader,
            Method helperReadMethod,
            KeyHashEncoder<TYPE> encoder) {
        // -1 means no per-instance sample limit, which createNewInstance turns into an unbounded
        // LinkedList when historyDepth is -1.
        this(reader,helperReadMethod,encoder,-1);
    }

    public ReaderHistoryCache(AbstractDataReader<TYPE> reader,
            Method helperReadMethod,
            KeyHashEncoder<TYPE> encoder,
            int maxSamplesPerInstance) {
        super(maxSamplesPerInstance);
        this.reader = reader;
        this.helperReadMethod = helperReadMethod;
        this.keyHashEncoder = encoder;
        defaultOwnershipStrength = PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment()).OwnershipStrength()
                .withValue(0);
    }

    /**
     * One-shot timer task that calls the inherited unregisterInstance for an instance once its
     * auto-purge delay expires.
     */
    public class InstancePurge implements Runnable {
        private DDSIInstanceHandle handle;
        private ScheduledFuture<?> task = null;

        public InstancePurge(DDSIInstanceHandle h) {
            handle = h;
        }

        @Override
        public void run() {
            unregisterInstance(handle);
        }

        /**
         * The flag is ignored: the future is always cancelled without interruption, and task is
         * cleared so a later call does nothing.
         */
        public synchronized void cancel(boolean mayInterruptIfRunning) {
            if (task != null) {
                task.cancel(false);
                ((DomainParticipantImpl)(reader.getParent().getParent())).timer.purge();
                task = null;
            }
        }

        public synchronized void schedule(Duration d) {
            // Cancelling first means rescheduling restarts the delay instead of leaving two
            // pending purges.
            cancel(false);
            task = ((DomainParticipantImpl)(reader.getParent().getParent())).timer.schedule(this, d.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }

    }

    /* ****************************************************************** */
    /* ************************* unregister_writer ********************** */
    /* ****************************************************************** */
    @Override
    public void unregister_writer(DDSIInstanceHandle writerHandle,boolean auto_dispose) {
        // Holds the cache lock across all instances so incoming changes cannot interleave with the
        // writer's removal.
        lock.lock();
        try {
            for(InstanceHandleImpl handle : map.keySet()){
                ReaderInstance<TYPE> instance = map.get(handle);
                // Passes no change, so any state sample produced here has a null change as well.
                unregister_writer_for_instance(writerHandle, auto_dispose, instance, null);
                reader.trigger_rd_cond();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the writer, recomputes ownership over the remaining writers, then disposes the
     * instance or moves it towards no-writers depending on auto_dispose.
     */
    private void unregister_writer_for_instance(DDSIInstanceHandle writerHandle, boolean auto_dispose, ReaderInstance<TYPE> instance, CacheChange change) {
        instance.aliveWriters.remove(writerHandle);
        // When no writers remain, the max stays -1 and currentOwner keeps its old value; the next
        // writer with strength 0 or more takes ownership in add_change.
        instance.maxOwnershipStrength = -1;
        // Ties keep the first writer met in map iteration order, since only strictly greater
        // strengths replace the owner.
        for (InstanceHandle a_handle : instance.aliveWriters.keySet()) {
            int strength = instance.aliveWriters.get(a_handle).getValue();
            if (strength > instance.maxOwnershipStrength) {
                instance.maxOwnershipStrength = strength;
                instance.currentOwner = a_handle;
            }
        }
        // With auto_dispose the instance is disposed even when other writers remain; the deadline
        // stops only once no writers are left.
        if(auto_dispose) {
            if(instance.aliveWriters.size() == 0) {
                instance.cancelDeadline();
            }
            instanceToDispose(instance, change);
        }
        else {
            instanceToNotAlive(instance, change);
        }
    }

    /**
     * Acts only on the transition into NOT_ALIVE_DISPOSED, so repeated dispose messages neither
     * reschedule the purge nor raise data-available again.
     */
    private void instanceToDispose(ReaderInstance<TYPE> instance, CacheChange change) {
        try {
            if (instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED) {
                instance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;
                // No read method is given, so this sample's getData always returns null; it only
                // conveys the state change.
                instance.instanceStateSample = new SampleData<TYPE>(null, change,null);
                // An infinite autopurge-disposed delay means the disposed instance stays until its
                // samples are taken.
                if (!reader.getQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay().isInfinite()) {
                    if (instance.purge == null) {
                        instance.purge = new InstancePurge(instance.getHandle());
                    }
                    instance.purge.schedule(reader.getQos().getReaderDataLifecycle().getAutoPurgeDisposedSamplesDelay());
                }
                notifyReaderOfDataAvailable();
            }
        } catch (org.omg.dds.core.AlreadyClosedException e) {
            LOG.debug("Caught an AlreadyClosedException while receiving a dispose message: drop it.");
        }
    }

    /**
     * Disposed takes precedence: an instance already disposed, or one with writers still alive, is
     * left as it is.
     */
    private void instanceToNotAlive(ReaderInstance<TYPE> instance, CacheChange change) {
        if (instance.aliveWriters.size() == 0 &&
            instance.instanceState != InstanceState.NOT_ALIVE_DISPOSED) {
            instance.cancelDeadline();
            try {
                // The purge is scheduled only on the first entry into NOT_ALIVE_NO_WRITERS, so
                // later unregisters do not push the purge time back.
                if (instance.instanceState != InstanceState.NOT_ALIVE_NO_WRITERS &&
                    !reader.getQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay().isInfinite()) {
                    if (instance.purge == null) {
                        instance.purge = new InstancePurge(instance.getHandle());
                    }
                    instance.purge.schedule(reader.getQos().getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay());
                }
            } catch (NullPointerException npe) {
            }
            // Unlike the dispose path, these three steps run on every qualifying call, so each
            // call replaces the state sample and raises data-available again.
            instance.instanceState = InstanceState.NOT_ALIVE_NO_WRITERS;
            instance.instanceStateSample = new SampleData<TYPE>(null, change,null);
            notifyReaderOfDataAvailable();
        }
    }

    /* ****************************************************************** */
    /* ************************* add_change ***************************** */
    /* ****************************************************************** */
    @Override
    public void add_change(CacheChange change) throws OutOfResourcesException {

        lock.lock();
        try {
            DDSIInstanceHandle handle = null;
            // hasKey() returning 1 skips payload decoding, and every such change maps to whatever
            // handle encode(null) returns.
            boolean isKeyless = ((TopicImpl) reader.getTopic()).getDDSITopic().hasKey() == 1;
            // Decodes the payload to compute the key hash when the configuration says to ignore
            // received key hashes or the change arrived without one.
            if (((DomainParticipantImpl)(reader.getParent().getParent())).conf.READERS_IGNORERECEIVEDKEYHASH.value || change.getInstanceHandle() == null || isKeyless) {
                if (!isKeyless) {
                    TYPE instanceData = null;
                    CDRInputStream stream = null;
                    try {
                        stream = new CDRInputStream(change.getData_value().getSerializedPayload().toByteBuffer());
                        instanceData = (TYPE) helperReadMethod.invoke(null, stream);
                        handle = keyHashEncoder.encode(instanceData);
                    } catch (Exception e1) {
                        LOG.error("Unable to find instance from received sample value. The sample will NOT be inserted in the reader cache.");
                        // Any decoding or encoding failure drops the change; the outer finally
                        // still releases the lock.
                        return;
                    } finally {
                        try { if (null != stream) { stream.close(); } } catch (Exception ignore) {};
                    }
                } else {
                    handle = keyHashEncoder.encode(null);
                }
            } else {
                handle = change.getInstanceHandle();
            }
            // The resolved handle is written back so later consumers of the change see the same
            // instance.
            change.setInstanceHandle(handle);

            ReaderInstance<TYPE> instance = map.get(handle);

            // An unregister is never allowed to create an instance; any other kind creates one on
            // first sight, after checking the max-instances limit.
            if (change.getKind() != ChangeKind_t.NOT_ALIVE_UNREGISTERED) {
                if (instance == null) {
                    InstanceHandleImpl coreHandle = new InstanceHandleImpl(handle.getKeyHash1(), handle.getKeyHash2(), null);
                    limitMgr.checkMaxInstances();
                    instance = createNewInstance(coreHandle);
                    map.put(coreHandle, instance);
                    if (coreHandle != null) {
                        // Links the handle back to its instance so lookups through the handle can
                        // reach it.
                        coreHandle.setInstance(instance);
                    }
                }

                OwnershipStrength strength = ((change.getStrength() != null)?change.getStrength():defaultOwnershipStrength);
                InstanceHandle writerHandle = change.getWriterInstanceHandle();
                OwnershipStrength oldStrength = instance.aliveWriters.get(writerHandle);
                // Each non-unregister change re-registers its writer, keeping aliveWriters current
                // for owner selection and the no-writers transition.
                instance.aliveWriters.put(writerHandle, strength);
                if (reader.exclusiveOwnership) {
                    // Ownership is reconsidered only when a writer is new or its strength changed.
                    // For example, with owner A at 10 and B at 5, if A drops to 3 then 3 is not
                    // above 10, A is the owner, so a rescan picks B at 5.
                    if (oldStrength == null || strength.getValue() != oldStrength.getValue()) {
                        if (strength.getValue() > instance.maxOwnershipStrength) {
                            instance.maxOwnershipStrength = strength.getValue();
                            instance.currentOwner = writerHandle;
                        } else if (writerHandle.equals(instance.currentOwner)) {
                            instance.maxOwnershipStrength = -1;
                            for (Iterator<InstanceHandle> i = instance.aliveWriters.keySet().iterator(); i.hasNext();) {
                                InstanceHandle a_handle = i.next();
                                int strengthVal = instance.aliveWriters.get(a_handle).getValue();
                                if (strengthVal > instance.maxOwnershipStrength) {
                                    instance.maxOwnershipStrength = strengthVal;
                                    instance.currentOwner = a_handle;
                                }
                            }
                        }
                    }
                }

                // Under exclusive ownership, changes from non-owners are ignored entirely,
                // including dispose.
                if (!reader.exclusiveOwnership || writerHandle.equals(instance.currentOwner)) {
                    if (change.getKind() == ChangeKind_t.ALIVE) {
                        instance.instanceState = InstanceState.ALIVE;
                        if(instance.purge != null) {
                            // New live data cancels a pending purge from an earlier dispose or
                            // no-writers transition.
                            instance.purge.cancel(false);
                        }
                        // A change with no payload still revives the instance and restarts the
                        // deadline, but queues nothing.
                        if (change.getData_value().getSerializedPayload() != null) {
                            // Samples arriving within minimum_separation of the last accepted one
                            // are dropped before decoding or filtering.
                            if (reader.minimum_separation.isZero() || hasTimeSeparationExceeded(reader.minimum_separation, instance.lastReceived)) {
                                SampleData<TYPE> sample = new SampleData<TYPE>(helperReadMethod, change,null);
                                if (readersStoreKeyValues && instance.keyValues == null) {
                                    // Calling getData here decodes the payload immediately rather
                                    // than lazily.
                                    instance.keyValues = ((DataReaderImpl<TYPE>)reader).getKeyValues(sample.getData());
                                }
                                org.omg.dds.sub.DataReader.Filter<TYPE> contentFilter = reader.contentFilter;
                                // lastReceived advances only for samples that pass the content
                                // filter, so rejected samples do not restart the separation
                                // window.
                                if (contentFilter == null || isFilterMatching(sample, contentFilter)) {
                                    instance.lastReceived.setCurrentTime();
                                    Queue<SampleData<TYPE>> queue = instance.getQueue();
                                    if (queue != null) {
                                        // limitMgr applies the resource limits to the insert.
                                        limitMgr.tryToAdd(sample, queue);
                                    }
                                    notifyReaderOfDataAvailable();
                                }
                            }
                        }
                        // Restarts the deadline on each ALIVE change from the owner, even one that
                        // was filtered out or had no payload.
                        if (!reader.getQos().getDeadline().getPeriod().isInfinite()) {
                            instance.cancelDeadline();
                            instance.scheduleDeadline(reader.getQos().getDeadline().getPeriod());
                        }
                    } else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED) {
                        instanceToDispose(instance, change);
                    } else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
                        // Dispose-and-unregister goes through the writer-removal path with
                        // auto_dispose true, so the writer is removed and the instance disposed.
                        unregister_writer_for_instance(change.getWriterInstanceHandle(), true, instance, change);
                    }
                }
            } else {
                if (instance != null) {
                    // A plain unregister bypasses the ownership check and may move the instance to
                    // NOT_ALIVE_NO_WRITERS once its last writer is gone.
                    unregister_writer_for_instance(change.getWriterInstanceHandle(), false, instance, change);
                }
            }
            // Read conditions are re-evaluated after every change, even one that was dropped or
            // left the instance unchanged.
            reader.trigger_rd_cond();
        } catch (org.omg.dds.core.AlreadyClosedException e) {
            LOG.debug("Caught an AlreadyClosedException while receiving a sample: drop it.");
        } finally {
            lock.unlock();
        }
    }

    private boolean hasTimeSeparationExceeded(Duration minimum_separation,Time lastReceived) {
        // A zero timestamp means nothing has been accepted yet, so the first sample always passes.
        if (lastReceived.getTime(TimeUnit.NANOSECONDS) == 0) {
            return true;
        }
        long currentTime = TimeHelper.GetCurrentTimeNano();
        // Strictly after: with the last sample at 1,000,000,000 ns and a 500 ms separation, a
        // sample at exactly 1,500,000,000 ns is still dropped.
        return currentTime > (lastReceived.getTime(TimeUnit.NANOSECONDS) + minimum_separation.getDuration(TimeUnit.NANOSECONDS));
    }

    /* ****************************************************************** */
    /* ************************* createNewInstance ********************** */
    /* ****************************************************************** */
    @Override
    protected ReaderInstance<TYPE> createNewInstance(DDSIInstanceHandle handle) {
        // A historyDepth of -1 selects an unbounded LinkedList; any other value selects a
        // CircularQueue of that capacity.
        if(historyDepth == -1) {
            return new ReaderInstance<TYPE>(this, handle,new LinkedList<SampleData<TYPE>>());
        }
        else {
            return new ReaderInstance<TYPE>(this, handle,new CircularQueue<SampleData<TYPE>>(historyDepth));
        }
    }

    /* ****************************************************************** */
    /* ************* getSamples / removeSamples ************************* */
    /* ****************************************************************** */
    private int getSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, InstanceHandle handle, int nbReadSamples,boolean changeState) {
        // Precondition: handle is not nil
        ReaderInstance<TYPE> instance = (ReaderInstance<TYPE>) map.get(handle);
        // Instances whose view or instance state is outside the selector's masks contribute
        // nothing; samples are not inspected.
        if(selector.getDataState().getViewStates().contains(instance.viewState) && selector.getDataState().getInstanceStates().contains(instance.instanceState)) {
            Queue<SampleData<TYPE>> queue = instance.getQueue();

            if (queue != null) {

                // An empty queue on a non-alive instance yields only the state sample, which
                // ignores the sample-state mask and is skipped whenever a filter is set.
                if (queue.size() == 0 && instance.instanceState != InstanceState.ALIVE && instance.instanceStateSample != null) {
                    if(selector.getFilter() == null) {
                        SampleData<TYPE> sampleData = instance.instanceStateSample;
                        SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
                        result.add(new SampleImpl<TYPE>(sampleData, info));
                        nbReadSamples++;
                        if (changeState) {
                            sampleData.setSampleState(SampleState.READ);
                        }
                    }
                }

                else {
                    Iterator<SampleData<TYPE>> it = queue.iterator();
                    // Stops once maxSamples (-1 means unlimited) is reached, counting samples
                    // already collected from earlier instances.
                    while (it.hasNext() && (selector.getMaxSamples() == -1 || nbReadSamples < selector.getMaxSamples())) {
                        SampleData<TYPE> sampleData = it.next();

                        if (selector.getDataState().getSampleStates().contains(sampleData.getSampleState()) &&
                            isFilterMatching(sampleData, selector.getFilter(), selector.getFilterParameters())) {

                            SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
                            result.add(new SampleImpl<TYPE>(sampleData, info));
                            nbReadSamples++;

                            // Reading with changeState marks the sample READ, makes the instance
                            // NOT_NEW and drops the state sample, since real data now supersedes
                            // it.
                            if (changeState) {
                                sampleData.setSampleState(SampleState.READ);
                                // When the sample state is first changed, the view state is updated to NOT_NEW.
                                instance.viewState = ViewState.NOT_NEW;
                                instance.instanceStateSample = null;
                            }
                        }
                    }
                }
            }
        }
        reader.trigger_rd_cond();
        return nbReadSamples;
    }

    /**
     * Take variant: matching samples leave the queue and samplesCount drops with them; an emptied
     * non-alive instance is then unregistered.
     */
    private int removeSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, InstanceHandle handle, int nbReadSamples, Iterator<InstanceHandleImpl> iterator) {
        // Precondition: handle is not nil
        ReaderInstance<TYPE> instance = map.get(handle);
        if (instance != null) {
            Queue<SampleData<TYPE>> queue = instance.getQueue();
            if(queue != null) {
                if (selector.getDataState().getViewStates().contains(instance.viewState) && selector.getDataState().getInstanceStates().contains(instance.instanceState)) {
                    // The state sample is returned once and then cleared, so a second take does
                    // not return it again.
                    if (queue.size() == 0 && instance.instanceState != InstanceState.ALIVE && instance.instanceStateSample != null) {
                        if(selector.getFilter() == null) {
                            SampleData<TYPE> sampleData = instance.instanceStateSample;
                            SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
                            result.add(new SampleImpl<TYPE>(sampleData, info));
                            nbReadSamples++;
                            sampleData.setSampleState(SampleState.READ);
                            instance.instanceStateSample = null;
                        }
                    } else {
                        // Rotates the queue once: each polled sample is either taken or re-offered
                        // at the tail, so kept samples keep their order. With [a,b,c], max 1, and
                        // a and c matching, a is taken and b and c return, giving [b,c].
                        int nbSamples = queue.size();
                        for (int i = 0; i < nbSamples; i++) {
                            SampleData<TYPE> sampleData = queue.poll();
                            if (null != sampleData) {
                                if (selector.getDataState().getSampleStates().contains(sampleData.getSampleState()) &&
                                        isFilterMatching(sampleData, selector.getFilter(), selector.getFilterParameters()) &&
                                        (selector.getMaxSamples() == -1 || nbReadSamples < selector.getMaxSamples())) {
                                    samplesCount--;
                                    SampleInfo info = new SampleInfo(sampleData.getSampleState(), instance);
                                    result.add(new SampleImpl<TYPE>(sampleData, info));
                                    nbReadSamples++;
                                    sampleData.setSampleState(SampleState.READ);
                                    instance.viewState = ViewState.NOT_NEW;
                                    instance.instanceStateSample = null;
                                } else {
                                    queue.offer(sampleData);
                                }
                            }
                        }
                        // Passes the caller's key iterator, null for a single-instance take, along
                        // with the handle when the instance is unregistered.
                        if (queue.size() == 0 && instance.instanceState != InstanceState.ALIVE) {
                            unregisterInstance(handle,iterator);
                        }
                    }
                }
            }
        }
        reader.trigger_rd_cond();
        return nbReadSamples;
    }

    public int getSamples(List<Sample<TYPE>> result, DataReader.Selector<TYPE> selector, boolean remove, boolean changeState) {

        lock.lock();
        try {
            int nbReadSamples = 0;

            // With a specific instance selected, it must be non-nil and present in this cache,
            // otherwise IllegalArgumentException; the cast assumes the handle is an
            // InstanceHandleImpl.
            if(selector.getInstance() != null) {
                if(selector.getInstance().isNil()) {
                    throw new IllegalArgumentException("Cannot use a Selector with a nilHandle");
                }
                if(null == map.get((InstanceHandleImpl) selector.getInstance())) {
                    throw new IllegalArgumentException("Invalid InstanceHandle for this DataReader: "+selector.getInstance());
                }
                nbReadSamples = (remove) ? removeSamples(result, selector, selector.getInstance(),nbReadSamples,null) :
                                           getSamples(result, selector, selector.getInstance(), nbReadSamples, changeState);
            } else {
                // Without an instance, every instance is visited in map order until maxSamples is
                // reached.
                Iterator<InstanceHandleImpl> iterator = map.keySet().iterator();

                while(iterator.hasNext() && (selector.getMaxSamples() == -1 || nbReadSamples < selector.getMaxSamples())) {
                    InstanceHandleImpl instanceHandle = iterator.next();
                    nbReadSamples = (remove) ? removeSamples(result, selector, instanceHandle,nbReadSamples,iterator) :
                                               getSamples(result, selector, instanceHandle,nbReadSamples, changeState);
                }
            }
            // Clears data-available even if nothing matched; in the code shown, the cache lock is
            // held before the reader monitor here and in notifyReaderOfDataAvailable.
            synchronized (reader) {
                ((StatusImpl)reader.get(DataAvailableStatus.class)).setFlag(false);
            }
            reader.trigger_rd_cond();
            return nbReadSamples;
        } finally {
            lock.unlock();
        }
    }

    private boolean isFilterMatching(SampleData<TYPE> sampleData,DataReader.Filter<TYPE> filter,Object... filterParameters) {
        // A null filter matches everything; add_change calls this with no parameters, which passes
        // an empty array.
        if (filter == null) return true;
        return filter.match(sampleData.getData(), filterParameters);
    }

    public KeyHashEncoder<TYPE> getKeyHashEncoder() {
        return keyHashEncoder;
    }

    protected void notifyReaderOfDataAvailable() {
        // Sets the flag and triggers listeners under the same reader monitor that getSamples uses
        // to clear it.
        synchronized (reader) {
            ((StatusImpl)reader.get(DataAvailableStatus.class)).setFlag(true);
            reader.trigger();
        }
    }

    /**
     * Looks the instance up without taking the cache lock.
     */
    public ReaderInstance<TYPE> getReaderInstance(InstanceHandle handle) {
        return map.get(handle);
    }
}
