/*
 * Publication-matched status with public counters for total and current matches, the change in
 * each since the last reset, the last subscription handle and a flag. Values are copied from
 * another status through its getters and read back through the standard accessors. reset clears
 * only the flag and the two change counters, so the cumulative and current counts survive.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.PublicationMatchedStatus;
import org.omg.dds.core.status.Status;

public class PublicationMatchedStatusImpl extends PublicationMatchedStatus implements StatusImpl {

	private static final long serialVersionUID = -6325145191254821303L;
	
	private boolean flag = false;
	
    /**
     * Public so they can be set without setters; none of them is range-checked.
     */
    public int totalCount = 0;
    public int totalCountChange = 0;
    public int currentCount = 0;
    public int currentCountChange = 0;
    public InstanceHandle lastSubscriptionHandle = null;
	
    
    public PublicationMatchedStatusImpl(){
    	
    }
    
    /**
     * The flag is not among the copied values, so it stays false; a null other throws
     * NullPointerException.
     */
    public PublicationMatchedStatusImpl(PublicationMatchedStatus other){
    	this.totalCount = other.getTotalCount();
    	this.totalCountChange = other.getTotalCountChange();
    	this.currentCount = other.getCurrentCount();
    	this.currentCountChange = other.getCurrentCountChange();
    	this.lastSubscriptionHandle = other.getLastSubscriptionHandle();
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
		return PublicationMatchedStatus.class;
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
	 public InstanceHandle getLastSubscriptionHandle(){
		 return lastSubscriptionHandle;
	 }
	 
	 /**
	  * Example: totalCount 4, totalCountChange 1, currentCount 2 and currentCountChange 1 become
	  * 4, 0, 2 and 0.
	  */
	 @Override
	public void reset(){
		setFlag(false);
		totalCountChange = 0;
        currentCountChange = 0;
	}

}
