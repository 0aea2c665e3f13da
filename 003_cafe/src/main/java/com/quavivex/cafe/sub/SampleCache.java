/*
 * Holds a data reader's received samples, one history queue per instance, and serves read and take
 * requests from them. Incoming changes enter through add_change, which resolves the instance key,
 * creates the instance on first data, records each writer's ownership strength and applies
 * exclusive ownership, minimum separation, content filtering and deadline and purge timers before
 * queueing the sample and raising the data-available status. collectSamples walks one instance or
 * all of them, copying or removing matching samples and clearing that status again. Writer loss
 * from add_change or unregister_writer moves an instance to a disposed or no-writers state with a
 * terminal sample that is returned once its queue is empty. Every public entry point runs under
 * the inherited lock, and each InstanceCache shares its owner's reader and the participant's
 * executor for its timers.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.ResettableStatus;
import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.ChangeKind_t;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIReaderHistoryCache;
import com.quavivex.cafe.ddsi.core.ElapsedTimer;
import com.quavivex.cafe.ddsi.utils.PayloadReader;
import com.quavivex.cafe.dcps.keys.DcpsKeyHash;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.domain.DomainParticipant2;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.topic.TopicImpl;
import com.quavivex.cafe.utils.CafeLogs;
import com.quavivex.cafe.utils.history.BoundedQueue;
import com.quavivex.cafe.utils.history.HistoryCache;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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
import org.omg.dds.core.policy.PolicyFactory;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;
import org.slf4j.Logger;

public class SampleCache<TYPE> extends HistoryCache implements DDSIReaderHistoryCache {
	private static final Logger LOG = CafeLogs.LOG;
    /**
     * Static, so shared by every SampleCache; each InstanceCache constructor overwrites both from
     * its participant's settings, so they hold the values of the participant whose instance was
     * created most recently.
     */
    static boolean ignoreInstanceHandle = false;
    static boolean cacheFilterData = false;

	// =========================================================================
	// ========================== Instance Variables ===========================
	// =========================================================================

	protected final DataReaderImpl<TYPE> reader;
	/**
	 * Encodes a decoded key-bearing value, or null for keyless topics, into the handle that
	 * identifies an instance in the map.
	 */
	private final KeyEncoder<TYPE> keyFactory;
	/**
	 * Called as a static method (null target) with a PayloadReader over the serialized payload;
	 * its result is passed to keyFactory and also to SampleData when building a data sample.
	 */
	private final Method keyExtractor;

    /**
     * Strength 0, used for any change that carries no ownership strength of its own.
     */
    private final OwnershipStrength defaultStrength;

	// ===============================================================
	// ========================== Constructors =======================
	// ===============================================================

	public SampleCache(DataReaderImpl<TYPE> reader, Method keyExtractor, KeyEncoder<TYPE> keyFactory) {
		// A depth of -1 makes newInstance give each instance an unbounded LinkedList instead of a
		// BoundedQueue.
		this(reader, keyExtractor, keyFactory, -1);
	}

    public SampleCache(DataReaderImpl<TYPE> reader, Method keyExtractor,
        KeyEncoder<TYPE> keyFactory, int defaultHistoryDepth) {
        super(defaultHistoryDepth);
        this.reader = reader;
        this.keyExtractor = keyExtractor;
        this.keyFactory = keyFactory;
        PolicyFactory policyFactory =
            PolicyFactory.getPolicyFactory(DomainParticipantFactoryImpl.getServiceEnvironment());
        this.defaultStrength = policyFactory.OwnershipStrength().withValue(0);
    }

	// ==========================================================================
	// ========================== Unregister Writer =============================
	// ==========================================================================

	@Override
	public void unregister_writer(DDSIInstanceHandle writerInstanceHandle, boolean disposed) {
		lock.lock();
		try {
			// The writer is removed from every instance, and notifyChanges runs once per instance
			// rather than once per call.
			for (DcpsKeyHash cacheKey : map.keySet()) {
					InstanceCache<TYPE> instance = map.get(cacheKey);
					removeWriter(writerInstanceHandle, disposed, instance, null);
					reader.notifyChanges();
			}
		} finally {
			lock.unlock();
		}
	}

    private void removeWriter(DDSIInstanceHandle writerInstanceHandle, boolean disposed,
        InstanceCache<TYPE> instance, CacheChange aChange) {
        // Drops the writer, then rescans the remaining strengths for the highest one; with no
        // writers left topStrength stays -1 and topWriter keeps its old value.
        instance.writerStrengths.remove(writerInstanceHandle);

        instance.topStrength = -1;
        OwnershipStrength writerStrength;
        int writerStrengthValue;
        for (InstanceHandle wih : instance.writerStrengths.keySet()) {
            writerStrength = instance.writerStrengths.get(wih);
            writerStrengthValue = writerStrength.getValue();
            if (writerStrengthValue > instance.topStrength) {
                instance.topStrength = writerStrengthValue;
                instance.topWriter = wih;
            }
        }

		// A disposing unregister stops the deadline only when no writer remains, yet disposes the
		// instance even if other writers are still registered.
		if (disposed) {
			if (instance.writerStrengths.size() == 0) {
				// Cancel the deadline timer
				instance.cancelDeadline();
			}

			disposeInstance(instance, aChange);
		} else {
			markNoWriters(instance, aChange);
		}
	}

    private void disposeInstance(InstanceCache<TYPE> instance, CacheChange theChange) {
        // The state check makes repeated disposes idempotent: only the first creates the terminal
        // sample, schedules a purge and signals.
        try {
            // Only add a disposal sample if it's necessary
            if (InstanceState.NOT_ALIVE_DISPOSED != instance.instanceState) {
                // Set the instance state
                instance.instanceState = InstanceState.NOT_ALIVE_DISPOSED;

                // Dispose terminal sample dummy value
                instance.terminalSample = new SampleData<TYPE>(null, theChange, null);

                // Handle PURGE delay from policy
                if (false == reader.getReaderQos().getReaderDataLifecycle()
                    .getAutoPurgeDisposedSamplesDelay().isInfinite()) {
                    if (null == instance.purgeTask) {
                        // The purge task is created once per instance and reused; scheduleTimer
                        // cancels any earlier pending purge before arming a new one.
                        instance.purgeTask = new InstancePurgeTask(instance.newHandle());
                    }
                    instance.purgeTask.scheduleTimer(reader.getReaderQos().getReaderDataLifecycle()
                        .getAutoPurgeDisposedSamplesDelay());
                }

                // Signalled so readers see the disposal even though nothing was added to the
                // queue.
                signalDataAvailable();
            }
        } catch (AlreadyClosedException e) {
            // The exception is only logged at debug level, so a dispose arriving while the reader
            // is closing is silently dropped.
            SampleCache.LOG.debug(
                "Caught an AlreadyClosedException while receiving a dispose message: drop it.");
        }
    }

	private void markNoWriters(InstanceCache<TYPE> instance, CacheChange theChange) {
        // Acts only when this was the last writer and the instance is not already disposed; a
        // disposed instance keeps its disposed state after its writers leave.
        if (instance.writerStrengths.size() == 0
            && InstanceState.NOT_ALIVE_DISPOSED != instance.instanceState) {

            // Cancel the deadline timer
            instance.cancelDeadline();

            // Dispose terminal sample
            try {
                // The no-writers purge is scheduled only on the first transition into
                // NOT_ALIVE_NO_WRITERS; later calls still replace the terminal sample and signal
                // again.
                if (InstanceState.NOT_ALIVE_NO_WRITERS != instance.instanceState) {
                    // Handle PURGE delay from policy
                    if (false == reader.getReaderQos().getReaderDataLifecycle()
                        .getAutoPurgeNoWriterSamplesDelay().isInfinite()) {

                        if (null == instance.purgeTask) {
                            instance.purgeTask = new InstancePurgeTask(instance.newHandle());
                        }
                        instance.purgeTask.scheduleTimer(reader.getReaderQos()
                            .getReaderDataLifecycle().getAutoPurgeNoWriterSamplesDelay());
                    }
                }
            } catch (NullPointerException e) {
                // Do nothing
            }

            // Set after the purge check so that check still sees the previous state.
            instance.instanceState = InstanceState.NOT_ALIVE_NO_WRITERS;
            instance.terminalSample = new SampleData<TYPE>(null, theChange, null);

            signalDataAvailable();
        }
    }

    // ======================================================================
	// ====================== Reader History Cache methods ==================
	// ======================================================================

	@Override
	public void add_change(CacheChange change) throws OutOfResourcesException {
		lock.lock();
		try {
			// Resolved before anything else because the handle selects the instance, and it is
			// written back into the change for later use.
			DDSIInstanceHandle instanceHandle = null;

            // Resolve the instance handle: taken from the change when allowed,
            // otherwise decoded from the payload or encoded from a null key
            boolean hasKey =
                (((TopicImpl<?>) reader.getTopic()).getKeyInfo().hasKey() == true);
            // When hasKey is true, the key is decoded from the payload. Otherwise every change
            // reaching this branch maps to encodeKey(null).
            if (ignoreInstanceHandle || change.getInstanceHandle() == null || hasKey) {
                if (hasKey) {
                    TYPE tempData = null;
                    PayloadReader ips = null;
                    try {
                        ips = new PayloadReader(change.getData_value().getSerializedPayload().toByteBuffer());
                        // A decode failure of any kind logs and returns without inserting; the
                        // outer finally still releases the lock.
                        tempData = (TYPE) keyExtractor.invoke(null, ips);
                        instanceHandle = keyFactory.encodeKey(tempData);
                    } catch (Exception e) {
                        SampleCache.LOG.error(
                            "Unable to find instance from received sample value. "
                            + "The sample will NOT be inserted in the reader cache.");
                        return;
                    } finally {
                        try {
                            // Close failures are ignored because the key has already been
                            // extracted or the change already rejected.
                            if (null != ips) { ips.close(); }
                        } catch (Exception e1) {
                            // Do nothing
                        }
                    }
                } else {
                    // Keyless topics map every change to the single handle produced from a null
                    // key, so they hold one instance.
                    instanceHandle = keyFactory.encodeKey(null);
                }
            } else {
                // Used only when the option to ignore handles is off, the change carries a handle
                // and the topic is keyless.
                instanceHandle = change.getInstanceHandle();
            }
			
			change.setInstanceHandle(instanceHandle);
			InstanceCache<TYPE> instance = map.get(instanceHandle);
			
    		// Any kind other than a plain unregister may create the instance; an unregister for an
    		// unknown instance is ignored further down.
    		if (change.getKind() != ChangeKind_t.NOT_ALIVE_UNREGISTERED) {
			    if (instance == null) {
	                // The key is rebuilt from the handle's two hash halves so the stored key is a
	                // DcpsKeyHash, which is the type collectSamples casts selector handles to.
	                DcpsKeyHash key = new DcpsKeyHash(instanceHandle.getKeyHash1(), instanceHandle.getKeyHash2());
	                
	                // Reservation happens only when a new instance is created, not for every
	                // incoming sample.
	                resources.reserve();				// TODO: verify whether this should be done in case of another DATA sample being received
                    
	                instance = newInstance(key);
	                map.put(key, instance);
	                key.setHistory(instance);
			    }

				OwnershipStrength swap = change.getStrength() != null ? change.getStrength()
                    : defaultStrength;
				

		        DDSIInstanceHandle writerInstanceHandle = change.getWriterInstanceHandle();
				// The previous strength is read before it is overwritten so the ownership logic
				// can tell a new or changed strength from a repeat.
				OwnershipStrength wos = instance.writerStrengths.get(writerInstanceHandle);
				instance.writerStrengths.put(writerInstanceHandle, swap);


				// Handle 'Exclusive Ownership'
				if (reader.exclusiveOwnership) {
					// Update the top strength writer if necessary
				    if ((wos == null) || (swap.getValue() != wos.getValue())) {
    					// Example: writers A at 5 (top) and B at 3; B announcing 7 exceeds 5 and
    					// becomes top. If instead A drops to 2, it is not above 5 but is the top
    					// writer, so the rescan below picks B at 3.
    					if (swap.getValue() > instance.topStrength) {
    						instance.topStrength = swap.getValue();
    						instance.topWriter = writerInstanceHandle;
                        } else if (writerInstanceHandle.equals(instance.topWriter)) {
                            // Reset to -1 so any registered strength of 0 or more wins the rescan.
                            instance.topStrength = -1;
                            int ws;
                            for (InstanceHandle wih : instance.writerStrengths.keySet()) {
                                ws = instance.writerStrengths.get(wih).getValue();						
                                if (ws > instance.topStrength) {
                                    instance.topStrength = ws;
                                    instance.topWriter = wih;
                                }
                            }
                        }
    				}
    			}


                // Under exclusive ownership, changes from any writer other than the top one only
                // update its strength and are otherwise discarded.
                if (!reader.exclusiveOwnership
                    || writerInstanceHandle.equals(instance.topWriter)) {
					if (change.getKind() == ChangeKind_t.ALIVE) {
						
						// Set the instance state
						instance.instanceState = InstanceState.ALIVE;
						// Returning to ALIVE cancels a pending purge scheduled by an earlier
						// dispose or loss of writers.
						if (null != instance.purgeTask) {
							instance.purgeTask.cancelTimer();
						}

		        		boolean insert = true;
	                    // A null payload means no data sample is queued, but the deadline below is
	                    // still restarted.
	                    if (change.getData_value().getSerializedPayload() == null) { // dispose message
	                        insert = false;
	                    }

	                    Duration minSeparation = reader.minSeparation;
	                    if (insert && !minSeparation.isZero() ) {
	                        Time lastSampleTime = instance.sampleTimer ;
	                        // A timer reading of 0 means no sample has been accepted yet, so the
	                        // first one always passes. Example: with a 100 ms separation and a
	                        // timer reading of 5,000,000,000 ns, a sample is kept only once the
	                        // wall clock in nanoseconds, derived at millisecond resolution,
	                        // exceeds 5,100,000,000.
	                        insert = (lastSampleTime.getTime(TimeUnit.NANOSECONDS) == 0L
	                                ? true
	                                : ((System.currentTimeMillis()*1000000) >
                                        (lastSampleTime.getTime(TimeUnit.NANOSECONDS) +
                                            minSeparation.getDuration(TimeUnit.NANOSECONDS))));
	                    }

	                    if (insert) {
		                    // TODO:FUTURE sort sample queue using publication timestamp (when reliable and multiple writers)
							SampleData<TYPE> sampleData = new SampleData<TYPE>(keyExtractor, change, null);
							// Filled once per instance, from the first sample that reaches this
							// point, when the filter-data caching option is on.
							if (cacheFilterData && instance.cachedData == null) {
								instance.cachedData = SampleFactory.createCachedData(sampleData.getData());
							}
							
		                    DataReader.Filter<TYPE> contentFilter = reader.contentFilter;
		                    if (contentFilter == null || matchesFilter(sampleData, contentFilter)) {
                                // Restarted only for samples that pass the content filter, so
                                // filtered-out samples do not start a new separation window.
                                instance.sampleTimer.restart() ;

								Queue<SampleData<TYPE>> dataQueue = instance.getQueue();
								// With no queue the sample is not stored, yet data-available is
								// still signalled.
								if (dataQueue != null) {
									resources.deliver(sampleData, dataQueue);
								}
								
								// TODO:FUTURE signal alive state change if applicable
								signalDataAvailable();
							}
		                }
	                    // Deadline timer must be reset even for disposal messages
						if (!reader.getReaderQos().getDeadline().getPeriod().isInfinite()) {
							// Cancel before restart keeps one periodic timer per instance; the
							// period is both the first delay and the interval, and each expiry
							// runs InstanceCache.run, which purges the instance through the
							// reader.
							instance.cancelDeadline();
							instance.startDeadline(reader.getReaderQos().getDeadline().getPeriod());
						}

					} else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED) {
						disposeInstance(instance, change);
					} else if (change.getKind() == ChangeKind_t.NOT_ALIVE_DISPOSED_UNREGISTERED) {
						// A combined dispose and unregister goes through removeWriter with
						// disposed set, which also recomputes the top writer.
						removeWriter(change.getWriterInstanceHandle(), true, instance, change);
					}
				}

				
			} else {			//NOT_ALIVE_UNREGISTERED
				// A plain unregister is processed from any writer, bypassing the
				// exclusive-ownership gate that applies to data and dispose changes.
				if (instance != null) {
					removeWriter(change.getWriterInstanceHandle(), false, instance, change);
				}
			}
			
			// Runs for every change, including those dropped by ownership, separation or
			// filtering.
			reader.notifyChanges();

        } catch (AlreadyClosedException e) {
            SampleCache.LOG.debug(
                "Caught an AlreadyClosedException while receiving a sample: drop it.");
        } finally {
			lock.unlock();
		}
	}

	private static boolean isExpired(Duration minSeparation, Time sourceTimestamp) {
		// A zero timestamp counts as expired; otherwise the result is true once the current
		// wall-clock time in nanoseconds passes the timestamp plus the separation.
		if (sourceTimestamp.getTime(TimeUnit.NANOSECONDS) == 0)
			return true;

        return (System.currentTimeMillis() * 1000000) > (
            sourceTimestamp.getTime(TimeUnit.NANOSECONDS) +
                minSeparation.getDuration(TimeUnit.NANOSECONDS));

	}
	
	// =========================================================================
	// ======================= Instance Creation ===============================
	// =========================================================================

	protected final InstanceCache<TYPE> newInstance(DDSIInstanceHandle h) {
		// -1 selects an unbounded LinkedList; any other depth gives a BoundedQueue of that size.
		if (historyDepth == -1) {
			return new InstanceCache<TYPE>(this, h, new LinkedList<SampleData<TYPE>>());
		} else {
			return new InstanceCache<TYPE>(this, h, new BoundedQueue<SampleData<TYPE>>(historyDepth));
		}
	}

    // =========================================================================
	// ======================= Data Collection Methods =========================
	// =========================================================================
	
	private int readInstanceSamples(List<Sample<TYPE>> results, DataReader.Selector<TYPE> selector, InstanceHandle instanceHandle, int count,
			boolean isOpenLock) {
		SampleData<TYPE> sample;
		// count arrives as the running total across instances and is returned increased by the
		// samples added here.
		InstanceCache<TYPE> instance = map.get(instanceHandle);

		// Whole instances whose view or instance state is not selected contribute nothing.
		if (selector.getDataState().getViewStates().contains(instance.viewState) &&
				selector.getDataState().getInstanceStates().contains(instance.instanceState)
				) {

			Queue<SampleData<TYPE>> dataQueue = instance.getQueue();
			if (dataQueue != null) {
				// The terminal sample stands in for an empty, non-alive instance, so a disposed or
				// writerless instance is still reported once.
				if (dataQueue.size() == 0 && instance.instanceState != InstanceState.ALIVE &&
						instance.terminalSample != null) {
						
						// Any filter excludes the terminal sample, since it carries no data to
						// match.
						if (selector.getFilter() == null) {
							// terminal filtering is equivalent to no filtering, so
							// push results
							sample = instance.terminalSample;
							SampleInfo info = new SampleInfo(sample.getSampleState(), instance);
							results.add(new SampleImpl<TYPE>(sample, info));
							count++;
							if (isOpenLock) {		// use the isOpenLock flag as an alias for the READ vs TAKE operation
		                        sample.setSampleState(SampleState.READ);
							}
						}
				} else {
					Iterator<SampleData<TYPE>> iter = dataQueue.iterator();
					
					// A max of -1 means no limit; otherwise iteration stops once the shared count
					// reaches the limit.
					while (iter.hasNext() && (selector.getMaxSamples() == -1 || count < selector.getMaxSamples())) {
						sample = iter.next();
						if (selector.getDataState().getSampleStates().contains(sample.getSampleState())) {
							if (matchesFilter(sample, selector.getFilter(), selector.getFilterParameters())) {
								SampleInfo info = new SampleInfo(sample.getSampleState(), instance);
								results.add(new SampleImpl<TYPE>(sample, info));
								count++;
								
								// Samples stay in the queue; only when the flag is true are they
								// marked READ, the view state set to NOT_NEW and the terminal
								// sample cleared.
								if (isOpenLock) {
			                        sample.setSampleState(SampleState.READ);
			                        instance.viewState = ViewState.NOT_NEW;
									instance.terminalSample = null; // dispose was read, so now that it was delivered, we no longer need this
								}
							}
						}
					}
    				
				}
			}
		}

        reader.notifyChanges();

        return count;
	}
	
	private int takeInstanceSamples(List<Sample<TYPE>> results, DataReader.Selector<TYPE> selector, InstanceHandle instanceHandle, int count,
			Iterator<DcpsKeyHash> mapIter) {
		SampleData<TYPE> sample;
		// Unlike the read path, a missing instance is tolerated here and simply adds nothing.
		InstanceCache<TYPE> instance = map.get(instanceHandle);


        if (null != instance) {
            Queue<SampleData<TYPE>> dataQueue = instance.getQueue();

			if (dataQueue != null &&
					selector.getDataState().getViewStates().contains(instance.viewState) &&
					selector.getDataState().getInstanceStates().contains(instance.instanceState)
					) {

				// The terminal sample is handed out at most once, because it is cleared after
				// delivery; the instance itself is not removed in this branch.
				if (dataQueue.size() == 0 && instance.instanceState != InstanceState.ALIVE &&
						instance.terminalSample != null) {

					if (selector.getFilter() != null) {  // the terminal sample is only delivered when no filter is set
						// skip
					} else {
						// push results
						sample = instance.terminalSample;
						SampleInfo info = new SampleInfo(sample.getSampleState(), instance);
						results.add(new SampleImpl<TYPE>(sample, info));
						count++;
						sample.setSampleState(SampleState.READ);
						instance.terminalSample = null; // dispose was read, so now that it was delivered, we no longer need this
					}
				} else {
				    // The size is captured first because non-matching samples are re-offered
				    // during the loop, so each original element is polled exactly once.
				    int size = dataQueue.size();
					for (int i = 0; i < size; i++) {
						if ((sample = dataQueue.poll()) != null) {
							// The limit is checked per sample, so after it is reached the loop
							// still runs and rotates every remaining sample back to the tail.
							if (selector.getDataState().getSampleStates().contains(sample.getSampleState()) &&
									matchesFilter(sample, selector.getFilter(), selector.getFilterParameters()) &&
									(selector.getMaxSamples() == -1 || count < selector.getMaxSamples())) {
							    // Keeps the inherited total of cached samples in step with each
							    // sample removed.
							    sampleCount--;
								SampleInfo info = new SampleInfo(sample.getSampleState(), instance);
								results.add(new SampleImpl<TYPE>(sample, info));
								count++;
								sample.setSampleState(SampleState.READ);
								instance.viewState = ViewState.NOT_NEW;
								instance.terminalSample = null; // dispose was read, so now that it was delivered, we no longer need this
							} else {
								// Re-offering at the tail keeps the unmatched samples in their
								// original order. Example: queue a, b, c with only b matching ends
								// as a, c.
								dataQueue.offer(sample);
							}
	                    }
					}
	                // An emptied queue on a non-alive instance removes the instance, using the
	                // caller's map iterator, which is null for a single-instance take.
	                if (dataQueue.size() == 0 && instance.instanceState != InstanceState.ALIVE) {
                        removeEmptyInstance(instanceHandle, mapIter);
	                }

				}
			}
        }

        reader.notifyChanges();

		return count;
	}

    /**
     * isTake chooses between removing samples and leaving them queued; alreadyLocked is only
     * forwarded to the read path, where it decides whether samples are marked READ.
     */
    public final int collectSamples(List<Sample<TYPE>> results, DataReader.Selector<TYPE> selector,
        boolean isTake, boolean alreadyLocked) {

		lock.lock();

		try {
		    int count = 0;
			
			if (selector.getInstance() != null) {
				
				// Nil handles are rejected before the lookup so they fail with an explicit
				// message.
				if (selector.getInstance().isNil()) {
					throw new IllegalArgumentException("Cannot use a Selector with a nilHandle");
				}

				// The selector's handle must be a DcpsKeyHash, the key type stored by add_change;
				// any other handle type fails the cast.
				InstanceCache<TYPE> testCache = map.get((DcpsKeyHash)selector.getInstance());
				if (null == testCache) {
					throw new IllegalArgumentException("Invalid InstanceHandle for this DataReader: " + selector.getInstance());
				}

				if (isTake) {
					count = takeInstanceSamples(results, selector, selector.getInstance(), count, null);
				} else {
					count = readInstanceSamples(results, selector, selector.getInstance(), count, alreadyLocked);
				}
			} else {
				// The same count flows through each instance, so maxSamples limits the whole call,
				// not each instance.
				for (Iterator<DcpsKeyHash> mapIter = map.keySet().iterator();
						mapIter.hasNext() && (selector.getMaxSamples() == -1 || count < selector.getMaxSamples());) {
					InstanceHandle instanceHandle = mapIter.next();
					if (isTake) {
					    count = takeInstanceSamples(results, selector, instanceHandle, count, mapIter);
                    } else {
						count = readInstanceSamples(results, selector, instanceHandle, count, alreadyLocked);
					}					
				}
			}

			// Clears the data-available flag under the reader's monitor, the same monitor
			// signalDataAvailable sets it under, even when nothing was returned.
			synchronized (reader) {
	            ResettableStatus dataAvailableStatus = (ResettableStatus) reader.getStatus(DataAvailableStatus.class);
	            dataAvailableStatus.setFlag(false);
			}


			reader.notifyChanges();

            return count;
			
		} finally {
			lock.unlock();
		}
	}

    /**
     * A null filter accepts everything; otherwise the filter sees the sample's data and the given
     * parameters, which is an empty array when none are passed.
     */
    private static boolean matchesFilter(SampleData sampleData, DataReader.Filter filter, Object... values) {
        if (filter == null) {
            return true;
        } else {
            return filter.match(sampleData.getData(), values);
        }
    }
	
	// =========================================================================
	// ======================= Accessor/Mutator Methods ========================
	// =========================================================================
	
	public final KeyEncoder<TYPE> getKeyFactory() {
		return keyFactory;
	}

    /**
     * Setting the flag and notifying under the reader's monitor pairs with collectSamples, which
     * clears the flag under the same monitor.
     */
    protected final void signalDataAvailable() {
        synchronized (reader) {
            ResettableStatus dataAvailableStatus = (ResettableStatus) reader.getStatus(
                DataAvailableStatus.class);		
            dataAvailableStatus.setFlag(true);			
            reader.notifyStatus(dataAvailableStatus);
        }
	}

	public final InstanceCache<TYPE> getInstance(InstanceHandle instanceHandle) {
		return map.get(instanceHandle);
	}

	@Override
	protected final HistoryInstance createInstance(DDSIInstanceHandle handle) {
		return newInstance(handle);
	}

	// ===============================================================
	// ========================== Inner Classes ======================
	// ===============================================================


    public static final class InstanceCache<TYPE> extends HistoryInstance<SampleData<TYPE>>
        implements Runnable {
		/**
		 * Starts NEW and becomes NOT_NEW once a sample from this instance is taken or read with
		 * marking on.
		 */
		public ViewState viewState = ViewState.NEW;
		public InstanceState instanceState = InstanceState.ALIVE;
		
		// TODO:FUTURE implement relaxed dispose Samples
		public SampleData<TYPE> terminalSample = null;

		/**
		 * Filled lazily by add_change when the cache-filter-data option is on.
		 */
		public Object[] cachedData = null;
		
		// Exclusive Ownership values
        public Map<InstanceHandle, OwnershipStrength> writerStrengths =
            new ConcurrentHashMap<InstanceHandle, OwnershipStrength>();

		/**
		 * -1 means no writer has been ranked yet; any real strength of 0 or more beats it.
		 */
		public int topStrength = -1;
		public InstanceHandle topWriter = null;
		
        /**
         * Starts at 0 so the minimum-separation check treats the instance as never having accepted
         * a sample.
         */
        public ElapsedTimer sampleTimer = new ElapsedTimer(0);

		/**
		 * Created on the first dispose or loss of writers, then reused for every later purge
		 * scheduling.
		 */
		public SampleCache<?>.InstancePurgeTask purgeTask = null;
		
		private final SampleCache<TYPE> owner;
		
		/**
		 * The periodic deadline future; cancelDeadline stops it but does not clear the reference.
		 */
		private ScheduledFuture<?> timer = null;

        public InstanceCache(SampleCache<TYPE> owner, DDSIInstanceHandle instanceHandle,
                Queue<SampleData<TYPE>> historyQueue) {
			super(instanceHandle, historyQueue);
			this.owner = owner;
            // Writes the static flags of SampleCache for all caches, not just this instance's
            // owner.
            ignoreInstanceHandle = ((DomainParticipant2) owner.reader.getParent().getParent())
                .settings.ignoreInstanceHandleOption.value;
            cacheFilterData = ((DomainParticipant2) owner.reader.getParent().getParent())
                .settings.cacheFilterDataOption.value;
		}

		@Override
		public final void run() {
            owner.reader.purgeInstance(this.handle);
		}
		
		public final synchronized void cancelDeadline() {
		    if (timer != null) {
		        // Cancels without interrupting a run in progress, then purges the shared executor
		        // so the cancelled task is removed from its queue.
		        timer.cancel(false);
		        ((DomainParticipant2)this.owner.reader.getParent().getParent())
		            .executor.purge();
		    }
		}

        public final synchronized void startDeadline(Duration duration) {
            // Fixed-rate scheduling repeats the purge every period until cancelDeadline or another
            // restart from add_change.
            timer = ((DomainParticipant2) owner.reader.getParent().getParent()).executor
                .scheduleAtFixedRate(this, duration.getDuration(TimeUnit.NANOSECONDS),
                    duration.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
		}
	}

	@SuppressWarnings("rawtypes")
    public final class InstancePurgeTask implements Runnable {
		private DDSIInstanceHandle handle;
		private ScheduledFuture<?> timer = null;
		
		public InstancePurgeTask(DDSIInstanceHandle instanceHandle) {
			this.handle = instanceHandle;
		}

		@Override
		public final void run() {
			unregisterInstance(this.handle);
		}
		
		public final synchronized void cancelTimer() {
			if (timer != null) {
				timer.cancel(false);
				((DomainParticipant2)reader.getParent().getParent()).executor.purge();
                // Cleared so a second cancel does nothing and scheduleTimer starts from a clean
                // state.
                timer = null;
			}
		}

        public final synchronized void scheduleTimer(Duration autoPurgeDelay) {
			// Cancel any existing timer
			this.cancelTimer();
			
			// One-shot scheduling; because the previous timer is always cancelled first, at most
			// one purge is pending per task.
			timer = ((DomainParticipant2)reader.getParent().getParent()).executor.schedule(this,
                autoPurgeDelay.getDuration(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
		}

	}

}
