/*
 * Holds a subscription-matched status: total and current match counts, the change in each since
 * the last reset, the last publication handle and a flag. The counters are public, non-final
 * fields that can be written directly from outside the class, and the getters only read them.
 * reset zeroes both change counters and clears the flag, keeping the totals and current counts.
 * copy takes a snapshot through the copy constructor.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

public final class SubscriptionMatchedStatusImpl extends
		SubscriptionMatchedStatus implements MutableStatus 
{
	private static final long serialVersionUID = -6325145191254821303L;
	private boolean flag = false;
	public int  totalCount = 0, totalCountChange = 0, 
			 currentCount = 0, currentCountChange = 0;
	public InstanceHandle lastPublicationHandle = null;
	
	public SubscriptionMatchedStatusImpl(SubscriptionMatchedStatus status)
	{
		totalCount = status.getTotalCount();
		totalCountChange = status.getTotalCountChange();
		currentCount = status.getCurrentCount();
		currentCountChange = status.getCurrentCountChange();
		lastPublicationHandle = status.getLastPublicationHandle();
	}
	
	public SubscriptionMatchedStatusImpl()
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
		return SubscriptionMatchedStatus.class;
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
	public final InstanceHandle getLastPublicationHandle() {
		return lastPublicationHandle;
	} 
	
	
	@Override
	public final void reset() {
		// Example: totalCount 6, totalCountChange 2, currentCount 3, currentCountChange 1 become
		// 6, 0, 3, 0.
		flag = false;
		totalCountChange = 0;
		currentCountChange = 0;
	} 

	@Override
	public final Status copy() {
		return new SubscriptionMatchedStatusImpl(this);
	} 

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	} 
}
