/*
 * A key hash value built from two longs, a byte array or a stream by the KeyHash_t superclass. It
 * can also carry a link to the history instance that holds samples for that key.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.utils.history.HistoryCache;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.ServiceEnvironment;

public final class DcpsKeyHash extends KeyHash_t {
    
    private static final long serialVersionUID = 8284615195511813185L;
    /**
     * Transient, so serialization drops the link and a deserialized hash starts with a null
     * history.
     */
    private transient HistoryCache.HistoryInstance<?> history = null;

    public DcpsKeyHash() {
    }

    public DcpsKeyHash(long high, long low) {
        super(high,low);
    }

    public DcpsKeyHash(byte[] data) {
        super(data);
    }

    public DcpsKeyHash(InputStream is) throws IOException {
        super(is);
    }

    public final void setHistory(HistoryCache.HistoryInstance<?> h) {
        this.history = h;
    }
    
    public final HistoryCache.HistoryInstance<?> getHistory() {
        return this.history;
    }

    /**
     * The environment comes from the shared participant factory, not from the hash itself.
     */
    @Override
    public final ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }

}
