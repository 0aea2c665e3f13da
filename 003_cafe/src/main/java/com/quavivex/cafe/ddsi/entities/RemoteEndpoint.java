/*
 * Base for proxies of remote endpoints, adding abstract sequence-number tracking and a
 * per-endpoint store of fragment assemblers keyed by sequence number. The store is created on
 * first use, and every access to it is synchronized on the endpoint.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentAssembler;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

public abstract class RemoteEndpoint extends RemoteEntity {

    /**
     * Stays null until one of the three accessors runs, and each of them creates it first.
     */
    private TLongObjectMap<FragmentAssembler> fragmentBuffers = null;
    
    public RemoteEndpoint(Locator[] unicastLocators,
                          Locator[] multicastLocators,
                          TLongObjectMap<PidValue<?>> QoS,
                          Guid guid) {
        super(guid, unicastLocators, multicastLocators, QoS);
    }
    
    public abstract long getLastSeqNum();
    
    public abstract void advanceSeqNum(long newSeqNum);
    
    public abstract void advanceSeqNumFromHeartbeat(long newSeqNum);
    
    /**
     * Returns null when no assembler is stored for that sequence number.
     */
    public final synchronized FragmentAssembler getFragmentBuffer(long seqNum) {
        if (fragmentBuffers == null) {
            fragmentBuffers = new TLongObjectHashMap<FragmentAssembler>();
        }
        return fragmentBuffers.get(seqNum);
    }

    public final synchronized void putFragmentBuffer(long seqNum, FragmentAssembler fragmentAssembler) {
        if (fragmentBuffers == null) {
            fragmentBuffers = new TLongObjectHashMap<FragmentAssembler>();
        }
        fragmentBuffers.put(seqNum, fragmentAssembler);
    }

    /**
     * Removing an absent sequence number leaves the map unchanged.
     */
    public final synchronized void removeFragmentBuffer(long seqNum) {
        if (fragmentBuffers == null) {
            fragmentBuffers = new TLongObjectHashMap<FragmentAssembler>();
        }
        fragmentBuffers.remove(seqNum);
        
    }


}
