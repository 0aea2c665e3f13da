/*
 * Reads each raw buffer received on a channel and splits it into sub-messages. It first discards
 * buffers from the banned source address. It then reads the message header into a fresh
 * ReceiverContextImpl and, if configured, renews the lease of the sending participant. After that
 * it reads sub-messages in a loop and filters them by destination GUID prefix. It re-fires
 * acknowledgement kinds into the pipeline of ackNackChannel and data, heartbeat and gap kinds into
 * the pipeline of dataChannel, and forwards no other kind. On TCP it also records which connection
 * belongs to which remote participant or entity.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.MinimumParticipant;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.mem.MemManager;
import com.quavivex.cafe.ddsi.messages.EntityIdSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.header.MessageHeader;
import com.quavivex.cafe.ddsi.messages.impl.DataSubMessageImpl;
import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.messages.impl.SubMessageImpl;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.protocol.channels.TcpChannelsManager;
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

public class MessageSlicer extends SimpleChannelUpstreamHandler {

    private final static Logger LOG = Loggers.LOGGER_NETWORK;

    private Channel dataChannel;
    private Channel ackNackChannel;

    /**
     * May be null; every use below checks for that, and with no participant every sub-message
     * passes the destination filter.
     */
    private MinimumParticipant participant;
    
    /**
     * Null turns the filter off; otherwise any buffer whose remote address equals this one is
     * discarded before parsing.
     */
    private InetSocketAddress bannedSource = null;
    
    public MessageSlicer(MinimumParticipant participant, Channel dataChannel, Channel ackNackChannel) {
        this(participant,dataChannel,ackNackChannel,null);
    }

    public MessageSlicer(MinimumParticipant participant, Channel dataChannel, Channel ackNackChannel, InetSocketAddress bannedSource) {
        this.participant = participant;
        this.dataChannel = dataChannel;
        this.ackNackChannel = ackNackChannel;
        this.bannedSource = bannedSource;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    	
        if (bannedSource != null && bannedSource.equals(e.getRemoteAddress())) {
           	LOG.debug("Skiped SubMessage from myself ({})",e.getRemoteAddress());
           	return;
        }
    	
        // The payload is assumed to be a raw ChannelBuffer, which means no decoder may sit before
        // this handler.
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();

        LOG.trace("Received message of {} bytes from {}", buffer.readableBytes(), e.getRemoteAddress());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Buffer to slice: {}", BufferHelper.BufferToReadableString(buffer));
        }

        // A new context is created for each received buffer, so header values never carry over
        // from one message to the next.
        ReceiverContextImpl context = new ReceiverContextImpl();
        
        /*
         * On TCP channels we retrieve the peer principal name 
         * that will be passed in the context (used for security)
         */
        Object attachement = e.getChannel().getAttachment();
        // The instanceof test alone already rules out null. The principal name is copied only for
        // connections whose channel attachment is a TcpConnectionManager.
        if (attachement != null && attachement instanceof TcpChannelsManager.TcpConnectionManager) {
            context.peerPrincipalName = ((TcpChannelsManager.TcpConnectionManager)attachement).peerPrincipalName;
        } 

        /* read message header for the given message */
        try {
            // Reading the header advances the buffer's reader index. A buffer too short for the
            // header throws IndexOutOfBoundsException, and the whole message is then dropped.
            MessageHeader.read(buffer, context);
        } catch (IndexOutOfBoundsException ioe) {
            LOG.warn("Received a message with a non-standard header! (vendor ID: {}.{})", context.sourceVendorIdMajor, context.sourceVendorIdMinor);
            if (LOG.isDebugEnabled()) {
                // The reader index is reset to 0 so the debug dump shows the whole buffer,
                // including the bytes the failed header read had consumed.
                buffer.readerIndex(0);
                LOG.debug("Non standard message received : {}", BufferHelper.BufferToReadableString(buffer));
            }
            return;
        }

        /*
         * if enabled, any received message renews the lease of the
         * remote participant (entity id 0x1c1)
         */
        if (participant != null && participant.getConfig().ANY_MESSAGE_RENEW_LEASE.value && participant.getSPDPbuiltinParticipantReader() != null) {
            // The GUID is built through MemManager and handed back with deleteGuid_t right after
            // the renewal call, so these three lines must stay together.
            GUID_t remoteParticipantGuid = MemManager.newGuid_t(context.sourceGuidPrefix, EntityId_t.ENTITYID_PARTICIPANT);
            participant.getSPDPbuiltinParticipantReader().renewParticipantLease(remoteParticipantGuid);
            MemManager.deleteGuid_t(remoteParticipantGuid);
        }

        // A sub-message header needs at least 4 bytes, so up to 3 trailing bytes (for example
        // padding) end the loop quietly.
        while (buffer.readableBytes() > 3) {
            SubMessage subMessage = null;
            try {
                // The configuration is passed as null when there is no participant.
                subMessage = SubMessageImpl.readSubMessage(context, buffer, participant != null ? participant.getConfig() : null);
            } catch (IndexOutOfBoundsException ioobe) {
                // Sub-messages read before the incomplete one have already been forwarded; only
                // the remainder of this buffer is lost.
                LOG.warn("Received a message with an incomplete SubMessage in the remaining {} bytes",buffer.readableBytes());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Incomplete message received : {}", BufferHelper.BufferToReadableString(buffer));
                }
                return;
            }

            /*  ignore some messages for DISCOVERY Participant */
            if (subMessage != null 
                    && ( 
                            participant == null
                            || participant.getConfig().IGNORE_INFO_DST.value
                            || (subMessage.getContext().destGuidPrefix == null)
                            || (!(participant instanceof DiscoveryParticipant))
                            || (Arrays.equals(subMessage.getContext().destGuidPrefix,((DiscoveryParticipant<?,?,?>)participant).getGUID_t().getGuidPrefix())))) {
                
                // Reached only by a non-null sub-message that passed the filter. That happens when
                // there is no participant, IGNORE_INFO_DST is on, the context has no destination
                // prefix, the participant is not a DiscoveryParticipant, or the destination prefix
                // equals this participant's own prefix.
                if (participant != null && participant.isTCP()) {
                
                    /* DATA sent by the remote SPDP builtin participant writer */
                    if (subMessage.getSubMessageId() == MessageTypeHelper.DATA
                            && ((DataSubMessageImpl) subMessage).getWriterId() == EntityId_t.ENTITYID_SPDP_BUILTIN_PARTICIPANT_WRITER) {
                        // A DATA from the remote SPDP built-in participant writer links this
                        // channel to the sender's GUID prefix. A failure is logged and the
                        // sub-message is still forwarded.
                        try {
                            participant.getChannelsManager().registerParticipantConnection(((DataSubMessageImpl) subMessage).getGuidPrefix(), e.getChannel());
                        } catch (Exception ex) {
                            LOG.warn("Error registering the TCP connection established with remote Participant {} : {}.",
                                    GUID_t.guidPrefixToString(((DataSubMessageImpl) subMessage).getGuidPrefix()), ex);
                        }
                    }
                    
                    // An entity-id sub-message naming the participant entity registers a
                    // participant connection with no try around it, so an exception here skips the
                    // rest of the buffer. Any other entity id registers an entity connection, and
                    // a failure there is only logged.
                    if (subMessage.getSubMessageId() == MessageTypeHelper.MSG_ENTITY_ID) {
                        if (((EntityIdSubMessage)subMessage).getEntityId() == EntityId_t.ENTITYID_PARTICIPANT) {
                            participant.getChannelsManager().registerParticipantConnection(subMessage.getGuidPrefix(),e.getChannel());
                        } else {
                            GUID_t guid = new GUID_t(subMessage.getGuidPrefix(),((EntityIdSubMessage)subMessage).getEntityId());
                            try {
                                participant.getChannelsManager().registerEntityConnection(guid,e.getChannel());
                            } catch (Exception ex) {
                                LOG.warn("Error registering the TCP connection established with remote Entity {} : {}.",guid,ex);
                            }
                        }
                    }
                    
                }
                
                treatSubMessage(subMessage);
            }

            /* check if there is also an INFO_DST message before next
             * sub-message. If that is the case the context must be copied
             * otherwise using the same context is ok since no other Info messages
             * are tipically found in the message.
             * Anyway even overwriting the context does not affect the message.
             */
            if (SubMessageImpl.isNextSubMessageInfo(buffer)) {
                // The copy is taken after the current sub-message was forwarded, so the next INFO
                // sub-message changes only the new context.
                context = new ReceiverContextImpl(context);
            }

        }
    }

    /**
     * Null is ignored. The switch picks the target pipeline purely from the sub-message id, and
     * the same message object is passed on without copying.
     */
    public void treatSubMessage(SubMessage subMessage) throws Exception {
        if(subMessage != null){
            LOG.trace("Found sub-message: {}", subMessage);
            switch (subMessage.getSubMessageId()) {

                case MessageTypeHelper.ACKNACK:
                case MessageTypeHelper.NACK_FRAG:
                    sendOnChannel(this.ackNackChannel, subMessage);
                    break;

                case MessageTypeHelper.HEARTBEAT:
                case MessageTypeHelper.HEARTBEAT_FRAG:
                case MessageTypeHelper.DATA:
                case MessageTypeHelper.DATA_FRAG:
                case MessageTypeHelper.GAP:
                    sendOnChannel(this.dataChannel, subMessage);
                    break;

                // Any other id, such as entity-id sub-messages, is not forwarded to either
                // channel.
                default:
                    break;
            }
        }
    }

    private void sendOnChannel(Channel channel, SubMessage message) throws Exception {
        // The event is fired from the head of the target channel's pipeline with a null remote
        // address, so handlers there cannot read the sender from the event.
        channel.getPipeline().sendUpstream(new UpstreamMessageEvent(channel, message, null));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {

        // Connection-refused and closed-channel causes are expected as peers come and go and are
        // logged at trace only; any other cause goes to SimpleChannelUpstreamHandler's default
        // handling.
        if (e.getCause() instanceof ConnectException) {
            LOG.trace("A remote participant has disconnected");
        } else if (e.getCause() instanceof ClosedChannelException) {
            LOG.trace("Channel is closing");
        } else {
            super.exceptionCaught(ctx, e);
        }
    }

}
