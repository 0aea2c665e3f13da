/*
 * Exposes a received sample through the DDS Sample API by pairing the data holder, which decodes
 * lazily, with a SampleInfo that holds its sample, view and instance states. The data and source
 * timestamp come from SampleData; the states and instance handle come from SampleInfo.
 * SampleIterator gives read-only, two-way traversal over a list of samples.
 */
package com.quavivex.cafe.sub;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ModifiableInstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.ViewState;

public final class SampleImpl<TYPE> implements Sample<TYPE> {
    
    private static final long serialVersionUID = -800629488518867026L;
    private SampleData<TYPE> sampleData;
    private SampleInfo sampleInfo;

    /**
     * Delegates all navigation to a ListIterator; each mutating method throws, and close does
     * nothing, so nothing needs releasing.
     */
    public static final class SampleIterator<ITERTYPE> implements Sample.Iterator<ITERTYPE> {
        private ListIterator<Sample<ITERTYPE>> iterator;
        
        protected SampleIterator(List<Sample<ITERTYPE>> samples) {
            iterator = samples.listIterator();
        }

        @Override
        public final boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public final org.omg.dds.sub.Sample<ITERTYPE> next() {
            return iterator.next();
        }

        @Override
        public final boolean hasPrevious() {
            return iterator.hasPrevious();
        }

        @Override
        public final org.omg.dds.sub.Sample<ITERTYPE> previous() {
            return iterator.previous();
        }

        @Override
        public final int nextIndex() {
            return iterator.nextIndex();
        }

        @Override
        public final int previousIndex() {
            return iterator.previousIndex();
        }

        @Override
        public final void close() throws IOException {
            //nop
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException("As specified in PSM");
            
        }

        @Override
        public final void set(Sample sample) {
            throw new UnsupportedOperationException("As specified in PSM");
            
        }

        @Override
        public final void add(Sample sample) {
            throw new UnsupportedOperationException("As specified in PSM");
            
        }
    } 
    
    public SampleImpl(SampleData<TYPE> sampleData, SampleInfo sampleInfo) {
        this.sampleData = sampleData;
        this.sampleInfo = sampleInfo;
    }

    @Override
    public final ServiceEnvironment getEnvironment() {
        // Comes from the factory's static environment, so every sample returns the same value.
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }
    
    
    @Override
    public final TYPE getData() {
        // The first call may decode the payload, and later calls get the cached object.
        return this.sampleData.getData();
    }

    @Override
    public final SampleState getSampleState() {
        return this.sampleInfo.sampleState;
    }

    @Override
    public final ViewState getViewState() {
        return this.sampleInfo.viewState;
    }

    @Override
    public final InstanceState getInstanceState() {
        return this.sampleInfo.instanceState;
    }

    @Override
    public final Time getSourceTimestamp() {
        return this.sampleData.getSourceTimestamp();
    }

    @Override
    public final ModifiableInstanceHandle getInstanceHandle() {
        // Returns a copy, so callers can change the handle without touching the shared SampleInfo;
        // returns null when no handle is set.
        return this.sampleInfo.instanceHandle == null ? null : this.sampleInfo.instanceHandle.modifiableCopy();
    }

    @Override
    public final ModifiableInstanceHandle getPublicationHandle() {
        // Copies the writer instance handle from the sample's cache change.
        return sampleData.getCacheChange().getWriterInstanceHandle().modifiableCopy();
    }

    /**
     * Each generation-count and rank accessor below throws UnsupportedOperationException, so
     * callers must not depend on them.
     */
    @Override
    public final int getDisposedGenerationCount() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int getNoWritersGenerationCount() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int getSampleRank() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int getGenerationRank() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int getAbsoluteGenerationRank() {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    @Override
    public final Sample<TYPE> clone() {
        // Shallow copy: both samples share the same SampleData and SampleInfo, so data decoded
        // through one is cached for the other.
        return new SampleImpl<TYPE>(this.sampleData, this.sampleInfo);
    }

}
