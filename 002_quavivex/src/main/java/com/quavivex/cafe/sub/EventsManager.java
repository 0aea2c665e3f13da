/*
 * Keeps one status object per status class and forwards changes to the entity's conditions.
 * trigger passes a status to the user and listener status conditions. trigger_rd_cond asks each
 * registered read condition to re-check itself.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.StatusConditionImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.omg.dds.core.Entity;
import org.omg.dds.core.status.Status;

public class EventsManager<ENTITY extends Entity<?, ?>> {

	/**
	 * get returns null for any class never put. Callers such as the reader cast the result to the
	 * Impl type, so each entry must hold that implementation.
	 */
	protected Map<Class<? extends Status>, Status> map = new HashMap<Class<? extends Status>, Status>();
	protected StatusConditionImpl<ENTITY> userStatusCondition;
	protected StatusConditionImpl<ENTITY> listenerStatusCondition;
	protected Set<ReadConditionImpl<ENTITY>> userReadConditions = new HashSet<ReadConditionImpl<ENTITY>>();
	
	protected synchronized void trigger (final Status status)
	{
		// Either condition may be null; the ones that are set receive the same status.
		if (userStatusCondition != null)
			userStatusCondition.trigger(status);
		if (listenerStatusCondition != null)
			listenerStatusCondition.trigger(status);
	}
	
	protected synchronized void trigger_rd_cond(){
		if (userReadConditions != null){
			// Null entries in the set are skipped.
			for(ReadConditionImpl<ENTITY> userRdCond : userReadConditions){
				if (userRdCond != null){
					userRdCond.trigger();
				}
			}
		}
		
	}
	
	public Status get (final Class<? extends Status> statusType)
	{
		return map.get(statusType);
	}
	
	public Status put (final Class<? extends Status> statusType, Status status)
	{
		return map.put(statusType, status);
	}
	
	public Collection<Status> values ()
	{
		return map.values();
	}
	
}
