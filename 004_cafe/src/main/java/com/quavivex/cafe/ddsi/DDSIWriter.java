/*
 * Writer handle that takes QoS together with its publisher handle and a name, is started, creates
 * cache changes, optionally around given Data, and pushes them; the timed push_change may throw
 * TimeoutException.
 */
package com.quavivex.cafe.ddsi;

import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;
import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public interface DDSIWriter
{
	public DDSIWriter start();
	public void setQoS(
	    java.util.Collection<? extends QosPolicy>   qos,
	    InstanceHandle                                       publisherHandle,
	    String name);
	
	public DDSIWriterHistoryCache getCache();
	public CacheChange createCacheChange();
	public CacheChange createCacheChange(Data data);
	public void push_change(CacheChange change);
	public void push_change(CacheChange change, Duration max_wait) throws TimeoutException;
}
