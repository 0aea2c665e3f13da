package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.ddsi.entities.struct.ContentFilter2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.InfoTimestamp;
import com.quavivex.cafe.ddsi.messages.header.RtpsHeaderCodec;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.slf4j.Logger;

/**
 * Aggregates submessages into RTPS messages before writing them out.
 */
public final class MessageAggregator2 extends SimpleChannelDownstreamHandler implements Runnable {

	private static final Logger LOG =  com.quavivex.cafe.ddsi.utils.LoggerHolder.LOGGER;

	private static final int HEADER_OFFSET = 20; // Offset of the first submessage header

	private static int defaultBufferSize = 1000;

	private ChannelBuffer buffer;

	private DDSIConfiguration conf;

    private InetSocketAddress remoteAddress;
    
	private ScheduledFuture<?> flushTask;

	private ScheduledThreadPoolExecutor executor;

	private RtpsHeader lastEntity;

	// Context used to write the aggregated messages
	private volatile ChannelHandlerContext ctx;
	
	// Outgoing channel
	private Channel channel = null;

	public MessageAggregator2(ScheduledThreadPoolExecutor executor,DDSIConfiguration conf){
		this.executor = executor;
		this.conf = conf;

		this.buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value,defaultBufferSize);
	}

	@Override
	public final void run() { //Executed from executor thread
		flushBuffer(); //Send pending data in buffer
	}

	public final synchronized void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	/**
	 * 		Write out buffered data
	 */
	private synchronized void flushBuffer() {
		if (buffer.readableBytes() > 0) {
			try {
				LOG.trace("Send an aggregated message");

				/**
				 * Write the aggregated message on socket
				 */
				
				final int writerIndex = buffer.writerIndex();

				buffer.setByte(20, (byte) 0x81);
				buffer.setByte(21,(buffer.order().equals(ByteOrder.LITTLE_ENDIAN) ? (byte) 0x01 : (byte) 0x00));
				buffer.setByte(22, (byte) 0x00);
				buffer.setByte(23, (byte) 0x04);
				buffer.setInt(24, writerIndex); // setInteger take into account  the order type
				Channels.write(ctx, channel.getCloseFuture(),buffer,null);
				
			} catch (Throwable ex) {
				LOG.error("Problem writting RTPS mesage",ex);
			} finally {
				buffer = new DynamicChannelBuffer(conf.SEND_ORDER.value,defaultBufferSize);
			}
		}
	}

	@Override
	public final synchronized void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		this.ctx = ctx;
		try{
			
			final List<AbstractSubMessage> messages = (List<AbstractSubMessage>)e.getMessage();
			LOG.trace(new StringBuilder().append("Received ").append(messages.size()).append(" subMessages to aggregate").toString());
			
			final Iterator<AbstractSubMessage> i = messages.iterator();
			AbstractSubMessage current = i.next();
			
			while (true) { // iterate over requested messages, one RTPS message per round
				// Save writerIndex in case of problems
				buffer.markWriterIndex();
				
				lastEntity = current.getContext(); //mark current entity (Guid prefix)

				//RTPS Magic
				buffer.writeByte((byte) 0x52); // R
				buffer.writeByte((byte) 0x54); // T
				buffer.writeByte((byte) 0x50); // P
				buffer.writeByte((byte) 0x53); // S

				//Write RTPS header
				RtpsHeaderCodec.writeHeader(buffer,lastEntity);
				
				buffer.writeLong(0); //Placeholder for the submessage header and length, set on flush
				if (lastEntity.secondaryGuidPrefix != null && lastEntity.secondaryGuidPrefix != Guid.NIL) {
					KeyHashEncoder.writeHeader(lastEntity, buffer); //Guid set
				}
			
				//Ripple sub messages
				buffer.markWriterIndex();
				final int start = buffer.writerIndex();
				while (true) { 	//scan all submessages (internal loop)
					try {
						
						final RtpsHeader c = current.getContext();
						if (lastEntity.isDifferentBaseHeader(c)) {
							ContentFilter2.writeBaseHeader(c, buffer); //Save submessage baseheader
						}
						if (lastEntity.isDifferentSecondaryGuid(c)) {
							KeyHashEncoder.writeHeader(c, buffer); //Guid set
						}
						
						InfoTimestamp.write(c, buffer); 	//encode a timestamp just before the message (if requested)
						
						current.serialize(buffer); //write message
						lastEntity = c;
					} catch (Throwable ex0) {							
						buffer.resetWriterIndex();
						LOG.error("Problem serializing submessage, dropped", ex0);
					}
					if (buffer.readableBytes() > conf.SENDER_MAXMESSAGESIZE.value.intValue()) { // We cannot exceed MTU fixed by configuration
						buffer.resetWriterIndex();
						if (buffer.writerIndex() == start) {
							LOG.error("Submessage exceeds maximum message size, dropped");
							current = i.next();
							continue;
						}
						flushBuffer();
						break;
					}
					buffer.markWriterIndex(); 		//Mark the new safe buffer state
					current = i.next(); //forward
				}
			}
		} catch (NoSuchElementException ex0) {
			buffer.resetWriterIndex();
			// No more submessages: flush now, or schedule the flush
			// when a latency is set
			if (executor != null) {
				final long latency = 0;
				if (latency <= 0) {
					if (flushTask != null) {
						flushTask.cancel(false);
						executor.purge();
						flushTask = null;
					}
					flushBuffer();
				} else {
					if (flushTask == null) {
						flushTask = executor.schedule(this,latency,TimeUnit.NANOSECONDS);
					} else if (flushTask.getDelay(TimeUnit.NANOSECONDS) > 0) {
						flushTask.cancel(false);
						executor.purge();
						flushTask = executor.schedule(this,latency,TimeUnit.NANOSECONDS);
					}
				}
			} else {
				flushBuffer(); // no executor, we must flush it immediatly...
			}
			return;
		} catch (Throwable ex) {
			buffer.resetWriterIndex();
			throw ex;
		}

	}
}
