/*
 * Holds one received sample: its cache change, an optional already-decoded value and its read
 * state. getData decodes the serialized payload lazily through a static decoder method and caches
 * the result, so later calls return the same object.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.utils.PayloadReader;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.omg.dds.core.Time;
import org.omg.dds.sub.SampleState;

public final class SampleData<TYPE> implements Serializable{
    
    private static final long serialVersionUID = -5104597314308042827L;

    
    /**
     * Being transient, the decoder is null after deserialization, so a deserialized instance can
     * only return data that was already decoded.
     */
    private final transient Method decoder;
    private CacheChange change;
    private TYPE data;
    
    /**
     * Every new sample starts as NOT_READ; only callers in this package or subclasses can change
     * it.
     */
    private SampleState sampleState = SampleState.NOT_READ;
    
    public SampleData(Method decoder, CacheChange change, TYPE data) {
        this.decoder = decoder;
        this.change = change;
        this.data = data;
    }
    
    private SampleData(SampleData<TYPE> sampleData) {
        this.decoder = sampleData.decoder;
        this.change = sampleData.change;
        this.data = sampleData.data;
    }

    protected final SampleState getSampleState() {
        return sampleState;
    }

    protected final void setSampleState(SampleState sampleState) {
        this.sampleState = sampleState;
    }


    protected final CacheChange getChange() {
        return change;
    }

    /**
     * Synchronized so that concurrent callers decode at most once; a missing data value or payload
     * returns null without caching, so a later call tries again.
     */
    public final synchronized TYPE getData() {
        if (this.data == null && this.decoder != null && this.change != null) {
            PayloadReader payloadReader = null;
            try {
                if(change.getData_value() == null) return null;
                if(change.getData_value().getSerializedPayload() == null) return null;
                // Resetting the reader index makes every decode read from the start of the
                // payload.
                change.getData_value().getSerializedPayload().resetReaderIndex();
                payloadReader = new PayloadReader(change.getData_value().getSerializedPayload().toByteBuffer());
                // The decoder is invoked as a static method with the PayloadReader as its only
                // argument; any failure is rethrown as an unchecked exception, and the reader is
                // closed in finally.
                this.data = (TYPE) this.decoder.invoke(null, payloadReader);
            }
            catch (final Exception exc) {
                throw new RuntimeException("Unable to decode sample", exc);
            } finally {
                try {
                    if(payloadReader != null) {
                        payloadReader.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Decoding sample : problem closing stream");
                }
            }
        }
        return this.data;
    }
    
    /**
     * Returns the writer's timestamp carried in the change, so the change must be set.
     */
    public final Time getSourceTimestamp() {
        return change.getWriterTimestamp();
    }
}
