/*
 * Holds a liveliness-changed status: alive and not-alive counts, the change in each since the last
 * reset, the last publication handle and a flag. The count fields are public and non-final, so
 * they can be written directly from outside the class, and the getters only read them. reset
 * clears the flag and both change counters but keeps the running counts. copy takes a snapshot
 * through the copy constructor.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.Status;

public final class LivelinessChangedStatusImpl extends LivelinessChangedStatus implements MutableStatus  {
	private static final long serialVersionUID = 7842209711411370503L;
	private boolean flag = false;
	public int  aliveCount = 0, notAliveCount = 0, 
				aliveCountChange = 0, notAliveCountChange = 0;
	public InstanceHandle lastPublicationHandle = null;
	
	public LivelinessChangedStatusImpl( LivelinessChangedStatus status )
	{
		aliveCount = status.getAliveCount();
		notAliveCount = status.getNotAliveCount();
		aliveCountChange = status.getAliveCountChange();
		notAliveCountChange = status.getNotAliveCountChange(); 
		lastPublicationHandle = status.getLastPublicationHandle();
	}
	
	public LivelinessChangedStatusImpl()
	{
		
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
		return LivelinessChangedStatus.class;
	}
	
	@Override
	public final ServiceEnvironment getEnvironment()
	{
		return DomainParticipantFactoryImpl.getServiceEnvironment() ;
	}
	
	@Override
	public final int getAliveCount() {
		return aliveCount;
	} 

	@Override
	public final int getNotAliveCount() {
		return notAliveCount;
	} 

	@Override
	public final int getAliveCountChange() {
		return aliveCountChange;
	} 

	@Override
	public final int  getNotAliveCountChange() {
		return notAliveCountChange;
	} 

	@Override
	public final InstanceHandle getLastPublicationHandle() {
		return lastPublicationHandle;
	} 
	
	
	@Override
	public final void reset() {
		// Example: aliveCount 3 with aliveCountChange 2 becomes aliveCount 3 with aliveCountChange
		// 0; notAliveCount is likewise kept.
		flag = false;
		aliveCountChange = 0;
		notAliveCountChange = 0;
	} 

	@Override
	public final Status copy() {
		return new LivelinessChangedStatusImpl(this);
	} 

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	} 
}
