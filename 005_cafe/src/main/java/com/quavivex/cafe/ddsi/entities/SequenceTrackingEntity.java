/*
 * Concrete fragmenting entity that keeps only the highest sequence number seen, raising it under
 * the instance lock; advanceSeqNum and tryAdvanceSeqNum behave identically.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;

public final class SequenceTrackingEntity extends FragmentingEntity
{
    /**
     * Long.MIN_VALUE until the first advance, so getMaxSeqNum returns that sentinel before any
     * number is recorded; e.g. advancing with 7 then 3 leaves 7.
     */
    long maxSeqNum = Long.MIN_VALUE;

    public SequenceTrackingEntity(EntityKey entityKey, Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> parameters) {
        super(unicastLocatorList, multicastLocatorList, parameters, entityKey);

    }
    
    @Override
    public final synchronized long getMaxSeqNum()
    {
            return maxSeqNum;
    }
    
    @Override
    public final synchronized void advanceSeqNum(long seqNum)
    {
        if(seqNum > maxSeqNum)
            maxSeqNum = seqNum;
    }
    
    @Override
    public final synchronized void tryAdvanceSeqNum(long seqNum)
    {
        if(seqNum > maxSeqNum)
            maxSeqNum = seqNum;
    }
}
