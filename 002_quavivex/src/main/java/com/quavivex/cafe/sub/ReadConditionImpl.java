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

/**
 * Read condition that is true while the parent reader holds a sample matching one of its instance,
 * view and sample states.
 */
public class ReadConditionImpl<ENTITY extends Entity<?, ?>> extends AttachableConditionImpl implements ReadCondition<ENTITY>{

	private DataReader<ENTITY> parent;
	private Subscriber.DataState states;
	/** The condition wait sets are triggered with: this one, or the condition that wraps it. */
	public ReadCondition<?> outer = this;
	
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
		// Only notifies attached WaitSets, and only while a sample matches; no status is passed.
		if (!waitSets.isEmpty() && getTriggerValue()) {
			for(WaitSetImpl waitSet : waitSets){
				waitSet.trigger(outer,null);
			}
		}
	}

	/**
	 * Changes no state. Not synchronized: trigger() calls it holding the reader's cache lock.
	 */
	@Override
	public boolean getTriggerValue() {
		Set<InstanceState> instanceStSet = states.getInstanceStates();
		Set<ViewState> viewStSet = states.getViewStates();
		Set<SampleState> sampleStSet = states.getSampleStates();

		// True if any sample matches an instance, view and sample state of this condition
		Sample.Iterator<?> samples = ((AbstractDataReader<?>)parent).read(false);
		while(samples.hasNext()){
			Sample<?> s = samples.next();
			for (InstanceState instanceSt : instanceStSet){
				// The nested loops test membership in each state set. If any of the three sets is
				// empty, the result is always false.
				if ( 0 == s.getInstanceState().compareTo(instanceSt)){
					for (ViewState viewSt : viewStSet){
						if ( 0 == s.getViewState().compareTo(viewSt)){
							for (SampleState sampleSt : sampleStSet){
								if ( 0 == s.getSampleState().compareTo(sampleSt))
									return true;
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
		return states.getSampleStates();
	}

	@Override
	public Set<ViewState> getViewStates() {
		return states.getViewStates();
	}

	@Override
	public Set<InstanceState> getInstanceStates() {
		return states.getInstanceStates();
	}

	@Override
	public void close() {
		// Refused while still attached to a WaitSet. Closing again does nothing.
		if (null != parent) {
			if (!waitSets.isEmpty()) {
				throw new PreconditionNotMetExceptionImpl(
						"Cannot close condition still attached to a WaitSet");
			}
			parent = null;
		}
	}
	
	@Override
	public boolean closed(){
        // A condition counts as closed once its parent has been cleared.
        return null == parent;
	}
}
