/*
 * Converts SPDP participant announcements into ParticipantBuiltinTopicData for a built-in reader
 * cache. transformCacheChangeData builds a fresh DomainParticipantQos holding only the announced
 * user data, if any, and derives the key from the participant GUID's prefix. getKeyValues exposes
 * that key as the sole instance identifier, and no key map is kept, so the removal hook is empty.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.BuiltinTopicKeyImpl;
import com.quavivex.cafe.domain.DomainParticipantQosImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;
import com.quavivex.cafe.topic.builtin.ParticipantBuiltinTopicDataImpl;

import org.omg.dds.core.policy.UserData;
import org.omg.dds.domain.DomainParticipantQos;
import org.omg.dds.topic.BuiltinTopicKey;
import org.omg.dds.topic.ParticipantBuiltinTopicData;

public class ParticipantBuiltinReaderHistoryCache extends BuiltinReaderHistoryCache<ParticipantBuiltinTopicData>{

	public ParticipantBuiltinReaderHistoryCache(BuiltinDataReaderImpl reader,
			int depth) {
		// Raw-type cast so the untyped BuiltinKeyHashEncoder fits the typed constructor parameter;
		// unchecked.
		super(reader, (KeyHashEncoder<ParticipantBuiltinTopicData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
	}

	@Override
	protected Object[] getKeyValues(ParticipantBuiltinTopicData data) {
		return new Object[] {data.getKey()};
	}

	@Override
	protected ParticipantBuiltinTopicData transformCacheChangeData(Data changeData) {
		// Non-SPDP Data produces null, so no sample results.
		if (changeData instanceof SPDPdiscoveredParticipantData) {
			SPDPdiscoveredParticipantData qosData = (SPDPdiscoveredParticipantData)changeData;
			// A new QoS object is built per announcement; only UserData is copied into it, so
			// every other policy keeps its defaults.
			DomainParticipantQos pQos = new DomainParticipantQosImpl();
			if (qosData.userData != null)
				pQos.put(UserData.class, qosData.userData);
			// Only the GUID prefix forms the key; participantGUID must be non-null or this throws
			// NullPointerException.
			BuiltinTopicKey key = new BuiltinTopicKeyImpl(qosData.participantGUID.getGuidPrefix());
			return new ParticipantBuiltinTopicDataImpl(key, pQos);
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		//Nothing to do here
	}

}
