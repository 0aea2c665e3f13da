package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.data.FragmentData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.omg.dds.core.Duration;

/**
 * Local record of a remote reader, kept by a writer to track the changes that reader has
 * requested, received and acknowledged.
 */
public abstract class ReaderProxy extends Proxy {

	protected boolean expectsInlineQos;
	
	/**
	 * Argument order differs from Proxy: the GUID comes last here.
	 */
	public ReaderProxy(Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS,  GUID_t remoteReaderGuid, boolean expectsInlineQos){
		super(remoteReaderGuid, unicastLocatorList, multicastLocatorList, QoS);
		this.expectsInlineQos = expectsInlineQos;
	}
	
	/**
	 * Sequence numbers the remote reader has asked to be resent.
	 */
	abstract public TLongSet requested_changes();
	
	/**
	 * Adds each sequence number in reqSeqNumSet to the requested set.
	 */
	abstract public void requested_changes_set(long[] reqSeqNumSet);
	
	abstract public void clean_requested_changes();
	/*
	 *  Add a sequenceNumber to the list of changes that have been sent but not acknowledged yet 
	 */
	abstract public void unacked_change_set(CacheChange cacheChange, Duration duration) throws TimeoutException;

	/*
	 *  Set the sequence number as being acknowledged
	 */
	abstract public void acked_changes_set(long sequenceNumber);

	/*
	 * return the sequence numbers that have been sent but not acknowledged
	 */
	abstract public long[] unacked_changes();

	/*
	 * return the number of sequence numbers that have been sent but not acknowledged
	 */
	abstract public long nb_unacked_changes();
	
	/*
	 * return true if a given sequence number has been acknowledged
	 */
	abstract public boolean is_acked(long sequenceNumber);
	
	/** 
	 * 
	 * @param sequenceNumber
	 * @return the CacheChange corresponding to sequenceNumber
	 */
	abstract public CacheChange getChange(Long sequenceNumber);
	
	/**
	 * Fragments the remote reader has asked for, kept apart from whole requested changes.
	 */
	abstract public Set<FragmentData> requested_fragments();
	
	
	/**
	 * 
	 * @return whether or not the size of the reliability queue is bounded and full (if it's bounded).
	 * False if either not full or unbounded Queue
	 */
	abstract public boolean isReliabilityQueueFull();
}
