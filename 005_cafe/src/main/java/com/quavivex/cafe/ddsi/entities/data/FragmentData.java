/*
 * Wraps one fragment's bytes together with its fragment number and the CacheChange it belongs to.
 * Fragments are ordered first by that change's sequence number and then by fragment number, so
 * sorting a collection groups the fragments of each change in fragment order.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;

import org.jboss.netty.buffer.ChannelBuffer;

public final class FragmentData extends Data implements Comparable<FragmentData> {

    protected long fragmentNumber;
    protected CacheChange referenceCache;

    public FragmentData(ChannelBuffer crispData, long fragmentNumber, CacheChange referenceCache) {
        super(crispData);
        this.fragmentNumber = fragmentNumber;
        this.referenceCache = referenceCache;
    }

    public final void setCacheChange(CacheChange cache){
        this.referenceCache = cache;
    }

    public final void setFragmentNumber(long fragmentNum){
        this.fragmentNumber = fragmentNum;
    }

    public final long getFragmentNumber(){
        return fragmentNumber;
    }

    public final CacheChange getReferenceCache(){
        return referenceCache;
    }

    @Override
	public final int compareTo(FragmentData o) {

    	// Example: fragment 3 of sequence 5 compared with fragment 2 of sequence 5 ties on
    	// sequence and returns 1. If either referenceCache is null, this throws
    	// NullPointerException.
    	if(referenceCache.sequenceNumber > o.referenceCache.sequenceNumber){
    		return 1;
    	}else if(referenceCache.sequenceNumber < o.referenceCache.sequenceNumber){
    		return -1;
    	}else if(fragmentNumber > o.fragmentNumber){
    		return 1;
    	}else if(fragmentNumber < o.fragmentNumber){
    		return -1;
    	}
    	return 0;
	}
}
