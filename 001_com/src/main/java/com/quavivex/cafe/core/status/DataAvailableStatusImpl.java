/*
 * Holds a data-available status whose only state is a boolean flag, set through setFlag and
 * cleared by reset. Both copy and clone go through a private copy constructor that carries the
 * flag over.
 */
package com.quavivex.cafe.core.status;

import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.core.status.Status;

public final class DataAvailableStatusImpl extends DataAvailableStatus implements MutableStatus 
{
	private static final long serialVersionUID = -6028993684194011546L;
	private boolean flag = false;
	
	public DataAvailableStatusImpl() { }
	
	private DataAvailableStatusImpl(DataAvailableStatus status) {
		// The cast holds because the only caller is copy(), which passes this.
		this.flag = ((DataAvailableStatusImpl)status).flag;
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
		return DataAvailableStatus.class;
	}
	
	@Override
	public final void  reset() {
		// There are no counters, so resetting only clears the flag.
		flag = false;		
	} 

	@Override
	public final Status copy() {
		return new DataAvailableStatusImpl(this);
	} 

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	} 
}
