/*
 * Turns one flushed list of submessages into a single RTPS-over-TCP frame and writes it down the
 * pipeline. The frame starts with the RTPS magic and the message header taken from the first
 * submessage's context. An eight-byte TCP block follows, patched once the total size is known.
 * Each submessage is then preceded by InfoSource or InfoDst only when those differ from the
 * previous submessage, and always by an InfoTimestamp. One instance is shared through
 * getMessageAgregator, and send errors are logged rather than rethrown.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.header.MessageHeader;
import com.quavivex.cafe.ddsi.messages.impl.InfoDstSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.InfoSourceSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.InfoTimestampSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.impl.SubMessageImpl;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.ByteOrder;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.slf4j.Logger;

public class TcpMessageAggregator extends SimpleChannelDownstreamHandler {

	private final static Logger LOG = Loggers.LOGGER_NETWORK;

	private static int defaultBufferSize = 1000;
	private static TcpMessageAggregator singleton = null;
	private DDSIConfiguration conf;

	/**
	 * Synchronized so that concurrent first calls build only one instance. The configuration from
	 * the first call fixes the byte order for every later frame.
	 */
	public synchronized static TcpMessageAggregator getMessageAgregator(DDSIConfiguration conf) {
		if (singleton == null)
			singleton = new TcpMessageAggregator(conf);

		return singleton;
	}
	private TcpMessageAggregator(DDSIConfiguration conf) {
		this.conf = conf;
	}
	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		/*
		 * Aggregate all queued submessages in the buffer according to
		 * Sending order.
		 */

		List<SubMessage> queue = (List<SubMessage>) e.getMessage();
		ChannelBuffer buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);

		LOG.trace("Received " + queue.size() + " subMessages to aggregate");

		// The list must hold at least one submessage, since its first context supplies the header.
		ReceiverContextImpl currentContext = ((SubMessageImpl) queue.get(0)).getContext();

		// Write RTPS protocol id
		// RTPS -> ASCII Code (byte)
		buffer.writeByte((byte) 0x52); //R
		buffer.writeByte((byte) 0x54); //T
		buffer.writeByte((byte) 0x50); //P
		buffer.writeByte((byte) 0x53); //S

		// Write DDSI Message header
		MessageHeader.write (buffer, currentContext);

		// Reserve room for the TCP header, filled in once the size is known
		int msg_sizeIndex = buffer.writerIndex();
		// TcpConnectionHandler expects this block to start at offset 20, reading the flags at 21
		// and the size at 24.
		buffer.writeLong(0);

		if(currentContext.destGuidPrefix != null && currentContext.destGuidPrefix != GUID_t.GUIDPREFIX_UNKNOWN)
			InfoDstSubMessageImpl.writeInfoDstSubMessage(currentContext, buffer);


		for(SubMessage message: queue) {
			ReceiverContextImpl messageContext = message.getContext();

			// Compared against the previous submessage's context, and for the first submessage
			// against its own, so a run of submessages sharing a source or destination gets one
			// info submessage.
			if (currentContext.diffInSource(messageContext))
				InfoSourceSubMessageImpl.writeInfoSourceSubMessage(messageContext, buffer);
			if (currentContext.diffInDestination(messageContext))
				InfoDstSubMessageImpl.writeInfoDstSubMessage(messageContext, buffer);

			//Write InfoTimestamp Submessage to precise 
			//timestamp for incoming Data Submessage.
			InfoTimestampSubMessageImpl.writeInfoTimestmapSubMessage(messageContext, buffer);

			message.write (buffer);
			currentContext = messageContext;
		}


		// Add TCPHeader for DDS message
		// sign message with DDS
		int msgSize = buffer.writerIndex();
		// The size written below covers the whole frame from the magic onward, which the reader
		// slices out starting at offset 0.
		buffer.setByte(msg_sizeIndex, 0x81); // DDS type code for TCP
		// align flag
		buffer.setByte(msg_sizeIndex + 1,
				buffer.order().equals(ByteOrder.LITTLE_ENDIAN)?1:0);
		// RTPS_TCP_DDS_ENCAPSULATION_KIND 2 bytes
		buffer.setByte(msg_sizeIndex + 2, 0);
		buffer.setByte(msg_sizeIndex + 3, 4);
		// Written in the buffer's byte order, which the align flag above announces. A 100-byte
		// little-endian frame gets flag 1 and the bytes 0x64 0x00 0x00 0x00, which the reader's
		// flag-bit branch reassembles as 100.
		buffer.setInt(msg_sizeIndex + 4, msgSize);

		LOG.trace("Send the aggregated message");

		try {
			if (e.getChannel().isConnected())
				Channels.write(ctx, e.getFuture(), buffer, e.getRemoteAddress());
			else
				LOG.warn("Cannot send message to {} : disconnected", e.getRemoteAddress());
		} catch (Throwable t) {
			LOG.warn("Error sending message to {} : {}", e.getRemoteAddress(),
					t.getMessage());
			if (LOG.isDebugEnabled())
				t.printStackTrace();
		}

	}
}
