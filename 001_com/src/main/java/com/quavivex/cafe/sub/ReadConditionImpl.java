package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.AbstractCondition;
import com.quavivex.cafe.core.WaitSetImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;

import java.util.Iterator;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.ViewState;

/**
 * The ReadCondition conditions are conditions specifically dedicated to read operations and attached to one DataReader.
 *
 * @param <ENTITY> The topic type name managed by the DataReader
 */
public final class ReadConditionImpl<ENTITY extends Entity<?, ?>> extends AbstractCondition implements ReadCondition<ENTITY> {
    /**
     * Doubles as the closed flag: a null reader means the condition is closed, which is what
     * isClosed reports.
     */
    private DataReader<ENTITY> reader;
    private Subscriber.DataState dataState;

 
    /**
     * Creates a new ReadConditionImpl associated with a DataReader and corresponding states filter
     * @param reader The DataReader that the ReadCondition belongs to
     * @param dataState The DataState filter
     */
    public ReadConditionImpl(DataReader<ENTITY> reader, Subscriber.DataState dataState) {
        this.dataState = dataState;
        this.reader = reader;
    }

    /* (non-Javadoc)
     * @see org.omg.dds.sub.ReadCondition#getParent()
     */
    @Override
    public final DataReader<ENTITY> getParent() {
        return reader;
    }

    @Override
    public final void trigger() {
        // Wakes every attached wait set with no state check; whether the condition actually holds
        // is computed separately by getTriggerValue.
        for (WaitSetImpl waitSet : waitSets) {
            waitSet.onConditionTriggered(this, null);
        }
    }

    
    /* (non-Javadoc)
     * @see org.omg.dds.core.Condition#getTriggerValue()
     */
    @Override
    public synchronized final boolean getTriggerValue() {
        Set<InstanceState> instanceSet = this.dataState.getInstanceStates();
        Set<ViewState> viewSet = this.dataState.getViewStates();
        Set<SampleState> sampleSet = this.dataState.getSampleStates();   
        // The cast requires the constructor's reader to be a DataReaderImpl; any other DataReader
        // fails here with ClassCastException.
        Sample.Iterator<ENTITY> iter = ((DataReaderImpl<ENTITY>) this.reader).readIterator(false);
        // True as soon as one sample matches an entry in all three state sets; false when the
        // reader holds no samples or any of the sets is empty.
        while(iter.hasNext()) {
            Sample<ENTITY> s = iter.next();
            Iterator<InstanceState> instance_iter = instanceSet.iterator();
            while(instance_iter.hasNext()) {
                InstanceState instanceState = instance_iter.next();
                if(0 == s.getInstanceState().compareTo(instanceState)) {
                    Iterator<ViewState> view_iter = viewSet.iterator();
                    while(view_iter.hasNext()) {
                        ViewState viewState = view_iter.next();
                        if(0 == s.getViewState().compareTo(viewState)) {
                            Iterator<SampleState> sample_iter = sampleSet.iterator();
                            while(sample_iter.hasNext()) {
                                SampleState sampleState = sample_iter.next();
                                if(0 == s.getSampleState().compareTo(sampleState)) {
                                    /* All states match, so the condition is triggered. */
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the SampleState filter that will filter which data is associated to the containing ReadCondition
     * 
     * @return the SampleState bitmask filter
     */
    @Override
    public final Set<SampleState> getSampleStates() {
        return dataState.getSampleStates();
    }

    /**
     * Returns the list of ViewState that will filter which data is associated to the containing ReadCondition
     *
     * @return the ViewState bitmask filter
     */
    @Override
    public final Set<ViewState> getViewStates() {
        return dataState.getViewStates();
    }

    /**
     * Returns the InstanceState mask which is the union of the InstanceStates parameter
     *
     * @return the InstanceState filter
     */
    @Override
    public final Set<InstanceState> getInstanceStates() {
        return dataState.getInstanceStates();
    }

    
    /* (non-Javadoc)
     * @see org.omg.dds.sub.ReadCondition#close()
     */
    @Override
    public final void close() {
        // Closing an already closed condition does nothing. Closing while still attached to a wait
        // set throws and leaves the reader in place, so the condition stays open.
        if(this.reader!= null){
            if(!this.waitSets.isEmpty()){
                throw new PreconditionNotMetExceptionImpl("Cannot close condition still attached to a WaitSet");
            }else{
                this.reader = null;
            }
        }
    }

    @Override
    public final boolean isClosed() {
        return(this.reader == null)?true:false;
    }

}
