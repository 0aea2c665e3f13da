/*
 * Abstract view of a remote writer endpoint that adds per-sequence-number storage for fragment
 * reassemblers. The map behind it is created on first access by any of the three accessors, and
 * all three synchronize on the writer instance, so get, put and remove calls are serialized
 * against each other.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.TypedParameter;
import com.quavivex.cafe.ddsi.protocol.handlers.datafragments.FragmentReassembler;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

public abstract class Writer extends RemoteEndpointInfo  {


	public Writer(Locator[] unicastLocators, Locator[] multicastLocators, TLongObjectMap<TypedParameter<?>> qos, GUID_t guid) {
		super(guid, unicastLocators, multicastLocators, qos);
	}


	public abstract void onNewChange(long seqNxt);
	public abstract void tryRemoveChange(long seqAcked);
	public abstract long getLatestSequence();


	/**
	 * Null until the first fragment accessor runs; every accessor creates it if needed.
	 */
	private TLongObjectMap<FragmentReassembler> dataFragments = null;

	/**
	 * Returns null when no reassembler is stored for that sequence number.
	 */
	public final synchronized FragmentReassembler getDataFragment(long seqNr) {

		if(dataFragments == null) {
			dataFragments = new TLongObjectHashMap<FragmentReassembler>();
		}
		return dataFragments.get(seqNr);
	}

	/**
	 * Replaces any reassembler already stored under the same sequence number.
	 */
	public final synchronized void putDataFragment(long seqNr, FragmentReassembler fraignReassembler) {

		if(dataFragments == null) {
			dataFragments = new TLongObjectHashMap<FragmentReassembler>();
		}
		dataFragments.put(seqNr, fraignReassembler);
	}

	/**
	 * Removing an absent sequence number leaves the map unchanged.
	 */
	public final synchronized void removeDataFragment(long seqNr) {

		if(dataFragments == null) {
			dataFragments = new TLongObjectHashMap<FragmentReassembler>();
		}
		dataFragments.remove(seqNr);
	}

}
