package com.quavivex.cafe.ddsi.protocol.handlers.datafragments;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberState;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataMessage;
import com.quavivex.cafe.ddsi.messages.impl.MessageHeader;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Collects fragments keyed by getLastSequenceNumber() and builds a single DataMessage once the
 * received counts add up to the expected count.
 */
public final class FragmentReassembler {

	private TLongObjectMap<HeartbeatFragMessage> fragments = new TLongObjectHashMap<HeartbeatFragMessage>();
	private DataMessage message = null;

	public FragmentReassembler() {
	}

	// Add a fragment to the fragment assembler map
	public final void addFragment(HeartbeatFragMessage fragment) {
		// A later fragment with the same key replaces the earlier one.
		fragments.put(fragment.getLastSequenceNumber(), fragment);
	}
	
	// Number of fragments expected, rounded up; -1 while the first fragment
	// has not been received.
	private int expectedFragmentCount() {
		// Only the entry stored under key 1 decides the count; without it the result stays -1.
		int expectedFragmentCount = 0;
		if (fragments.size() > 0 && fragments.containsKey(1)) {
			HeartbeatFragMessage fragment = fragments.get(1);
			if (fragment.getLastFragmentNumber() <= 0)
				return -1;
			// Rounds up; for example 10 and 4 give 10 / 4 = 2, and the remainder 2 adds one, so 3.
			expectedFragmentCount = (int) fragment.getWriterSequenceNumber() / fragment.getLastFragmentNumber();
			if ((fragment.getWriterSequenceNumber() % fragment
					.getLastFragmentNumber()) != 0)
				expectedFragmentCount++;
			return expectedFragmentCount;

		} else
			return -1;
	}

	// Assemble the fragments into a whole again
	private final void assemble() {
		// Assembly happens at most once; later calls keep the first message built.
		if (message == null) {
			HeartbeatFragMessage firstfragment = fragments.get(1);
			MessageHeader header = firstfragment.getProtocolVersion();
			short count = firstfragment.getCountValue();
			long writerSeqNum = firstfragment.getFirstSequenceNumber();
			int bytesToFollow = firstfragment.getLength();
			int octetsToInlineQos = firstfragment.getSubmessageCount();
			boolean littleEndian = firstfragment.isLittleEndian();

			ChannelBuffer serializedPayload = new DynamicChannelBuffer(
					littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, 1000);
			ChannelBuffer inlineQos = new DynamicChannelBuffer(littleEndian ? ByteOrder.LITTLE_ENDIAN
					: ByteOrder.BIG_ENDIAN, 1000);

			long fragmentNo = 0;
			// Each fragment's getFragmentNumber() advances fragmentNo, so one entry can cover
			// several slots and the next lookup key is fragmentNo + 1. A missing key or a
			// non-positive step throws instead of looping forever.
			while (fragmentNo < expectedFragmentCount()) {
				HeartbeatFragMessage fragment = fragments.get(fragmentNo + 1);
				if (fragment == null || fragment.getFragmentNumber() <= 0)
					throw new RuntimeException(
							"Problem recomposing fragments");

				fragmentNo = fragmentNo + fragment.getFragmentNumber();

				inlineQos.writeBytes(fragment.getInlineQos(),
						fragment.getInlineQos().readerIndex(), fragment.getInlineQos().readableBytes());
				if (fragment.isFinalFlag()) {
					serializedPayload.writeBytes(
							fragment.getSerializedPayload(), fragment.getSerializedPayload().readerIndex(),
							fragment.getSerializedPayload().readableBytes());
				}
			}

			message = new DataMessage(header, bytesToFollow,
					octetsToInlineQos, serializedPayload, count, writerSeqNum, inlineQos, !firstfragment.hasKey());
			message.setLittleEndian(littleEndian);
		}

	}

	// Follows the same chain as assemble, from key 1 up to the expected count
	private boolean chainIsComplete() {
		final int expected = expectedFragmentCount();
		long fragmentNo = 0;
		while (fragmentNo < expected) {
			HeartbeatFragMessage fragment = fragments.get(fragmentNo + 1);
			if (fragment == null || fragment.getFragmentNumber() <= 0)
				return false;
			fragmentNo = fragmentNo + fragment.getFragmentNumber();
		}
		return expected > 0;
	}

	// Reports whether all fragments have been received and assembles them into
	// a single message
	public final boolean tryAssemble() {
		// A gap-free chain of stored fragments from key 1 must reach the expected count. With key 1
		// absent the expected count is -1, so an empty map returns false.
		if (chainIsComplete()) {
			assemble();
			return true;
		} else
			return false;
	}


	public final FragmentNumberState getMissingFragments() {
		int expectedByteCount = expectedFragmentCount();
		if (expectedByteCount == -1)
			return FragmentNumberState.NONE;
		// First compute the base, which is the number of the first fragment
		// not received.
		long base;
		base = 1;
		// base ends at the first number not covered by a stored fragment; if every number is
		// covered it is past the expected count and nothing is marked below.
		while (base <= expectedByteCount
				&& fragments.get(base) != null)
			base += Math.max(1, fragments.get(base).getFragmentNumber());
		// Now we step through the fragment numbers from the base on, marking
		// each one that is missing
		final int bytesOnTheWire = 256;
		FragmentNumberState fragmentNumbers = new FragmentNumberState(base);
		// Marks at most 256 fragment numbers from base, and none past the expected count.
		for (long offset = base; offset < base + bytesOnTheWire
				&& offset <= expectedByteCount; offset++) {
			if (fragments.get(offset) == null)
				fragmentNumbers.addMissingFragment(offset);
			else
				offset += Math.max(1, fragments.get(offset).getFragmentNumber()) - 1;
		}
		return fragmentNumbers;
	}

	public final DataFragMessage getMessage() {
		return message;
	}

	// Clear out the current set of fragments.
	@SuppressWarnings("unused")
	private void clear() {
		fragments.clear();
	}

}
