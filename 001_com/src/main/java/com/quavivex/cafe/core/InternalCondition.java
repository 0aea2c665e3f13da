/*
 * Adds the wait-set registration and trigger hooks that WaitSetImpl requires of every condition it
 * accepts.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.Condition;

public interface InternalCondition extends Condition {

    public void attachWaitSet(WaitSetImpl ws);

    public void detachWaitSet(WaitSetImpl ws);

    public void clearWaitSets();

    public void trigger();

    public boolean isClosed();
}
