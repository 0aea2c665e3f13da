/*
 * Parses one RTPS message from a buffer that starts at the protocol version. It reads the header
 * (version, vendor and GUID prefix), optionally renews the sender's lease, then reads sub-messages
 * one by one until three or fewer bytes remain. Each accepted sub-message is re-injected as a new
 * upstream event into the control channel's or the data channel's pipeline, chosen by its id. Over
 * TCP some sub-messages also register the receiving channel with the participant's channel manager
 * first. A truncated header or sub-message stops processing of the rest of the buffer.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.ParticipantContext;
import com.quavivex.cafe.ddsi.entities.Participant;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.mem.ByteBlockPool;
import com.quavivex.cafe.ddsi.messages.NackFrag;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.AbstractSubMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.protocol.channels.TcpChannelManager;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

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

/**
 * The Class RtpsMessageHandler2.
 */
public final class RtpsMessageHandler2 extends SimpleChannelUpstreamHandler {

	/** The Constant LOG. */
	private final static Logger LOG = Loggers.netLogger;

	/**
	 * These are the channels that receive dispatched sub-messages; their pipelines, not this one,
	 * get the decoded messages.
	 */
	private Channel dataChannel;
	private Channel controlChannel;
	/**
	 * The local participant context. It may be null, in which case lease renewal, TCP registration
	 * and the InfoDst filter are skipped and every decoded sub-message is dispatched.
	 */
	private ParticipantContext entity;

    private InetSocketAddress remoteAddress;

	/**
	 * Instantiates a new RTPS message handler.
	 */
	public RtpsMessageHandler2(ParticipantContext entity, Channel dataChannel, Channel controlChannel) {
		this(entity, dataChannel, controlChannel, (byte) 0);
	}

	/**
	 * The byte argument is ignored; only the three references are stored.
	 */
	private RtpsMessageHandler2(ParticipantContext entity, Channel dataChannel, Channel controlChannel, byte dummy) {
	    this.entity = entity;
	    this.dataChannel = dataChannel;
        this.controlChannel = controlChannel;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.jboss.netty.channel.SimpleChannelUpstreamHandler#messageReceived(org
	 * .jboss.netty.channel.ChannelHandlerContext,
	 * org.jboss.netty.channel.MessageEvent)
	 */
    @Override
	public final void messageReceived(
			final ChannelHandlerContext ctx,
			final MessageEvent e) throws Exception {

        ChannelBuffer exCh = (ChannelBuffer) (e.getMessage());

        LOG.trace("Received message of {} bytes from {}", exCh.readableBytes(), e.getRemoteAddress());
		if(LOG.isTraceEnabled()) {
			LOG.trace("Buffer to slice: {}", BufferHelper.BufferToReadableString(exCh));
		}
		RtpsHeader header = new RtpsHeader();


        // If the channel's attachment is a TcpChannelManager.ConnectionState, its peerName becomes
        // the header label. Any other attachment, or none, leaves the label unset.
        Object att = e.getChannel().getAttachment();
        if (att != null && att instanceof TcpChannelManager.ConnectionState) {
            header.label = ((TcpChannelManager.ConnectionState) att).peerName;
        }

        try {
            // Protocol version, vendor id and GUID prefix
            header.protocolVersionMajor = exCh.readByte();
            header.protocolVersionMinor = exCh.readByte();
            header.vendorIdMajor = exCh.readByte();
            header.vendorIdMinor = exCh.readByte();
            // The four single bytes and the 12-byte prefix take 16 bytes. A shorter buffer throws
            // IndexOutOfBoundsException, and the message is dropped below.
            exCh.readBytes(header.guidPrefix, 0, 12);
        } catch (IndexOutOfBoundsException e1) {
            LOG.warn("Received a message with a non-standard header! (vendor ID: {}.{})", header.vendorIdMajor, header.vendorIdMinor);
            if(LOG.isDebugEnabled()) {
                // The buffer is rewound to its start so the debug dump shows the whole message,
                // not just the unread tail.
                exCh.readerIndex(0);
                LOG.debug("Non standard message received : {}", BufferHelper.BufferToReadableString(exCh));
            }
            return;
        }
        // When the configuration enables it, any message renews the lease of the sender named by
        // its GUID prefix. The key comes from ByteBlockPool and is released right after renewLease
        // returns.
        if(entity != null && entity.getConfiguration().ANY_MESSAGE_RENEW_LEASE.value) {
            if(entity.getNativeParticipant() != null) {
                EntityKey aliveKey = ByteBlockPool.acquire(header.guidPrefix, 449);
                entity.getNativeParticipant().renewLease(aliveKey);
                ByteBlockPool.release(aliveKey);
            }
        }

		// A remainder of up to three bytes is ignored rather than read as a sub-message.
		while(exCh.readableBytes() > 3) {
            SubMessage msg = null;
            try {
                msg = AbstractSubMessage.readSubmessage(header, exCh, entity == null ? null : entity.getConfiguration());
            }
            catch(IndexOutOfBoundsException ex) {
                LOG.warn("Received a message with an incomplete SubMessage in the remaining {} bytes", exCh.readableBytes());
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Incomplete message received : {}", BufferHelper.BufferToReadableString(exCh));
                }
                return;
            }

            // A sub-message is accepted when there is no entity, the InfoDst check is turned off,
            // no InfoDst was seen, the entity is not a Participant, or the InfoDst prefix equals
            // this participant's prefix byte for byte.
            if (msg != null
                    && (entity == null
                    || entity.getConfiguration().IGNORE_INFO_DST.value
                    || msg.getContext().infoDstGuidPrefix == null
                    || ! (entity instanceof Participant<?, ?, ?>)
                    || Arrays.equals(msg.getContext().infoDstGuidPrefix, ((Participant<?, ?, ?>)entity).getGuid().getGuidPrefix())) )
            {
                // Skip sub-messages whose InfoDst names another participant
                if (entity != null && entity.isTcp()) {
                    // On TCP, a sub-message with id 21 from writer id 65730 binds this channel to
                    // the sender's GUID prefix through sendBytes. A failure is logged and the
                    // message is still dispatched.
                    if (msg.getSubmessageId() == 21
                            && ((DataSubmessage)msg).getWriterId() == 65730) {
                        try {
                            entity.getChannels().sendBytes(((DataSubmessage)msg).getGuidPrefix(), e.getChannel());
                        } catch(Exception ex) {
                            LOG.warn("Error registering the TCP connection established with remote Participant {} : {}.",
                                    EntityKey.formatGuidPrefix(((DataSubmessage)msg).getGuidPrefix()), ex);
                        }
                    }
                    // For id -126, fragment number 449 also binds the channel by GUID prefix,
                    // while any other number forms an EntityKey with the prefix and registers the
                    // channel for that entity. Only the registration path catches exceptions; one
                    // from sendBytes here leaves messageReceived, and the rest of the buffer is
                    // not read.
                    if (msg.getSubmessageId() == -126) {
                        if(((NackFrag)msg).getFragmentNum() == 449) {
                            entity.getChannels().sendBytes(msg.getGuidPrefix(), e.getChannel());
                        } else {
                            EntityKey aliveKey = new EntityKey(msg.getGuidPrefix(), ((NackFrag)msg).getFragmentNum());
                            try {
                                entity.getChannels().registerRemoteChannel(aliveKey, e.getChannel());
                            } catch(Exception ex) {
                                LOG.warn("Error registering the TCP connection established with remote Entity {} : {}.", aliveKey, ex);
                            }
                        }
                    }
                }
                // Registration runs before dispatch, so it is already in place when the
                // sub-message reaches the other pipelines.
                dispatchSubMessage(msg);

            }

			// When another valid sub-message follows, the header is copied into a new RtpsHeader
			// with the current values, so the next sub-message is read against its own instance.
			if(AbstractSubMessage.hasValidSubmessageId(exCh)) {
			    RtpsHeader head = header;
			    header = new RtpsHeader(head);
            }
		}


	}

	/**
	 * Dispatch.
	 *
	 * @param msg
	 *			the msg
	 * @throws Exception
	 *			the exception
	 */
	public final void dispatchSubMessage(final SubMessage msg) throws Exception {
		// A null sub-message is ignored.
		if (msg != null) {
			LOG.trace("Found sub-message: {}", msg);
			// Ids 6 and 18 go to the control channel, and 7, 8, 19, 21 and 22 go to the data
			// channel. Every other id is dropped silently, so a newly handled id must be added
			// here as well as in the receiving handler.
			switch (msg.getSubmessageId()) {

			case 6:
			case 18:
                sendUpstreamMessage(controlChannel,msg);
				break;

			case 7:
			case 8:
			case 19:
			case 21:
            case 22:
				sendUpstreamMessage(dataChannel, msg);
				break;

            default:

			}
		}

		return;
	}

	/**
	 * The event starts at the head of the target channel's pipeline, not at this handler's
	 * context, and carries a null remote address.
	 */
	private static void sendUpstreamMessage(Channel channel, SubMessage msg) throws Exception {
	    channel.getPipeline().sendUpstream(
	            new UpstreamMessageEvent(channel, msg, null));
	}

    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx,
            final ExceptionEvent e) throws Exception {
        // Connect failures and closed channels are only traced. Other exceptions go to the
        // superclass's default handling.
        if (e.getCause() instanceof ConnectException) {
            LOG.trace("A remote participant has disconnected");
        }
        else if (e.getCause() instanceof ClosedChannelException) {
            LOG.trace("Channel is closing");
        }
        else {
            super.exceptionCaught(ctx, e);
        }

    }

}
