/*
 * Defines the contract for status objects that can be flagged, reset, typed and copied.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.status.Status;

public interface MutableStatus {
	boolean getFlag();
	void setFlag(boolean flag);
	void reset();
	
	@SuppressWarnings("rawtypes")
	Class<? extends Status> getStatusType();
	
	Status copy();
}
