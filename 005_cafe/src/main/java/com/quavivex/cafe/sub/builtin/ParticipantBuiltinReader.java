/*
 * Adapts discovered participant messages for the superclass's built-in reader machinery. toSample
 * passes a CMParticipantData message through unchanged, and getKeyValues returns its single key.
 * No key-map bookkeeping is done on removal.
 */
package com.quavivex.cafe.sub.builtin;

import com.quavivex.cafe.ddsi.CMParticipantData;
import com.quavivex.cafe.ddsi.Data;
import com.quavivex.cafe.dcps.keys.KeyEncoder;
import com.quavivex.cafe.topic.builtin.TopicKeyFactory;

public final class ParticipantBuiltinReader extends AbstractBuiltinReader {

	public ParticipantBuiltinReader(
            BuiltinDataReader builtinReader, int maxStages) {
        // The raw cast lets TopicKeyFactory pass as an encoder for participant data; the type
        // argument goes unchecked.
        super(builtinReader, (KeyEncoder<CMParticipantData>) (KeyEncoder) new TopicKeyFactory(), maxStages);
    }

	@Override
	protected final void removeInstance(Data data) {
	}

    private static Object[] getKeyFields(CMParticipantData d) {
        return new Object[] { d.getKey() };
    }

    private static CMParticipantData asParticipantData(Data data) {
        if (data instanceof CMParticipantData) {
            CMParticipantData sMsg = (CMParticipantData) data;
            return sMsg;
        }
        return null;
    }

	@Override
	protected final Object toSample(Data data) {
        // Any other Data type yields null rather than an exception.
        if (data instanceof CMParticipantData) {
            CMParticipantData sMsg = (CMParticipantData) data;
            return sMsg;
        }
        return null;
	}

	@Override
	protected final Object[] getKeyValues(Object o) {
		return getKeyFields((CMParticipantData)o);
	}
}
