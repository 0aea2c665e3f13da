/*
 * Represents a fragment negative-acknowledgement sub-message: reader and writer ids, the writer
 * sequence number, a fragment number set and a count. readNackFragSubMessage fills an empty
 * instance from the header onward through read. The inherited write emits the header, and then
 * writeBody emits the ids, the sequence number, the set and the count.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class NackFragSubMessageImpl extends EntitySubMessageImpl implements
		NackFragSubMessage {

	private long writerSN;
	private FragmentNumberSet fragmentNumberState;
	private long count;

	private NackFragSubMessageImpl(ReceiverContextImpl context) {
		super(context);

	}

	public NackFragSubMessageImpl(ReceiverContextImpl context,
			int readerId, int writerId, long writerSN,
			FragmentNumberSet fragmentNumberState, long count) {
		super(context, readerId, writerId);
		this.writerSN = writerSN;
		this.fragmentNumberState = fragmentNumberState;
		this.count = count;
	}

	public static NackFragSubMessageImpl readNackFragSubMessage(
			ReceiverContextImpl context, ChannelBuffer buffer) {
		NackFragSubMessageImpl message = new NackFragSubMessageImpl(context);
		message.read(buffer);
		return message;

	}

	@Override
	public byte getSubMessageId() {
		return MessageTypeHelper.NACK_FRAG;

	}

	@Override
	public long getWriterSN() {

		return writerSN;
	}

	@Override
	public FragmentNumberSet getFragmentNumberState() {
		return fragmentNumberState;
	}

	@Override
	public long getCount() {

		return count;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		readHeader(buffer);
		readIds(buffer);

		writerSN = SequenceNumberHelper.readSequenceNumber(buffer);
		fragmentNumberState = FragmentNumberSet.ReadFragmentNumberSet(buffer);
		// The count is read unsigned into a long, and writeBody writes back only its low 32 bits.
		count = buffer.readUnsignedInt();

	}

	@Override
	protected void writeBody(ChannelBuffer buffer) {
		writeIds(buffer);
		// The sequence number goes out as its high 32 bits, then its low 32 bits; for example,
		// 0x100000005 becomes 1, then 5.
		buffer.writeInt((int) (writerSN >>> 32));
		buffer.writeInt((int) writerSN);
		fragmentNumberState.write(buffer);
		buffer.writeInt((int) count);

	}

	
	@Override
	public String toString(){
		return super.toString() + " , writerSN: "+writerSN + " , fragmentNumberState: "+
				fragmentNumberState+ " , Count: " +getCount() ;
	}
}
