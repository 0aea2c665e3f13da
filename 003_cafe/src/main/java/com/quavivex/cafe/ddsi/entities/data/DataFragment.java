/*
 * Pairs a fragment's bytes, which are passed to the Data superclass, with its fragment number and
 * the cache change it belongs to. Fragments are ordered by that change's sequence number, then by
 * fragment number. The setters let a fragment be renumbered or moved to another change after
 * construction.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;

import org.jboss.netty.buffer.ChannelBuffer;

public final class DataFragment extends Data implements
Comparable<DataFragment>
{
    protected long fragmentNumber ;
    protected CacheChange cacheChange ;

    public DataFragment(ChannelBuffer data, long fragmentNumber, CacheChange cacheChange)
    {
	super(data) ;
	this.fragmentNumber = fragmentNumber ;
	this.cacheChange = cacheChange ;
    }

    public final void setCacheChange(CacheChange cacheChange)
    {
	this.cacheChange = cacheChange ;
    }

    public final void setFragmentNumber(long fragmentNumber) {
	this.fragmentNumber = fragmentNumber ;
    }
    public final long getFragmentNumber()
    {
	return fragmentNumber ;
    }

    public final CacheChange getReferenceCache()
    {
	return cacheChange ;
    }  

    /**
     * Both fragments must have a non-null cache change. Example: (seq 5, frag 7) against (seq 5,
     * frag 2) returns 1, and against (seq 6, frag 1) returns -1 because the sequence number
     * decides first; equal pairs return 0.
     */
    @Override
    public final int compareTo(DataFragment that)
    {
	if( this.cacheChange.sequenceNumber > that.cacheChange.sequenceNumber )
	    return 1 ;
	if( this.cacheChange.sequenceNumber < that.cacheChange.sequenceNumber )
	    return -1 ;
	if( this.fragmentNumber > that.fragmentNumber )
	    return 1 ;
	if( this.fragmentNumber < that.fragmentNumber )
	    return -1 ;
	return 0 ;
    }
}
