/*
 * Parses each received RTPS message into sub-messages and routes them to one of two channels by
 * kind. messageReceived reads the fixed header into an RtpsHeader and, if configured, renews the
 * sender's lease. It then parses sub-messages until fewer than four bytes remain, skipping those
 * whose destination prefix names a different participant. On the way, some DATA and extension
 * sub-messages register the receiving channel as the connection to a remote participant or entity.
 * dispatchSubMessage sends acknowledgement-side kinds to the secondary channel and data-side kinds
 * to the primary one, and ignores the rest.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.AbstractParticipant;
import com.quavivex.cafe.ddsi.entities.Context;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.mem.ByteStructPool;
import com.quavivex.cafe.ddsi.messages.ExtensionSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class RtpsReceiveHandler extends SimpleChannelUpstreamHandler {
	private final static Logger LOG = LoggerHolder.PROTOCOL_LOG;

	/**
	 * Receives HEARTBEAT, GAP, HEARTBEAT_FRAG, DATA and DATA_FRAG sub-messages.
	 */
	private Channel primaryChannel;
	/**
	 * Receives ACKNACK and NACK_FRAG sub-messages.
	 */
	private Channel secondaryChannel;

	/**
	 * May be null; then no lease renewal, destination filtering or connection registration
	 * happens, and parsing gets a null configuration.
	 */
	private Context entity;

	private InetSocketAddress bindAddress;

	/**
	 * <p>Constructor for RtpsReceiveHandler.</p>
	 *
	 * @param entity a {@link com.quavivex.cafe.ddsi.entities.Context} object.
	 * @param primaryChannel a {@link org.jboss.netty.channel.Channel} object.
	 * @param secondaryChannel a {@link org.jboss.netty.channel.Channel} object.
	 */
	public RtpsReceiveHandler(Context entity, Channel primaryChannel, Channel secondaryChannel) {
		this(entity, primaryChannel, secondaryChannel, (byte) 0);
	}

	private RtpsReceiveHandler(Context entity, Channel primaryChannel, Channel secondaryChannel, byte ignored) {
		this.entity = entity;
		this.primaryChannel = primaryChannel;
		this.secondaryChannel = secondaryChannel;
	}

	/** {@inheritDoc} */
	@Override
	public final void messageReceived(ChannelHandlerContext ctx,
			MessageEvent e) throws Exception {
		ChannelBuffer buffer = (ChannelBuffer) e.getMessage();

		LOG.trace("Received message of {} bytes from {}", buffer.readableBytes(), e.getRemoteAddress());
	
		if (LOG.isTraceEnabled()) {
			LOG.trace("Buffer to slice: {}", BufferHelper.BufferToReadableString(buffer));
		}
		
		RtpsHeader context = new RtpsHeader();
		try {
			// Reading starts at the protocol version, so the reader index must already be past the
			// four-byte magic, which is where RtpsFilterHandler's check leaves it.
			context.protocolVersionMajor = buffer.readByte();
			context.protocolVersionMinor = buffer.readByte();
			context.vendorIdHigh = buffer.readByte();
			context.vendorIdLow = buffer.readByte();
			buffer.readBytes(context.guidPrefix, 0, 12);
		} catch (IndexOutOfBoundsException iobe) {
			LOG.warn("Received a message with a non-standard header! (vendor ID: {}.{})", context.vendorIdHigh, context.vendorIdLow);
			if (LOG.isDebugEnabled()) {
				// Rewinds to the first byte only for the debug dump; the message is dropped either
				// way.
				buffer.readerIndex (0);
				String message = BufferHelper.BufferToReadableString(buffer);
				LOG.debug("Non standard message received : {}", message);
			}
			return;
		}
		
		if (entity != null && entity.getConfiguration().ANY_MESSAGE_RENEW_LEASE.value) {
			// Takes a Guid for the sender's prefix from the pool and returns it right after use,
			// so each message renews the lease without keeping the object.
			Guid g = ByteStructPool.acquire(context.guidPrefix, 449);
			entity.getScheduler().renewLease(g);
			ByteStructPool.release(g);
		}

		// Each pass needs at least four bytes; a shorter remainder is left unread.
		while (buffer.readableBytes() > 3) {
			SubMessage message = null;
			try {
				message = AbstractSubMessage.parse(context, buffer, (entity != null ? entity.getConfiguration() : null));
			} catch (IndexOutOfBoundsException iobe) {
				// A truncated sub-message ends processing of the rest of the message; sub-messages
				// already dispatched stay dispatched.
				LOG.warn("Received a message with an incomplete SubMessage in the remaining {} bytes", buffer.readableBytes());
				if (LOG.isDebugEnabled()) {
					String msg = BufferHelper.BufferToReadableString(buffer);
					LOG.debug("Incomplete message received : {}", msg);					
				}
				return;
			}
			
			// Skip sub-messages addressed to another participant
			if (message != null && (entity == null || 
					entity.getConfiguration().IGNORE_INFO_DST.value ||
					message.getContext().secondaryGuidPrefix == null ||
					!(entity instanceof AbstractParticipant) ||
					Arrays.equals(message.getContext().secondaryGuidPrefix, ((AbstractParticipant) entity).getGuid().getContextBytes()))) {
			
				// Connection registration needs an enabled entity, but dispatch below still
				// happens when the entity is disabled.
				if (entity != null && entity.isEnabled()) {
					// DATA
					if (message.getSubmessageId() == 21) {
						// sent by the SPDP built-in participant writer
						if (((DataSubmessage) message).getWriterId() == 65730) {
							try {
								entity.getChannel().registerParticipantConnection(((DataSubmessage) message).getContextBytes(), e.getChannel());
							} catch (Exception ex) {
								LOG.warn("Error registering the TCP connection established with remote Participant {} : {}.", 
										Guid.prefixToString(((DataSubmessage) message).getContextBytes()), ex);
							}
						}
					} 
					
					if (message.getSubmessageId() == -126) {
						// The value 449 registers the participant connection directly; unlike the
						// other two registrations, an exception here is not caught and leaves
						// messageReceived.
						if (((ExtensionSubMessage) message).getExtensionValue() == 449) {
							entity.getChannel().registerParticipantConnection(message.getContextBytes(), e.getChannel());
						} else {
							// Any other value becomes the entity part of a Guid built with the
							// message's prefix.
							Guid guid = new Guid ((message).getContextBytes(), ((ExtensionSubMessage) message).getExtensionValue());
							try {
								entity.getChannel().registerEntityConnection(guid, e.getChannel());
							} catch (Exception ex) {
								LOG.warn("Error registering the TCP connection established with remote Entity {} : {}.", guid, ex);
							}
						}
					}

				}
				
				dispatchSubMessage(message);
			}

			// When the remaining bytes start a known sub-message, later parsing gets a new
			// RtpsHeader built from the current one, not the object already passed with the
			// previous sub-message.
			if (AbstractSubMessage.isKnownSubMessage(buffer)) {
				context = new RtpsHeader(context);
			}
		}
	}

	/**
	 * Forwards a sub-message upstream on the channel that handles its kind.
	 *
	 * @param message the sub-message to forward; <code>null</code> is ignored.
	 * @throws Exception if the channel pipeline fails to handle the event.
	 */
	public final void dispatchSubMessage(SubMessage message) throws Exception {
		if (message == null) {
			return;
		}
		
		LOG.trace("Found sub-message: {}", message);

		// Kinds not listed here are not forwarded to either channel.
		switch (message.getSubmessageId())
		{

		case 6: // ACKNACK
		case 18: // NACK_FRAG
			sendToChannel(secondaryChannel, message); 
			break;

		case 7: // HEARTBEAT
		case 8: // GAP
		case 19: // HEARTBEAT_FRAG
		case 21: // DATA
		case 22: // DATA_FRAG
			sendToChannel(primaryChannel, message); 
			break;

		default:
			break;
		}
	}
	
	private static void sendToChannel (Channel c, SubMessage m) throws Exception {
		// Injects the event at the head of the target channel's pipeline with no remote address.
		c.getPipeline().sendUpstream(new UpstreamMessageEvent(c, m, null));
	}
	
	/** {@inheritDoc} */
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		// Connection refusals and closed channels are logged at trace and stop here; every other
		// cause goes to the superclass handling.
		if (e.getCause() instanceof ConnectException) {
			LOG.trace("A remote participant has disconnected");
		} else if (e.getCause() instanceof ClosedChannelException) {
			LOG.trace("Channel is closing");			
		} else {
			super.exceptionCaught(ctx, e);
		}
	}
}
