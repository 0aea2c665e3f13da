/*
 * Supplies the hooks a built-in reader cache needs for participant samples that already arrive as
 * CMParticipantData. The change is passed through unchanged when its type matches, the single
 * built-in key identifies each instance, and no key map is kept, so removal does nothing.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;

public class CMParticipantReaderHistoryCache extends BuiltinReaderHistoryCache<CMParticipantData>{

	public CMParticipantReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		super(reader, (KeyHashEncoder<CMParticipantData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
	}

	@Override
	protected Object[] getKeyValues(CMParticipantData data) {
		return new Object[] {data.getKey()};
	}

	@Override
	protected CMParticipantData transformCacheChangeData(Data changeData) {
		// Anything that is not already CMParticipantData maps to null.
		if (changeData instanceof CMParticipantData) {
			return (CMParticipantData)changeData;
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		//Nothing to do here
	}

}
