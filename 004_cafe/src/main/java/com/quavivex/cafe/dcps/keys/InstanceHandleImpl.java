/*
 * Key hash that also serves as an instance handle and can carry a link to that instance's history.
 * Handles are built from two longs, a byte array or an input stream of CDR key bytes, and the
 * history link is attached later with setInstance.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.domain.DomainParticipantFactoryImpl;
import com.quavivex.cafe.utils.history.HistoryMap;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.ServiceEnvironment;

public class InstanceHandleImpl extends KeyHash_t {
    private static final long serialVersionUID = 8284615195511813185L;
    /**
     * Transient, so the history link is not serialized and reads back as null.
     */
    private transient HistoryMap.Instance<?> clist;

    public InstanceHandleImpl() {
        super();
        clist = null;
    }

    public InstanceHandleImpl(long hash1, long hash2, HistoryMap.Instance<?> in) {
        super(hash1, hash2);
        this.clist = in;
    }

    /**
     * Takes the already computed key hash bytes, as the encoder does with an MD5 digest.
     */
    public InstanceHandleImpl(byte b[]) {
        super(b);
        this.clist = null;
    }

    /**
     * Reads the key bytes from a stream, as the encoder does with short CDR keys.
     */
    public InstanceHandleImpl(InputStream in) throws IOException {
        super(in);
        clist = null;
    }

    public void setInstance(HistoryMap.Instance<?> clist) {
        this.clist = clist;
    }

    public HistoryMap.Instance<?> getInstance() {
        return clist;
    }

    @Override
    public ServiceEnvironment getEnvironment() {
        return DomainParticipantFactoryImpl.getServiceEnvironment();
    }
}
