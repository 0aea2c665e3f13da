/*
 * Holds one received sample for a data reader: the cache change it came from, a value decoded
 * lazily from that change, a read/not-read state and a local creation time. getData decodes the
 * change's serialized payload through a static helper method called by reflection and keeps the
 * result. compareTo orders samples by writer timestamp, or by local creation time when there is
 * none, then by creation time, then by a process-wide arrival counter, so samples with identical
 * timestamps still get a fixed order.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.core.ModifiableTimeImpl;
import com.quavivex.cafe.ddsi.core.TimeImpl;
import com.quavivex.cafe.ddsi.utils.DDSIPayloadInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.dds.core.Time;
import org.omg.dds.sub.SampleState;

public class SampleData<TYPE> implements Serializable, Comparable<SampleData<TYPE>> {
    private static final long serialVersionUID = -5104597314308042827L;
    /**
     * Static decode method, invoked with a null target and a DDSIPayloadInputStream. Being
     * transient, it is null after Java deserialization, and getData then returns whatever data
     * already holds.
     */
    private final transient Method helperReadMethod;
    private CacheChange change;
    private TYPE data;
    private SampleState sampleState = SampleState.NOT_READ;
    private Time sampleCreationTime;
    /**
     * Shared counter. Each instance takes the next value when it is constructed, which gives a
     * strict creation order for the last tie-breaker in compareTo.
     */
    private static final AtomicLong ARRIVALS = new AtomicLong();
    private final long arrival = ARRIVALS.getAndIncrement();

    public SampleData(Method helperReadMethod,
                      CacheChange change,
                      TYPE data) {
        this.helperReadMethod = helperReadMethod;
        this.change = change;
        this.data = data;
        // Local clock reading taken at construction. It is the fallback timestamp and the second
        // sort key.
        this.sampleCreationTime = TimeImpl.GetCurrentTime();
    }

    protected SampleState getSampleState() {
        return sampleState;
    }

    protected void setSampleState(SampleState state) {
        this.sampleState = state;
    }

    protected CacheChange getCacheChange() {
        return change;
    }

    /**
     * Synchronized so concurrent callers don't decode the same payload twice. Once a decode yields
     * a non-null value, later calls return it without decoding again.
     */
    public synchronized TYPE getData() {
        if(data == null) {
            if ((helperReadMethod != null) && (change != null)) {
                DDSIPayloadInputStream stream = null;
                try {
                    // A missing or invalid data value, or one without a payload, returns null
                    // without caching anything, so each later call checks again.
                    if (null == change.getData_value())
                        return null;
                    if (change.getData_value().isValid() == false)
                        return null;
                    if (change.getData_value().getSerializedPayload() == null)
                        return null;
                    // Rewinds the payload's reader index so the new stream starts at the beginning
                    // even if the buffer was read before.
                    change.getData_value().getSerializedPayload().resetReaderIndex();
                    stream =  new DDSIPayloadInputStream(change.getData_value().getSerializedPayload().toByteBuffer());
                    data = (TYPE) helperReadMethod.invoke(null, stream);
                } catch (Exception e) {
                    // Every failure, including reflection errors and exceptions thrown by the
                    // decoder, is rethrown unchecked with the cause attached.
                    throw new RuntimeException("Unable to decode sample", e);
                } finally {
                    if(null != stream) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            throw new RuntimeException("Decoding sample : problem closing stream");
                        }
                    }
                }
            }
        }
        return data;
    }

    public Time getSourceTimestamp() {
        if(this.getCacheChange() != null && this.getCacheChange().getWriterTimestamp() != null) {
            return this.getCacheChange().getWriterTimestamp();
        } else {
            // Without a writer timestamp, a time built from -1 is returned rather than null.
            return new ModifiableTimeImpl(-1L);
        }
    }

    Time getAvailableTimestamp() {
        // Prefer the writer timestamp; fall back to the local creation time
        // of this sample when the writer timestamp isn't available.
        if (this.getCacheChange() != null && this.getCacheChange().getWriterTimestamp() != null) {
            return this.getCacheChange().getWriterTimestamp();
        } else {
            return this.sampleCreationTime;
        }
    }

    @Override
    public int compareTo(SampleData<TYPE> o) {
        int result;

        // 1st criterium: timestamp (oldest first)
        result = this.getAvailableTimestamp().compareTo(o.getAvailableTimestamp());
        if (result != 0) return result;

        // 2nd criterium: arrival time
        result = this.sampleCreationTime.compareTo(o.sampleCreationTime);
        if (result != 0) return result;

        // 3rd criterium: arrival order, so a sorted collection keeps two distinct samples with
        // identical timestamps as separate entries, the later one last.
        return Long.compare(this.arrival, o.arrival);
    }
}
