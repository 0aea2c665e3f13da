/*
 * A data fragment linked to the CacheChange it belongs to. Fragments sort by the change's sequence
 * number and then by fragment number.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;

import org.jboss.netty.buffer.ChannelBuffer;

public final class DataFrag extends Data implements Comparable<DataFrag>
{
	protected long fragmentNumber;
	protected CacheChange cacheChange;
	
	public DataFrag(ChannelBuffer buffer, long fragNumber, CacheChange cache) {
		super(buffer);
		fragmentNumber = fragNumber;
		cacheChange = cache;
	}

	public final void setCacheChange(CacheChange cacheChange) {
		this.cacheChange = cacheChange;
	}	
	
	public final void setFragmentNumber(long fragnum) {
		fragmentNumber = fragnum;
	}
	
	public final long getFragmentNumber() {
		return fragmentNumber;
	}

	public final CacheChange getReferenceCache() {
		return cacheChange;
	}

	/**
	 * Both fragments need a non-null cacheChange. For example, sequence 5 fragment 2 against
	 * sequence 5 fragment 3 gives -1, and sequence 6 fragment 1 against sequence 5 fragment 9
	 * gives 1.
	 */
	@Override
	public final int compareTo(DataFrag arg0) {
		if (cacheChange.sequenceNumber > arg0.cacheChange.sequenceNumber) {
			return 1;
		}
		else if (cacheChange.sequenceNumber < arg0.cacheChange.sequenceNumber) {
			return -1;
		}
		else if (fragmentNumber > arg0.fragmentNumber) {
			return 1;
		}
		else if (fragmentNumber < arg0.fragmentNumber) {
			return -1;
		}
		
		return 0;
	}
}
