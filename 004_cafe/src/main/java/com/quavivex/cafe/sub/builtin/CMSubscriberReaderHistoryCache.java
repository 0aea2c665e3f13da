/*
 * Supplies cache hooks for CMSubscriberData samples, which arrive already in that form and are
 * passed through. Instances are keyed by participant id and subscriber id together through
 * CMPubSubKeyHashEncoder, and with no key map the removal hook does nothing.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMSubscriberData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.CMPubSubKeyHashEncoder;

public class CMSubscriberReaderHistoryCache extends BuiltinReaderHistoryCache<CMSubscriberData>{

	public CMSubscriberReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		super(reader, (KeyHashEncoder<CMSubscriberData>) (KeyHashEncoder) new CMPubSubKeyHashEncoder(), depth);
	}

	@Override
	protected Object[] getKeyValues(CMSubscriberData data) {
		// Two-part key: participant id, then subscriber id.
		return new Object[] {data.getParticipantId(), data.getId()};
	}

	@Override
	protected CMSubscriberData transformCacheChangeData(Data changeData) {
		if (changeData instanceof CMSubscriberData) {
			return (CMSubscriberData)changeData;
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		//Nothing to do here
	}

}
