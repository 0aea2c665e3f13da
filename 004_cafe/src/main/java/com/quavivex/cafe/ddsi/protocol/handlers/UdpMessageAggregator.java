/*
 * Builds one RTPS datagram from a flushed list of submessages and passes it further down the
 * pipeline, reusing the original event's future and remote address. The layout matches
 * TcpMessageAggregator's frame but has no TCP size block. It holds the magic, the header from the
 * first submessage's context and an optional InfoDst. Then, for each submessage, come InfoSource
 * or InfoDst only when they change from the previous one, an InfoTimestamp, and the submessage
 * itself.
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

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.slf4j.Logger;

public class UdpMessageAggregator extends SimpleChannelDownstreamHandler {

	private final static Logger LOG = Loggers.LOGGER_NETWORK;

	/**
	 * Starting capacity in bytes; the dynamic buffer grows past it as submessages are written.
	 */
	private static int defaultBufferSize = 1000;
	private static UdpMessageAggregator singleton = null;
	private DDSIConfiguration conf;

	/**
	 * Later calls get the first instance, and their configuration argument is ignored.
	 */
	public synchronized static UdpMessageAggregator getMessageAgregator(DDSIConfiguration conf) {
		if (singleton == null)
			singleton = new UdpMessageAggregator(conf);

		return singleton;
	}
	private UdpMessageAggregator(DDSIConfiguration conf) {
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
		// SEND_ORDER sets the byte order in which every field of the datagram is written.
		ChannelBuffer buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value, defaultBufferSize);

		LOG.trace("Received " + queue.size() + " subMessages to aggregate");
	
		ReceiverContextImpl currentContext = ((SubMessageImpl) queue.get(0)).getContext();

		// Write RTPS protocol id
		// RTPS -> ASCII Code (byte)
		buffer.writeByte((byte) 0x52); //R
		buffer.writeByte((byte) 0x54); //T
		buffer.writeByte((byte) 0x50); //P
		buffer.writeByte((byte) 0x53); //S

		// Write DDSI Message header
		MessageHeader.write (buffer, currentContext);


		// Uses a reference comparison with GUIDPREFIX_UNKNOWN. The InfoDst goes out before any
		// submessage whenever the first context names a destination.
		if(currentContext.destGuidPrefix != null && currentContext.destGuidPrefix != GUID_t.GUIDPREFIX_UNKNOWN)
			InfoDstSubMessageImpl.writeInfoDstSubMessage(currentContext, buffer);


		for(SubMessage message: queue) {
			ReceiverContextImpl messageContext = message.getContext();

			if (currentContext.diffInSource(messageContext))
				InfoSourceSubMessageImpl.writeInfoSourceSubMessage(messageContext, buffer);
			if (currentContext.diffInDestination(messageContext))
				InfoDstSubMessageImpl.writeInfoDstSubMessage(messageContext, buffer);

			//Write InfoTimestamp Submessage to precise 
			//timestamp for incoming Data Submessage.
	
				InfoTimestampSubMessageImpl.writeInfoTimestmapSubMessage(messageContext, buffer);

			message.write (buffer);
			// Tracking the last written context is what lets the checks above skip repeated
			// InfoSource and InfoDst submessages.
			currentContext = messageContext;
		}

		// No size prefix is added, since the datagram boundary delimits the message for the
		// receiver.
		LOG.trace("Send the aggregated message");

		// Create a new message event
		DownstreamMessageEvent ev = new DownstreamMessageEvent(e.getChannel(), e.getFuture(), buffer, e.getRemoteAddress());
		// Send the message event
		ctx.sendDownstream(ev);

	}
}
