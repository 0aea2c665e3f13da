/*
 * Requested-deadline-missed status storing a cumulative totalCount, the totalCountChange since the
 * last reset, the last instance handle and a flag. The copy constructor reads another status's
 * getters to take a snapshot without its flag. reset drops the flag and the change while keeping
 * the total and the handle.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.RequestedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;

public class RequestedDeadlineMissedStatusImpl extends RequestedDeadlineMissedStatus implements StatusImpl {

	private static final long serialVersionUID = -2332443316740932855L;

	/**
	 * Starts false and is not copied from other, so new and copied instances alike begin
	 * unflagged.
	 */
	private boolean flag = false;
    public int totalCount = 0;
    public int totalCountChange = 0;
    public InstanceHandle lastInstanceHandle = null;
    
    
    public RequestedDeadlineMissedStatusImpl() {

	}
    
    /**
     * Calling getters on a null other throws NullPointerException.
     */
    public RequestedDeadlineMissedStatusImpl(RequestedDeadlineMissedStatus other){
    	this.totalCount = other.getTotalCount();
    	this.totalCountChange = other.getTotalCountChange();
    	this.lastInstanceHandle = other.getLastInstanceHandle();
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

	/**
	 * Example: totalCount 9 with totalCountChange 3 leaves totalCount 9 and totalCountChange 0.
	 */
	@Override
	public void reset(){
		setFlag(false);
		totalCountChange = 0;
	}
	
	@Override
	public Class<? extends Status> getPublicClass() {
		return RequestedDeadlineMissedStatus.class;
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
	 public InstanceHandle getLastInstanceHandle(){
		 return lastInstanceHandle;
	 }
}
