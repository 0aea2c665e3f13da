package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.CumulativeBuffer;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

/**
 * Since it is very possible that the remote entity is not DDS but it will send
 * arbitrary data, it is better, in order to do not overwhelm the JVM with large
 * buffers allocated in order to fit the first 4bytes interpreted as "message
 * size" but are not, to read the first 28 bytes of the arbitrary buffer in
 * order to check for the presence of RTPS Magic on first 4 bytes. If not RTPS
 * message closes immediately the connection and clear
 */
public final class RtpsFrameDecoder extends SimpleChannelUpstreamHandler {

	private static final Logger LOG =  LoggerHolder.LOGGER;
	
	CumulativeBuffer pending = new CumulativeBuffer();

	/**
	 * The length field may result too large if sent by a non DDS entity (i.e.
	 * new byte[] {50,50,50,50,...} = 0x32323232 = 800MiB)
	 */
	@Override
	public synchronized final void messageReceived(ChannelHandlerContext ctx,
			MessageEvent e) throws Exception { // Called for every received
											// TCP message from DDS peer

		final ChannelBuffer message = (ChannelBuffer) e.getMessage(); // buffer
																		// from
																		// NIO
		if(LOG.isTraceEnabled())
			LOG.trace("[ Buffer received ({} bytes)]: {}",message.readableBytes(),	BufferHelper.BufferToReadableString(message));
		
		
		pending.append(message); // accumulate buffers
		
		while (true) { // iterate
			
			if (pending.readableBytes() < 28) { // check for not complete message (need at least 28 bytes)
				LOG.trace("[ Header not complete yet (less than 28 byes) ]");
				break;
			}
			
			if(pending.readInt() != 1381257299){ // check for the RTPS magic
				LOG.warn("Received a TCP message which doesn't start with a RTPS header. Connected entity is probably not DDS. Closing connection...");
				ctx.getChannel().close(); 		//Close this channel
				pending.clear();				//Discard incoming TCP buffers
				break;
			}
			
			//at this point, we have a good message
			long size; //message size
			//check flags to deciding endian
			pending.readerIndex(21);
			byte flags = pending.readByte();

			// Position on the message length
			pending.readerIndex(28 - 4);

			if ((flags & 0x01) != 0) { //check little endian flag
				size = pending.readByte() & 0xFF;
				size |= (pending.readByte() & 0xFF) << 8;
				size |= (pending.readByte() & 0xFF) << 16;
				size |= (long) (pending.readByte() & 0xFF) << 24;
			} else {
				size = (long) (pending.readByte() & 0xFF) << 24;
				size |= (pending.readByte() & 0xFF) << 16;
				size |= (pending.readByte() & 0xFF) << 8;
				size |= pending.readByte() & 0xFF;	
			}
			LOG.trace("[ Received message size : {} ]",size);

			if(size>Integer.MAX_VALUE){ 
				LOG.warn(	"Received a TCP message announcing a DDS message size greater than MAX_INT ({} > {}). Dropping it...",size,Integer.MAX_VALUE);
				throw new InternalError("Message too big to fit in buffer");
			}

			pending.readerIndex(0);

			//Almost done, wait for the message to be complete
			if (pending.readableBytes() < size) { //check for not complete message
				LOG.trace("[ Message is not complete yet (less than {} announced byes) ]",size);
				break;
			}

			//Extract the message
			final ChannelBuffer fresh = pending.slice(0, (int) size);
			pending.readerIndex((int) size); //pop

			//Send the new buffer to next handler
			LOG.trace("[ Extracted message of {} bytes ({} bytes remaining)]",size,pending.readableBytes());
			fresh.skipBytes(4); //Skip the RTPS magic
			LOG.trace("[ send message to upstream ({} bytes) ]",size);
			ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), fresh,e.getRemoteAddress())); //send also remote address
			
			LOG.trace("[ discard read bytes ]");
			pending.discardReadBytes();
			LOG.trace("[ {} bytes left to read ]",pending.readableBytes());
		}
		LOG.trace("[ Wait next TCP message ]");
	}

	private static boolean hasRtpsMagic(ChannelBuffer buf){
		if(buf.readInt()==1381257299) 
			return true;
		return false;
	}
}
