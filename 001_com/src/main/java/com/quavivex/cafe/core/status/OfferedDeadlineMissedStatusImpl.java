/*
 * Holds an offered-deadline-missed status: a running total, the change since the last reset, the
 * last instance handle and a flag. The counters are public, non-final fields that can be written
 * directly from outside the class, while the getters only read them. reset clears just the flag
 * and the change. copy builds a snapshot through the copy constructor.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;

public final class OfferedDeadlineMissedStatusImpl extends OfferedDeadlineMissedStatus
											 implements MutableStatus
{
	public OfferedDeadlineMissedStatusImpl() {}
	private static final long serialVersionUID = -2332443316740932855L;
	
	private boolean flag = false;
	public int  totalCount = 0, totalCountChange = 0;
	public InstanceHandle lastInstanceHandle = null;
	
	public OfferedDeadlineMissedStatusImpl(OfferedDeadlineMissedStatus status) {
		// The flag is not copied, so copy() returns an instance whose flag is false. The handle
		// reference is shared, not cloned.
		totalCount = status.getTotalCount();
		totalCountChange = status.getTotalCountChange();
		lastInstanceHandle = status.getLastInstanceHandle();	
	}
	
	@Override
	public final ServiceEnvironment getEnvironment()
	{
		return DomainParticipantFactoryImpl.getServiceEnvironment() ;
	}
	@Override
	public final boolean getFlag() {
		return this.flag;
	}
	@Override
	public final void setFlag(boolean flag) {
		this.flag = flag;
	}
	
	@Override
	public final void reset()
	{
		// Example: totalCount 7 with totalCountChange 3 becomes totalCount 7 with totalCountChange
		// 0; the total is left untouched.
		this.flag = false;
		totalCountChange = 0;
	}
	
	@Override
	public final Class<? extends Status> getStatusType() {
		return OfferedDeadlineMissedStatus.class;
	}

	@Override
	public final int getTotalCount() {
		return totalCount;
	} 

	@Override
	public final int getTotalCountChange() {
		return totalCountChange;
	} 

	@Override
	public final InstanceHandle getLastInstanceHandle() {
		return lastInstanceHandle;
	}
	@Override
	public final Status copy() {
		return new OfferedDeadlineMissedStatusImpl(this);
	} 

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	} 
}
