/*
 * A key hash value that can also carry a link to the instance history entry it belongs to. Its
 * constructors only delegate to KeyHash_t, and its service environment is the factory-wide one.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.KeyHash_t;
import com.quavivex.cafe.domain.CafeParticipantFactory;
import com.quavivex.cafe.utils.history.InstanceHistory;

import java.io.IOException;
import java.io.InputStream;

import org.omg.dds.core.ServiceEnvironment;

public final class ByteKeyHash extends KeyHash_t
{
    private static final long serialVersionUID = 8284615195511813185L;
    /**
     * Transient, so serialization drops the history link; it stays null until setHistory is
     * called.
     */
    private transient InstanceHistory.InstanceEntry<?> history = null;
    
    public ByteKeyHash()
    {
        super();
    }
    
    public ByteKeyHash(InputStream in) throws IOException
    {
        super(in);
    }
    
    public ByteKeyHash(long high, long low)
    {
        super(high, low);
    }
    
    public ByteKeyHash(byte[] bytes)
    {
        super(bytes);
    }
    
    public final void setHistory(InstanceHistory.InstanceEntry<?> _history)
    {
        this.history = _history;
    }
    
    public final InstanceHistory.InstanceEntry<?> getHistory() {
        return this.history;
    }
    
    @Override
    public final ServiceEnvironment getEnvironment() {
        return CafeParticipantFactory.getServiceEnvironment();
    }
}
