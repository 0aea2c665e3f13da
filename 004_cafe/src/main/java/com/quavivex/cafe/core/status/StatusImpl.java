/*
 * Contract shared by the status classes: a raisable flag, reset, and their public DDS status type.
 */
package com.quavivex.cafe.core.status;

import org.omg.dds.core.status.Status;

public interface StatusImpl {

	public boolean getFlag();
	
	public void setFlag(boolean flag);
	
	public void reset();
	
	public Class<? extends Status> getPublicClass();
}
