/*
 * Liveliness-changed status whose counts sit in public fields, read through the standard getters
 * and writable directly by any code holding the concrete type. A copy constructor snapshots
 * another status's counts and handle. reset clears the flag and the two change counters but keeps
 * the running counts, so the change values cover only what happened since the last reset.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.Status;

public class LivelinessChangedStatusImpl extends LivelinessChangedStatus implements StatusImpl {

	private static final long serialVersionUID = 7842209711411370503L;

	/**
	 * The copy constructor does not copy it, so every new instance starts unflagged.
	 */
	private boolean flag = false;
    /**
     * Public and mutable; nothing here keeps these counts non-negative or consistent with each
     * other.
     */
    public int aliveCount = 0;
    public int notAliveCount = 0;
    public int aliveCountChange = 0;
    public int notAliveCountChange = 0;
    public InstanceHandle lastPublicationHandle = null;
    
    public LivelinessChangedStatusImpl(){
    	
    }
    
    /**
     * Reads each value through the other status's getters, so any LivelinessChangedStatus can be
     * the source; a null argument throws NullPointerException on the first call.
     */
    public LivelinessChangedStatusImpl(LivelinessChangedStatus other){
    	this.aliveCount = other.getAliveCount();
    	this.notAliveCount=other.getNotAliveCount();
    	this.aliveCountChange=other.getAliveCountChange();
    	this.notAliveCountChange=other.getNotAliveCountChange();
    	this.lastPublicationHandle=other.getLastPublicationHandle();  	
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
		return LivelinessChangedStatus.class;
	}
	
	@Override
	 public ServiceEnvironment getEnvironment(){
		 return DomainParticipantFactoryImpl.getServiceEnvironment();
	 }
	 
	@Override
	 public int getAliveCount(){
		 return aliveCount;
	 }
	 
	@Override
	 public int getNotAliveCount(){
		 return notAliveCount;
	 }
	 
	@Override
	 public int getAliveCountChange(){
		 return aliveCountChange;
	 }
	 
	@Override
	 public int getNotAliveCountChange(){
		 return notAliveCountChange;
	 }
	 
	@Override
	 public InstanceHandle getLastPublicationHandle(){
		 return lastPublicationHandle;
	 }
	 
	 /**
	  * Example: aliveCount 3, aliveCountChange 2 and notAliveCountChange 1 become 3, 0 and 0;
	  * lastPublicationHandle is left unchanged.
	  */
	 @Override
		public void reset(){
			setFlag(false);
			aliveCountChange = 0;
	        notAliveCountChange = 0;
		}

	 
}
