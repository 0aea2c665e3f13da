package com.quavivex.cafe.core;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.ServiceEnvironment;

/**
 * A <code>Condition</code> object is an abstract class that allows an
 * application to wait until some <em>trigger value</em> is true. The exact
 * implementation of different types of <code>Condition</code> objects is hidden
 * by the <code>org.omg.dds.core.Condition</code> interface, which includes the
 * one single operation <em>getTriggerValue</em>. The only relevant operation on
 * a Condition is therefore to test if the trigger value is currently true.
 * <p>
 * WaitSets attached to this condition are notified by {@link #trigger()}.
 */
public abstract class AbstractCondition implements InternalCondition {

    /**
     * A list, so a wait set attached twice is notified twice, and each detach removes a single
     * occurrence.
     */
    protected Collection<WaitSetImpl> waitSets;

    public AbstractCondition() {
        this.waitSets = new ArrayList<WaitSetImpl>();
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

    @Override
    public final void attachWaitSet(WaitSetImpl ws) {
        this.waitSets.add(ws);
    }

    @Override
    public final void detachWaitSet(WaitSetImpl ws) {
        this.waitSets.remove(ws);
    }

    @Override
    public final void clearWaitSets() {
        this.waitSets.clear();
    }

    /**
     * Passes a null status, which the listener wait sets ignore in dispatchStatus.
     */
    @Override
    public void trigger() {
        for (WaitSetImpl ws : waitSets) {
            ws.onConditionTriggered(this, null);
        }
    }

    /**
     * Never closed here. WaitSetImpl refuses to attach or detach only closed conditions.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

}
