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

/**
 * This class represents a generator of DATA messages. Every time a new
 * DataFragSubMessage arrives You have to add it to the DataFragHandler using
 * the addFragment method.
 * When the DataFragHandler has collected all fragments relative to a DATA
 * message it will recompose the payload, set the data and notify You that you
 * can get the DataSubMessage by: calling the getData method.
 */

public class DataFragHandler {

	private TLongObjectMap<DataFragSubMessage> map = new TLongObjectHashMap<DataFragSubMessage>();

	private DataSubMessageImpl data = null;

	/**
	 * This method collect the DataFragSubMessage of the corresponding DATA
	 * message in order to be able to generate the appropriate DATA message when
	 * all fragments have arrived.
	 * 
	 * @param frag
	 */

	public final void addFragment(DataFragSubMessage frag) {
		this.map.put(frag.getFragmentStartingNum(), frag);
	}

	/**
	 * This method return the number o fragments of the entire data payload,
	 * or -1 if the first fragment has not arrived yet.
	 */

	public int getFragmentsNumber() {
		if (map.size() > 0 && map.containsKey(1)) {
			DataFragSubMessage frag = map.get(1);
			int fragmentsTotalNumber = (int) (frag.getDataSize() / frag
					.getFragmentSize());
			if (frag.getDataSize() % frag.getFragmentSize() != 0) {
				fragmentsTotalNumber++;
			}
			return fragmentsTotalNumber;
		}
		return -1;
	}

	private final void recomposeData() {
		if (data == null) {

			DataFragSubMessage frag = (DataFragSubMessage) map.values()[0];
			ReceiverContextImpl context = frag.getContext();
			short extraFlags = frag.getExtraFlags();
			long writerSN = frag.getWriterSN();
			int readerId = frag.getReaderId();
			int writerId = frag.getWriterId();
			boolean endianness = frag.getEndianFlag();

			ChannelBuffer inLineQos = new DynamicChannelBuffer(
					endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN,
					1000);

			ChannelBuffer serializedPayload = new DynamicChannelBuffer(
					endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN,
					1000);
			for (long l = 0; l < getFragmentsNumber();) {
				DataFragSubMessage message = map.get(l + 1);
				if (message != null) {
					l += message.getFragmentsInSubmessage();
					serializedPayload.writeBytes(message.getPayload(), message
							.getPayload().readerIndex(), message.getPayload()
							.readableBytes());

					if (message.getInlineQosFlag()) {
						inLineQos.writeBytes(message.getInlineQos(), message
								.getInlineQos().readerIndex(), message
								.getInlineQos().readableBytes());
					}
				} else
					throw new RuntimeException("Problem recomposing fragments");
			}

			this.data = new DataSubMessageImpl(context, readerId, writerId,
					inLineQos, extraFlags, writerSN, serializedPayload);

			data.setEndianFlag(endianness);

		}
	}

	public int getFragmentsCount() {
		int count = 0;
		Collection<DataFragSubMessage> values = map.valueCollection();
		Iterator<DataFragSubMessage> iter = values.iterator();
		while (iter.hasNext()) {
			count += iter.next().getFragmentsInSubmessage();
		}
		return count;
	}

	/**
	 * This method tell you when the data message is ready, that is when all the
	 * DataFragSubMessage of that DATA message have arrived.
	 * 
	 * @return true if the DATA message is ready.
	 */

	public final boolean isDataReady() {
		if (isChainComplete()) {
			recomposeData();
			return true;
		} else
			return false;
	}

	private boolean isChainComplete() {
		int fragmentsNumber = getFragmentsNumber();
		for (long l = 0; l < fragmentsNumber;) {
			DataFragSubMessage message = map.get(l + 1);
			if (message == null || message.getFragmentsInSubmessage() <= 0)
				return false;
			l += message.getFragmentsInSubmessage();
		}
		return fragmentsNumber > 0;
	}

	/**
	 * This method return the {@link FragmentNumberSet} of the missing fragments,
	 * starting from the first missing one.
	 * 
	 * @return the set of missing fragment numbers
	 */

	public FragmentNumberSet getMissingFragments() {
		int fragmentsNumber = getFragmentsNumber();
		if (fragmentsNumber == -1) {
			return FragmentNumberSet.FIRST_FRAG_MISSING_NUMBER_SET;
		}
		long base;
		for (base = 1L; base <= fragmentsNumber;) {
			DataFragSubMessage present = map.get(base);
			if (present != null) {
				base += Math.max(1, present.getFragmentsInSubmessage());
			} else {
				break;
			}
		}

		FragmentNumberSet set = new FragmentNumberSet(base);

		for (long num = base; num < base + 256 && num <= fragmentsNumber; num++) {
			DataFragSubMessage present = map.get(num);
			if (present != null) {
				num += Math.max(1, present.getFragmentsInSubmessage()) - 1;
			} else {
				set.addFragmentNumber(num);
			}
		}

		return set;

	}

	/**
	 * This method return the DATA message once all the fragments are arrived,
	 * null otherwise.
	 * 
	 * @return the recomposed DATA message, or null
	 */

	public final DataSubMessage getData() {
		return data;
	}

	/**
	 * This method delete al the messages collected, be careful to call this
	 * method only when no more fragment messages will arrive.
	 * 
	 */

	public void clear() {
		map.clear();
	}
}
