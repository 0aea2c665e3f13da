/*
 * Holds one received change for the reader cache together with its lazily decoded value and its
 * READ or NOT_READ state. The value is decoded from the change's serialized payload by
 * helperReadMethod on the first getData call, and the decoded value is kept after that. A
 * SampleData built with a null read method or change never decodes, which is how the cache's
 * data-less state samples return null data.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.ddsi.CacheChange;
import com.quavivex.cafe.ddsi.utils.CDRInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.omg.dds.core.Time;
import org.omg.dds.sub.SampleState;

public class SampleData<TYPE> implements Serializable {
    private static final long serialVersionUID = -5104597314308042827L;
    /**
     * Transient, so after Java deserialization it is null and getData can only return a value
     * decoded earlier.
     */
    private final transient Method helperReadMethod;
    private CacheChange change;
    private TYPE data;
    private SampleState sampleState;
    
    
    public SampleData(Method helperReadMethod,CacheChange change,TYPE data){
        this.sampleState = SampleState.NOT_READ; 
        this.helperReadMethod = helperReadMethod;
        this.change = change;
        this.data = data;
    }
    
    /**
     * The copy shares the change and decoded data but starts again as NOT_READ.
     */
    public SampleData(SampleData<TYPE> anotherSamlpeData){
        this.sampleState = SampleState.NOT_READ; 
        this.helperReadMethod = anotherSamlpeData.helperReadMethod;
        this.change = anotherSamlpeData.change;
        this.data = anotherSamlpeData.data;
    }
    
    protected SampleState getSampleState() {
        return sampleState;
    }

    protected void setSampleState(SampleState state) {
        sampleState = state;
    }
    
    protected CacheChange getCacheChange(){
        return change;
    }
    
    /**
     * Synchronized so concurrent readers decode at most once at a time; a failed decode leaves
     * data null, so the next call tries again.
     */
    public synchronized TYPE getData(){
        if (data == null && helperReadMethod != null && change != null){
            CDRInputStream stream = null;
            try {
                if (change.getData_value()==null){
                    return null;
                }
                if (change.getData_value().getSerializedPayload() == null) {
                    return null;
                }
                // Rewinds the payload first, since it may already have been read, for example when
                // add_change decoded it to compute the key hash.
                change.getData_value().getSerializedPayload().resetReaderIndex();
                stream = new CDRInputStream(change.getData_value().getSerializedPayload().toByteBuffer());
                data = (TYPE)helperReadMethod.invoke(null,stream);
            } catch (Exception e) {
                // Any failure, including errors from the reflective call, surfaces as an unchecked
                // RuntimeException to the caller.
                throw new RuntimeException("Unable to decode sample",e);
            } finally {
                if (stream != null){
                    try {
                        stream.close();
                    } catch (IOException e) {
                        throw new RuntimeException("Decoding sample : problem closing stream");
                    }
                }
            }
        }
    	return data;
    }
    public Time getSourceTimestamp(){
        return getCacheChange().getWriterTimestamp();
    }
}
