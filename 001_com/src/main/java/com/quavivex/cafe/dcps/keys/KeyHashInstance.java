/*
 * Key hash that can also carry a link to the history cache record of its instance, with the
 * service environment taken from the participant factory.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.utils.history.HistoryCache;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.ServiceEnvironment;

public final class KeyHashInstance extends KeyHash_t {

    private static final long serialVersionUID = 8284615195511813185L;
    /**
     * Transient and null until setHistory is called, so a deserialized key carries no history
     * record.
     */
    private transient HistoryCache.InstanceRecord<?> history = null;

    public KeyHashInstance() {
        super();
    }
    public KeyHashInstance(long highBytes, long lowBytes) {
        super(highBytes, lowBytes);
    }
    public KeyHashInstance(byte[] value) {
        super(value);
    }
    /**
     * Builds the hash by reading from a stream, as CompositeKeyEncoder does for short keys.
     */
    public KeyHashInstance(InputStream is) throws IOException {
        super(is);
    }

    public final void setHistory(HistoryCache.InstanceRecord<?> result) {
        this.history = result;
    }
    public final HistoryCache.InstanceRecord<?> getHistory() {
        return this.history;
    }
    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

}
