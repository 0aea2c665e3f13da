/*
 * Data fragment tagged with its fragment number and the cache change it belongs to, ordered by
 * that change's sequence number and then by fragment number.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.CacheChange;

import org.jboss.netty.buffer.ChannelBuffer;

public class FragmentData extends Data implements Comparable<FragmentData> {
	protected long fragmentNumber;
	protected CacheChange referenceCache;

	public FragmentData(ChannelBuffer buffer, long fragNumber, CacheChange refCache) {
		super(buffer);
		fragmentNumber = fragNumber;
		referenceCache = refCache;
	}

	public void setCacheChange(CacheChange refCache) {
		referenceCache = refCache;
	}
	
	public void setFragmentNumber(long fragmentNumber) {
		this.fragmentNumber = fragmentNumber;
	}

	public long getFragmentNumber() {
		return fragmentNumber;
	}

	public CacheChange getReferenceCache() {
		return referenceCache;
	}

	@Override
	public int compareTo(FragmentData o) {
		// Both fragments need a non-null reference change. Example: sequence numbers 5 and 5 with
		// fragments 2 and 3 compare as -1; a change with sequence number 6 sorts after both.
		if (this.referenceCache.sequenceNumber > o.referenceCache.sequenceNumber)
			return 1;
		else if (this.referenceCache.sequenceNumber < o.referenceCache.sequenceNumber)
			return -1;
		else if (this.fragmentNumber > o.fragmentNumber)
			return 1;
		else if (this.fragmentNumber < o.fragmentNumber)
			return -1;
		else
			return 0;
	}
}
