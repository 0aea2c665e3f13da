/*
 * Condition that a wait set can register with, wake through trigger, and ask whether it is closed.
 */
package com.quavivex.cafe.core;

import org.omg.dds.core.Condition;

public abstract interface AttachableCondition extends Condition {
	public abstract void attachWaitSet(WaitSetImpl waitSet);

	public abstract void detachWaitSet(WaitSetImpl waitSet);

	public abstract void detachAllWaitSets();

	public abstract void trigger();
	
	public boolean closed();
}
