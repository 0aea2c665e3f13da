/*
 * Builds 32-bit entity ids by taking a 24-bit counter, shifting it left by eight bits and putting
 * a kind code in the low byte. The kind code depends on writer or reader, keyed or not, or
 * builtin. All four id methods draw from the one shared counter, so ids stay distinct across kinds
 * until the counter wraps.
 */
package com.quavivex.cafe.ddsi.messages.utilities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

public final class EntityIdManager {
    
    private static final Logger LOG = Loggers.entitiesLogger;
    
    private static final int MAX_KEY = 0x00FFFFFF; // 24 bits
    
    private static final int WRITER_WITH_KEY = 0x0002;
    
    private static final int WRITER_NO_KEY = 0x0003;
    
    private static final int READER_NO_KEY = 0x0004;
    
    private static final int READER_WITH_KEY = 0x0007;
    
    private static final int BUILTIN_WRITER_KIND = 0x4B;
    
    private static final int BUILTIN_READER_KIND = 0x4A;
    
    /**
     * Last key handed out; 0 means none yet, so the first key is 1.
     */
    private int lastKey = 0;

    /**
     * Synchronized so that concurrent callers each receive a distinct key.
     */
    private synchronized int nextKey() {
        lastKey++;
        
        // After 0x00FFFFFF keys the counter restarts at 1, so ids issued after the wrap repeat
        // earlier ones; key 0 is never returned.
        if (lastKey > MAX_KEY) {
            LOG.warn("EntityIdManager used all possible keys. Will restart EntityIds from 1");
            lastKey = 1;
        }
        
        return lastKey;
    }
    
    public final int writerEntityId(boolean withKey) {
        int id = nextKey();
        // The shift leaves the low byte free for the kind, for example key 5 becomes 0x500 and a
        // keyed writer then gets 0x502.
        id <<= 8;
        if (withKey) {
            id += WRITER_WITH_KEY;
        } else {
            id += WRITER_NO_KEY;
        }
        return id;
    }
    
    public final int readerEntityId(boolean withKey) {
        int id = nextKey();
        id <<= 8;
        if (withKey) {
            id += READER_WITH_KEY;
        } else {
            id += READER_NO_KEY;
        }
        return id;
    }
    
    public final int builtinWriterEntityId() {
        int id = nextKey();
        id <<= 8;
        id += BUILTIN_WRITER_KIND;
        return id;
    }
    
    public final int builtinReaderEntityId() {
        int id = nextKey();
        id <<= 8;
        id += BUILTIN_READER_KIND;
        return id;
    }

}
