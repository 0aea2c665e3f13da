/*
 * Collects the DataFrag pieces of one sample, keyed by getSequenceNumber, and rebuilds a
 * DataSubmessage once they cover it. The expected count comes from fragment 1 alone; each stored
 * entry then covers getFragmentStartingNum consecutive numbers, so the chain runs 1, 1+n1, and so
 * on. completeIfReady checks that chain and then concatenates the payloads in chain order;
 * getMissingFragments reports the holes as a FragmentNumberSet.
 */
package com.quavivex.cafe.ddsi.protocol.handlers.datafragments;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.Data2;
import com.quavivex.cafe.ddsi.messages.DataFrag;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public final class FragmentReassembler {

	/**
	 * A second entry for the same number replaces the first.
	 */
	private TLongObjectMap<DataFrag> fragments =
			new TLongObjectHashMap<DataFrag>();
	private DataSubmessage message = null;

	public final void addFragment(DataFrag fragment) {
		this.fragments.put(fragment.getSequenceNumber(), fragment);
	}

	/**
	 * Ceiling of getSampleSize over getFragmentsInSubmessage from fragment 1: 1000 over 300 gives
	 * 3 remainder 100, so 4. Returns -1 with no fragment 1, a non-positive divisor or a negative
	 * size; a size of 0 gives 0.
	 */
	private int computeFragmentCount() {
		int fragCount = -1;
		if (fragments.size() > 0 && fragments.containsKey(1)) {
			DataFrag frag = this.fragments.get(1);
			if (frag.getFragmentsInSubmessage() <= 0 || frag.getSampleSize() < 0) {
				return -1;
			}
			fragCount = (int) frag.getSampleSize() / frag.getFragmentsInSubmessage();
			if ((frag.getSampleSize() % frag.getFragmentsInSubmessage()) != 0) {
				fragCount++;
			}
		}
		return fragCount;
	}

	/**
	 * Builds once; later calls keep the first message even if fragments are added. Context, flags,
	 * sequence number, ids and endianness come from the first element of the map's values array.
	 */
	private final void buildMessage() {
		if (this.message == null) {
			DataFrag frag = (DataFrag) this.fragments.values()[0];
			RtpsHeader ctx = frag.getContext();
			short flags = frag.getExtraFlags();
			long sn = frag.getWriterSn();
			int reader = frag.getReaderId();
			int writer = frag.getWriterId();
			boolean isLittleEndian = frag.isEndianFlag();
			ChannelBuffer in = new DynamicChannelBuffer(
					isLittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN,
					1000);
			ChannelBuffer out = new DynamicChannelBuffer(
					isLittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN,
					1000);
			long current = 0;
			// For entry 1 covering 2 and entry 3 covering 2 with count 4, current goes 0, 2, 4,
			// appending the payloads of 1 then 3.
			while (current < computeFragmentCount()) {
				DataFrag current_fragment = this.fragments.get(current + 1);
				if (current_fragment != null) {
					if (current_fragment.getFragmentStartingNum() <= 0) {
						// From completeIfReady these throws are not reached, since
						// coversAllFragments has already walked the same chain.
						throw new RuntimeException("Problem recomposing fragments");
					}
					current += (current_fragment.getFragmentStartingNum());
					out.writeBytes(current_fragment.getSerializedPayload(),
							current_fragment.getSerializedPayload().readerIndex(),
							current_fragment.getSerializedPayload().readableBytes());
					// Inline QoS is gathered from every fragment that carries it.
					if (current_fragment.getInlineQos() != null) {
						in.writeBytes(current_fragment.getInlineQos(),
								current_fragment.getInlineQos().readerIndex(),
								current_fragment.getInlineQos().readableBytes());
					}
				} else {
					throw new RuntimeException("Problem recomposing fragments");
				}
			}
			this.message = new DataSubmessage(ctx, reader, writer, in, flags, sn, out);
			this.message.setEndianFlag(isLittleEndian);
		}
	}

	public final boolean completeIfReady() {
		int fragCount = this.computeFragmentCount();
		// Complete when a gap-free chain of entries from fragment 1 reaches the fragment count.
		boolean completed = fragCount > 0 && this.coversAllFragments(fragCount);
		if (completed) {
			this.buildMessage();
		}
		return completed;
	}

	/**
	 * Walks the same chain as buildMessage without copying; a missing entry or a non-positive step
	 * fails it.
	 */
	private boolean coversAllFragments(int fragCount) {
		long current = 0;
		while (current < fragCount) {
			DataFrag frag = this.fragments.get(current + 1);
			if (frag == null || frag.getFragmentStartingNum() <= 0) {
				return false;
			}
			current += frag.getFragmentStartingNum();
		}
		return true;
	}

	/**
	 * Returns EMPTY while fragment 1 is missing. Otherwise the set starts at the first number no
	 * stored entry covers and lists gaps within 256 numbers, capped at the count. With count 5 and
	 * 1, 2, 4 present, each covering one, it starts at 3 and holds {3, 5}.
	 */
	public final FragmentNumberSet getMissingFragments() {
		FragmentNumberSet fnSet = FragmentNumberSet.EMPTY;
		int numFragment = this.computeFragmentCount();
		if (numFragment == -1) {
			return fnSet;
		}
		long cursor=1;
		// Calculate contiguous part
		while((cursor <= numFragment) && (fragments.get(cursor) != null)) {
			// A non-positive step counts as 1 here so the walk always advances.
			cursor += Math.max(1, fragments.get(cursor).getFragmentStartingNum());
		}
		// create set starting from cursor
		fnSet = new FragmentNumberSet(cursor);
		// add elements within the set range
		for (long i=cursor; i<cursor + 256L; i++) {
			if (i > numFragment) {
				break;
			}
			 if (this.fragments.get(i) == null) {
				 fnSet.add(i);
			 } else {
				 // Skips the numbers this entry covers; the minus one offsets the loop's own
				 // increment.
				 i += Math.max(1, this.fragments.get(i).getFragmentStartingNum()) - 1;
			 }
		}
		return fnSet;
	}

	/**
	 * Null until completeIfReady has returned true.
	 */
	public final Data2 getMessage() {
		return this.message;
	}

	/**
	 * Empties the map but keeps any built message.
	 */
	private void clear() {
		this.fragments.clear();
	}

}
