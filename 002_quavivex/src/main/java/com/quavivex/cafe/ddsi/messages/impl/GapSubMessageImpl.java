/*
 * Models a GAP submessage: reader and writer ids, the first sequence number of the gap, and a
 * SequenceNumberSet listing further sequence numbers. readGapSubMessage fills an instance made by
 * the private constructor through read, and writeBody writes ids, gap start and set in the same
 * order read consumes them.
 */
package com.quavivex.cafe.ddsi.messages.impl;

import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberHelper;
import com.quavivex.cafe.ddsi.entities.struct.SequenceNumberSet;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;

import org.jboss.netty.buffer.ChannelBuffer;

public class GapSubMessageImpl extends EntitySubMessageImpl implements GapSubMessage {

    /**
     * Package-private and not final, so other classes in the package can change them after
     * construction.
     */
    long gapStart;
    SequenceNumberSet gapList;

    private GapSubMessageImpl(ReceiverContextImpl context) {
        super(context);
    }

    public  GapSubMessageImpl(ReceiverContextImpl context, int readerId,
            int writerId, long gapStart, SequenceNumberSet gapList) {
        super(context, readerId, writerId);
        this.gapStart = gapStart;
        this.gapList = gapList;
    }

    public static GapSubMessageImpl readGapSubMessage(
    		ReceiverContextImpl context, ChannelBuffer buffer) {
        GapSubMessageImpl message = new GapSubMessageImpl(context);
        message.read(buffer);
        return message;
    }

    /**
     * @see com.quavivex.cafe.ddsi.messages.SubMessage#getSubMessageId()
     */
    @Override
    public byte getSubMessageId() {
        return MessageTypeHelper.GAP;
    }

	@Override
	public long getGapStart() {
		return gapStart;
	}

	@Override
	public SequenceNumberSet getGapList() {
		return gapList;
	}

	@Override
    public void read(ChannelBuffer buffer) {
        readHeader(buffer);
        readIds(buffer);
        gapStart = SequenceNumberHelper.readSequenceNumber(buffer);
        gapList = SequenceNumberSet.readSequenceNumberSet(buffer);
    }

	@Override
	protected void writeBody(ChannelBuffer buffer) {
		writeIds(buffer);
		// The 64-bit gapStart goes out as two 32-bit ints, high half first: 0x1_00000005 is
		// written as 1 followed by 5.
		buffer.writeInt((int) (gapStart >> 32));
		buffer.writeInt((int) gapStart);
		gapList.write(buffer);
	}

	@Override
	public String toString() {
		// Puts the gap list on its own lines after the gap start.
		return super.toString() + " , gapStart: "+getGapStart()+"\n"+"gapList:\n"+getGapList();
	}
}
