/*
 * A condition that holds when the parent reader has at least one sample matching the configured
 * instance, view and sample states. getTriggerValue scans the iterator from the parent's
 * read(false) and checks each sample against all three state sets. trigger only forwards to the
 * wait sets the condition is attached to. close detaches it from the parent and refuses while any
 * wait set is still attached.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.AttachableConditionImpl;
import com.quavivex.cafe.core.WaitSetImpl;
import com.quavivex.cafe.ddsi.core.PreconditionNotMetExceptionImpl;

import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.InstanceState;
import org.omg.dds.sub.ReadCondition;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.SampleState;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.sub.ViewState;

public class ReadConditionImpl<ENTITY extends Entity<?, ?>> extends
        AttachableConditionImpl implements ReadCondition<ENTITY> {
    /**
     * Null marks the condition as closed; see closed().
     */
    private DataReader<ENTITY> parent;
    private Subscriber.DataState states;

    public ReadConditionImpl(DataReader<ENTITY> parent, Subscriber.DataState states) {
        this.states = states;
        this.parent = parent;
    }

    @Override
    public DataReader<ENTITY> getParent() {
        return parent;
    }

    @Override
    public void trigger() {
        // Trigger all the waitsets that this condition is attached to
        for (WaitSetImpl waitSet : this.waitSets) {
            waitSet.trigger();
        }
    }

    @Override
    public synchronized boolean getTriggerValue() {
        Set<InstanceState> instanceStSet = this.states.getInstanceStates();
        Set<ViewState> viewStSet = this.states.getViewStates();
        Set<SampleState> sampleStSet = this.states.getSampleStates();

        // The parent is cast to AbstractDataReader to reach read(boolean), so it must be one of
        // this implementation's readers.
        Sample.Iterator<?> samples = ((AbstractDataReader) this.parent)
                .read(false);
        // A sample matches when each of its three states equals a member of the matching set. For
        // example, ALIVE, NEW and NOT_READ match the sets {ALIVE}, {NEW, NOT_NEW} and {NOT_READ}.
        // An empty set in any dimension means no sample can match.
        while (samples.hasNext()) {
            Sample<?> s = samples.next();
            for (InstanceState instanceSt : instanceStSet) {
                if (0 == s.getInstanceState().compareTo(instanceSt)) {
                    for (ViewState viewSt : viewStSet) {
                        if (0 == s.getViewState().compareTo(viewSt)) {
                            for (SampleState sampleSt : sampleStSet) {
                                if (0 == s.getSampleState()
                                        .compareTo(sampleSt)) {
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

    @Override
    public Set<SampleState> getSampleStates() {
        return this.states.getSampleStates();
    }

    @Override
    public Set<ViewState> getViewStates() {
        return this.states.getViewStates();
    }

    @Override
    public Set<InstanceState> getInstanceStates() {
        return this.states.getInstanceStates();
    }

    @Override
    public void close() {
        // Closing twice does nothing; parent is cleared only when no wait set remains attached.
        if (null != parent) {
            if (!waitSets.isEmpty()) {
                throw new PreconditionNotMetExceptionImpl(
                        "Cannot close condition still attached to a WaitSet");
            }
            parent = null;
        }
    }

    @Override
    public boolean closed() {
        return null == parent;
    }
}
