/*
 * Supplies cache hooks for CMPublisherData samples, which arrive already in that form and are
 * passed through. Each instance is keyed by two values, participant id then publisher id, encoded
 * by CMPubSubKeyHashEncoder, and no key map is kept, so removal is empty.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMPublisherData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.CMPubSubKeyHashEncoder;

public class CMPublisherReaderHistoryCache extends BuiltinReaderHistoryCache<CMPublisherData>{

	public CMPublisherReaderHistoryCache(BuiltinDataReaderImpl reader, int depth) {
		super(reader, (KeyHashEncoder<CMPublisherData>) (KeyHashEncoder) new CMPubSubKeyHashEncoder(), depth);
	}

	@Override
	protected Object[] getKeyValues(CMPublisherData data) {
		// Order matters: participant id first, then publisher id, forming a composite key.
		return new Object[] {data.getParticipantId(), data.getId()};
	}

	@Override
	protected CMPublisherData transformCacheChangeData(Data changeData) {
		if (changeData instanceof CMPublisherData) {
			return (CMPublisherData)changeData;
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		//Nothing to do here
	}

}
