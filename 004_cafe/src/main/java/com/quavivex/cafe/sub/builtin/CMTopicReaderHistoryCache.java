/*
 * Converts SEDP topic announcements into CMTopicData samples for a built-in reader cache. Unlike
 * the reader and writer caches it keys topics by name: transformCacheChangeData builds the key
 * from topic_name, and removeBuiltinKeyMapping removes that same name from a key map obtained from
 * the participant at construction. Both therefore depend on topic_name being present and stable
 * across announcements for one topic.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.CMTopicData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.ddsi.entities.data.CMTopicDataImpl;
import com.quavivex.cafe.ddsi.entities.data.SEDPdiscoveredTopicData;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.builtin.BuiltinKeyHashEncoder;

import org.omg.dds.topic.BuiltinTopicKey;

public class CMTopicReaderHistoryCache extends BuiltinReaderHistoryCache<CMTopicData>{

	public CMTopicReaderHistoryCache(BuiltinDataReaderImpl reader, int depth) {
		// Unchecked raw cast lets the untyped encoder serve CMTopicData.
		super(reader, (KeyHashEncoder<CMTopicData>) (KeyHashEncoder) new BuiltinKeyHashEncoder(), depth);
		
		DomainParticipantImpl participant = (DomainParticipantImpl)reader.getParent().getParent();
		// Topic keys live in a participant-held map named "CMTopic".
		this.builtinKeyMappings = participant.setSharedBuiltinKeyMapForTopics("CMTopic");
	}

	@Override
	protected Object[] getKeyValues(CMTopicData data) {
		return new Object[] {data.getKey()};
	}

	@Override
	protected CMTopicData transformCacheChangeData(Data changeData) {
		if (changeData instanceof SEDPdiscoveredTopicData) {
			SEDPdiscoveredTopicData qosData = (SEDPdiscoveredTopicData)changeData;
			// The topic name, not a GUID, feeds the key, so two announcements with the same name
			// yield the same key input.
			BuiltinTopicKey key = this.generateKey(qosData.topic_name);
			// Only the key and type description are carried into the sample; other fields of the
			// announcement are dropped.
			return new CMTopicDataImpl(key, qosData.type_description);
		}
		return null;
	}

	@Override
	protected void removeBuiltinKeyMapping(Data changeData) {
		// Here the cast happens inside the lock; a non-topic Data throws ClassCastException while
		// the map's monitor is held, which is released as the exception leaves the block.
		synchronized (this.builtinKeyMappings) {
			SEDPdiscoveredTopicData sedpData = (SEDPdiscoveredTopicData)changeData;
			// Removal uses the same topic_name that supplied the key input in
			// transformCacheChangeData.
			this.builtinKeyMappings.remove(sedpData.topic_name);
		}
	}


}
