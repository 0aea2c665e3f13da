/*
 * Data-available status holding only a boolean flag, which setFlag raises and reset clears;
 * getPublicClass reports DataAvailableStatus as its public type.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.Status;

public class DataAvailableStatusImpl extends DataAvailableStatus implements StatusImpl {

	private static final long serialVersionUID = -6028993684194011546L;

	/**
	 * Starts false, so a new instance, such as the one DataAvailableEventImpl.clone creates, is
	 * unflagged.
	 */
	private boolean flag = false;
	
	@Override
	public ServiceEnvironment getEnvironment() {
		return DomainParticipantFactoryImpl.getServiceEnvironment();
	}

	@Override
	public boolean getFlag() {
		return flag;
	}
    
    @Override
    public void setFlag(boolean flag){
    	this.flag = flag;
    }

	@Override
	public Class<? extends Status> getPublicClass() {
		return DataAvailableStatus.class;
	}
	
	@Override
	public void reset(){
		// Reset only lowers the flag, since there are no counters to clear.
		setFlag(false);
	}
}
