/*
 * Holds a publication-matched status: total and current match counts, the change in each since the
 * last reset, the last subscription handle and a flag. The counters are public, non-final fields
 * that can be written directly from outside the class, and the getters only read them. reset
 * zeroes both change counters and clears the flag, leaving the totals and current counts. copy
 * takes a snapshot through the copy constructor.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;

public final class PublicationMatchedStatusImpl extends PublicationMatchedStatus implements MutableStatus 
{
	private static final long serialVersionUID = -6325145191254821303L;
	private boolean flag = false;
	public int  totalCount = 0, totalCountChange = 0, 
	 currentCount = 0, currentCountChange = 0;
	public InstanceHandle lastSubscriptionHandle = null;
	
	
	public PublicationMatchedStatusImpl(PublicationMatchedStatus status)
	{
		totalCount = status.getTotalCount();
		totalCountChange = status.getTotalCountChange();
		currentCount = status.getCurrentCount();
		currentCountChange = status.getCurrentCountChange();
		lastSubscriptionHandle = status.getLastSubscriptionHandle();
	}
	
	public PublicationMatchedStatusImpl()
	{
		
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
	public final Class<? extends Status> getStatusType() {
		return PublicationMatchedStatus.class;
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
	public final int getCurrentCount() {
		return currentCount;
	} 

	@Override
	public final int  getCurrentCountChange() {
		return currentCountChange;
	} 

	@Override
	public final InstanceHandle getLastSubscriptionHandle() {
		return lastSubscriptionHandle;
	} 
	
	
	@Override
	public final void reset() {
		// Example: totalCount 4, totalCountChange 1, currentCount 2, currentCountChange -1 become
		// 4, 0, 2, 0.
		flag = false;
		totalCountChange = 0;
		currentCountChange = 0;
	} 

	@Override
	public final Status copy() {
		return new PublicationMatchedStatusImpl(this);
	} 

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	} 
}
