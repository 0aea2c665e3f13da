/*
 * Offered-deadline-missed status holding a cumulative totalCount, the totalCountChange since the
 * last reset, the last instance handle and a flag. The copy constructor snapshots another status
 * through its getters but not its flag. reset zeroes only the change and the flag, leaving the
 * cumulative total and the handle.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.OfferedDeadlineMissedStatus;
import org.omg.dds.core.status.Status;

public class OfferedDeadlineMissedStatusImpl extends OfferedDeadlineMissedStatus implements StatusImpl {

	private static final long serialVersionUID = -2332443316740932855L;

	/**
	 * Left out of the copy constructor, so copies start false.
	 */
	private boolean flag = false;
    public int totalCount = 0;
    public int totalCountChange = 0;
    public InstanceHandle lastInstanceHandle = null;
    
    public OfferedDeadlineMissedStatusImpl() {
	}
    
    /**
     * Throws NullPointerException if other is null, because its getters are called directly.
     */
    public OfferedDeadlineMissedStatusImpl(OfferedDeadlineMissedStatus other){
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
	 * Example: totalCount 7 with totalCountChange 2 becomes totalCount 7 with totalCountChange 0.
	 */
	@Override
	public void reset(){
		setFlag(false);
		totalCountChange = 0;
	}
	
	@Override
	public Class<? extends Status> getPublicClass() {
		return OfferedDeadlineMissedStatus.class;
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
