/*
 * Subscription-matched status with public counters for total and current matched publications,
 * their changes since the last reset, the last publication handle and a flag. The copy constructor
 * snapshots another status through its getters, and the standard accessors read the fields back.
 * reset lowers the flag and zeroes both change counters, while the total, current count and handle
 * stay.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.Status;
import org.omg.dds.core.status.SubscriptionMatchedStatus;

public class SubscriptionMatchedStatusImpl extends SubscriptionMatchedStatus implements StatusImpl {

	private static final long serialVersionUID = -6325145191254821303L;
	
	/**
	 * Not copied from other, so every instance begins false.
	 */
	private boolean flag = false;
	
    /**
     * Public and unchecked, so any int can be assigned.
     */
    public int totalCount = 0;
    public int totalCountChange = 0;
    public int currentCount = 0;
    public int currentCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;
	
    
    public SubscriptionMatchedStatusImpl(){
    	
    }
    
    /**
     * Throws NullPointerException for a null other, at the first getter call.
     */
    public SubscriptionMatchedStatusImpl(SubscriptionMatchedStatus other){
    	this.totalCount = other.getTotalCount();
    	this.totalCountChange = other.getTotalCountChange();
    	this.currentCount = other.getCurrentCount();
    	this.currentCountChange = other.getCurrentCountChange();
    	this.lastPublicationHandle = other.getLastPublicationHandle();
    }
    
	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public boolean getFlag() {
		return flag;
	}

	@Override
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public Class<? extends Status> getPublicClass() {
		return SubscriptionMatchedStatus.class;
	}

	 @Override
	 public int getTotalCount(){
		 return totalCount;
	 }
	 
	@Override
	 public int getTotalCountChange(){
		 return totalCountChange;
	 }
	 
	@Override
	 public int getCurrentCount(){
		 return currentCount;
	 }
	 
	@Override
	 public int getCurrentCountChange(){
		 return currentCountChange;
	 }
	 
	@Override
	 public InstanceHandle getLastPublicationHandle(){
		 return lastPublicationHandle;
	 }
	 
	 /**
	  * Example: totalCount 5, totalCountChange 2, currentCount 3 and currentCountChange 1 become
	  * 5, 0, 3 and 0.
	  */
	 @Override
	public void reset(){
		setFlag(false);
		totalCountChange = 0;
        currentCountChange = 0;
	}

}
