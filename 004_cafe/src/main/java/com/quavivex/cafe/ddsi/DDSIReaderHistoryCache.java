/*
 * Reader-side cache that accepts changes and is told when a writer handle unregisters.
 */
package com.quavivex.cafe.ddsi;

public interface DDSIReaderHistoryCache
{
	public void add_change(
	    CacheChange a_change);
	
	public void unregister_writer(
	    DDSIInstanceHandle  writerHandle,
	    boolean             auto_dispose);
}
