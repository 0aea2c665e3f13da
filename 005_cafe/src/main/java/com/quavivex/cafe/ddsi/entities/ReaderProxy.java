/*
 * Abstract view of a matched remote reader that a writer uses to track which sequence numbers the
 * reader has requested, missed or acknowledged, and to push changes or fragments to it. Subclasses
 * supply all of that state and sending; this class only adds the inline-QoS flag to
 * RemoteEndpoint.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

public abstract class ReaderProxy extends RemoteEndpoint
{
   /**
    * Public and not set by the constructor, so it stays false until a caller assigns it.
    */
   public boolean expectsInlineQos;
	
   public ReaderProxy(Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> parameters, EntityKey entityKey) 
   {
	   super(entityKey, unicastLocatorList, multicastLocatorList, parameters);
   }

   public abstract TLongSet getRequestedSeqNums();
	
   public abstract void requestChanges(long[] seqNums);
	
   public abstract void clearRequests();
	
   public abstract void sendChange(CacheChange seqNum) throws TimeoutException; 

   public abstract void removeChange(long seqNum);
   
   public abstract long[] getMissingSeqNums();
   
   public abstract long getHighestAcked();
   
   public abstract boolean hasChange(long seqNum);
   
   public abstract CacheChange getChange(Long seqNum);
 
   public abstract Set<FragmentData> getChangeFragments();
	
   public abstract boolean isPending();
}
