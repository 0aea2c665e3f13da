/*
 * Collects the fragment submessages of one fragmented sample and rebuilds a single data submessage
 * once they cover every fragment. Stored fragments are keyed by the number of the first fragment
 * each one carries. addFragment stores them, isDataReady checks for a gap-free chain from fragment
 * 1 and triggers a one-time rebuild, and getData then returns the cached result.
 * getMissingFragments reports uncovered fragment numbers as a FragmentNumberSet. The fragment
 * total is derived from the submessage that starts at fragment 1, so nothing counts as complete
 * before that one arrives.
 */
package com.quavivex.cafe.ddsi.protocol.handlers.datafragments;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class DataFragHandler {
	
	/**
	 * Keyed by starting fragment number, counted from 1; a second submessage with the same start
	 * replaces the first.
	 */
	private TLongObjectMap<DataFragSubMessage> map;
	/**
	 * Rebuilt sample; it stays null until isDataReady first sees a complete chain, and after that
	 * it is not rebuilt.
	 */
	private DataSubMessageImpl data;

	public DataFragHandler() {
		map = new TLongObjectHashMap<DataFragSubMessage>();
		data = null;
		
	}
	
	public final void addFragment(DataFragSubMessage fragment){
		long startingNum = fragment.getFragmentStartingNum();
		int fragmentsTotalNumber = computeFragmentsNumber(fragment);
		// Fragments are dropped silently when the fragment size is not positive, the start lies
		// outside 1..total, or the submessage claims no fragments.
		if(fragmentsTotalNumber <= 0 || startingNum < 1 || startingNum > fragmentsTotalNumber
				|| fragment.getFragmentsInSubmessage() <= 0){
			return;
		}
		map.put(startingNum, fragment);
	}
	
	public int getFragmentsNumber(){
		// Returns -1 while fragment 1 is absent, meaning the total is not yet known.
		if(map.size() > 0 && map.containsKey(1)){
			return computeFragmentsNumber(map.get(1));
		}
		return -1;
	}
	
	private static int computeFragmentsNumber(DataFragSubMessage frag){
		if(frag.getFragmentSize() <= 0){
			return -1;
		}
		// Ceiling division: 1000 bytes of data in 300-byte fragments gives 3, plus one for the
		// remaining 100, so 4.
		int fragmentsTotalNumber = (int) frag.getDataSize() / frag.getFragmentSize();
		if((frag.getDataSize()%frag.getFragmentSize()) != 0){
			fragmentsTotalNumber++;
		}
		return fragmentsTotalNumber;
	}
	
	private final void recomposeData(){
		if(data == null){
			// Context, ids, flags and byte order are read from one stored submessage and applied
			// to the whole rebuilt sample.
			DataFragSubMessage frag = (DataFragSubMessage) map.values()[0];
			ReceiverContextImpl context = frag.getContext();
			short extraFlags = frag.getExtraFlags();
			long writerSN = frag.getWriterSN();
			int readerId = frag.getReaderId();
			int writerId = frag.getWriterId();
			boolean endianness = frag.getEndianFlag();
			ChannelBuffer inLineQos = new DynamicChannelBuffer(endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, 1000);
			ChannelBuffer serializedPayload = new DynamicChannelBuffer(endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, 1000);
			long coveredFragments = 0;
			// Each step jumps to the submessage that starts just after the last fragment of the
			// previous one, appending payload and inline QoS in fragment order. With start 1
			// carrying 2 fragments and start 3 carrying 2, starts 1 and 3 are read and 4 are
			// covered.
			while (coveredFragments < getFragmentsNumber()) {
				DataFragSubMessage message = map.get(coveredFragments + 1);
				if(message == null){
					throw new RuntimeException("Problem recomposing fragments");
				}
				coveredFragments += message.getFragmentsInSubmessage();
				serializedPayload.writeBytes(message.getPayload(), message.getPayload().readerIndex(), message.getPayload().readableBytes());
				if(message.getInlineQosFlag()){
					inLineQos.writeBytes(message.getInlineQos(), message.getInlineQos().readerIndex(), message.getInlineQos().readableBytes());
				}
			}
			// The key flag is inverted before it is passed as the last constructor argument.
			data = new DataSubMessageImpl(context, readerId, writerId, inLineQos, extraFlags, writerSN, serializedPayload, !frag.getKeyFlag());
			data.setEndianFlag(endianness);
		}
	}
	
	public int getFragmentsCount(){
		// Sums the fragment count of each stored submessage, so overlapping submessages are
		// counted more than once.
		int count = 0;
		Collection<DataFragSubMessage> values = map.valueCollection();
		Iterator<DataFragSubMessage> iter = values.iterator();
		while (iter.hasNext()) {
			DataFragSubMessage next = iter.next();
			count += next.getFragmentsInSubmessage();
			
		}
		return count;
	}
	
	public final boolean isDataReady(){
		// Ready when a gap-free chain of stored submessages from fragment 1 reaches the total, the
		// chain recomposeData follows. The data is built once and then cached.
		if(isChainComplete()){
			recomposeData();
			return true;
		}
		return false;
	}
	
	private boolean isChainComplete(){
		int fragmentsNumber = getFragmentsNumber();
		long coveredFragments = 0;
		// When the total is -1 the loop is skipped and the final check returns false.
		while (coveredFragments < fragmentsNumber) {
			DataFragSubMessage message = map.get(coveredFragments + 1);
			if(message == null){
				return false;
			}
			coveredFragments += message.getFragmentsInSubmessage();
		}
		return fragmentsNumber > 0;
	}
	
	public FragmentNumberSet getMissingFragments(){
		// Without fragment 1 the total is unknown, so a predefined set is returned instead.
		int fragmentsNumber = getFragmentsNumber();
		if(fragmentsNumber == -1 )
			return FragmentNumberSet.FIRST_FRAG_MISSING_NUMBER_SET;
		long base;
		// On exit, base is the first number not covered by a stored submessage, or total+1 when
		// none is uncovered.
		for (base = 1; base <= fragmentsNumber; base++) {
			if(!isCovered(base)) break;
		}
		FragmentNumberSet set = new FragmentNumberSet(base);
		// Lists at most 256 uncovered numbers starting at base, and none beyond the total; a
		// complete sample yields an empty set based at total+1.
		for (long num = base; num < (base + 256) && num <= fragmentsNumber; num++) {
			if(!isCovered(num)){
				set.addFragmentNumber(num);
			}
		}
		return set;
	}
	
	/**
	 * Linear scan over stored submessages: a number is covered when it lies in some range [start,
	 * start + count).
	 */
	private boolean isCovered(long num){
		Iterator<DataFragSubMessage> iter = map.valueCollection().iterator();
		while (iter.hasNext()) {
			DataFragSubMessage next = iter.next();
			long start = next.getFragmentStartingNum();
			if(num >= start && num < start + next.getFragmentsInSubmessage()){
				return true;
			}
		}
		return false;
	}
	
	public final DataSubMessage getData(){
		return data;
	}

	/**
	 * Empties only the stored fragments; a sample that has already been rebuilt stays available
	 * from getData.
	 */
	public void clear() {
		map.clear();
	}
	
}
