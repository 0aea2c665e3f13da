/*
 * Writer-side cache contract, which DDSIQueueHistoryCache implements as a queue that consumers
 * block on, then copy or drain, and that terminate releases.
 */
package com.quavivex.cafe.ddsi;

import org.omg.dds.core.Duration;

public interface DDSIWriterHistoryCache
{
	public void add_change(
	    CacheChange a_change);
	
	public boolean wait_for_new_changes();
    public boolean wait_for_new_changes(Duration duration);
		
	public java.util.Collection<CacheChange> get_new_changes(
	    );
	
	public java.util.Collection<CacheChange> take_new_changes(
	    );
	
	public void get_historical_changes(
	    Collection<CacheChange> changesMap);
	
	public long get_seq_num_min();
	public long get_seq_num_max();

	public void terminate();
}
