/*
 * Abstract remote endpoint that keeps in-progress fragment reassemblers keyed by sequence number
 * and leaves sequence-number tracking to subclasses. The three map accessors are synchronized on
 * the instance, so reassemblers can be looked up, stored and dropped from several threads.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentReassembler;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

public abstract class FragmentingEntity extends RemoteEndpoint
{
    /**
     * Created lazily by whichever accessor runs first; each accessor checks for null, so the map
     * exists after any call, even a removal.
     */
    private TLongObjectMap<FragmentReassembler> fragmentsByKey = null;

    public FragmentingEntity(Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> parameters, EntityKey entityKey) 
    {
    	super(entityKey, unicastLocatorList, multicastLocatorList, parameters);
    }

    public abstract long getMaxSeqNum();
    
    public abstract void advanceSeqNum(long seqNum);
    
    public abstract void tryAdvanceSeqNum(long seqNum);
    
    /**
     * Returns null when no reassembler is stored for seqNum.
     */
    public final synchronized FragmentReassembler getFragment(long seqNum)
    {
        if(fragmentsByKey == null)
            fragmentsByKey = new TLongObjectHashMap<>();
        return fragmentsByKey.get(seqNum);
    }
    
    public final synchronized void putFragment(long seqNum, FragmentReassembler fragment)
    {
        if(fragmentsByKey == null)
            fragmentsByKey = new TLongObjectHashMap<>();
        fragmentsByKey.put(seqNum, fragment);
    }
    
    public final synchronized void removeFragment(long seqNum)
    {
        if(fragmentsByKey == null)
            fragmentsByKey = new TLongObjectHashMap<>();
        fragmentsByKey.remove(seqNum);
    }
}
