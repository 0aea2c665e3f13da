/*
 * Splits incoming RTPS sub-messages between two internal channels while recording which TCP
 * connection each remote peer uses. For every RtpsHeader, messageReceived first inspects DATA and
 * info-destination sub-messages to register the connection with the participant's channel.
 * routeSubMessage then sends acknowledgement kinds into the writer channel's pipeline and
 * data-side kinds into the reader channel's pipeline. Both channels are fixed at construction, and
 * messages of other kinds are not forwarded.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.Participant2;
import com.quavivex.cafe.ddsi.messages.InfoDestinationMessage;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.impl.DataMessageImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

/**
 * The SubMessageRouter forwards received sub-messages to one of the two
 * sub-channels according to their kind.
 */
public final class SubMessageRouter extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.netLogger;
    private Channel readerChannel;
    private Channel writerChannel;
    /**
     * May be null; in that case no connection is registered, but routing still happens.
     */
    private Participant2 participant;

    public SubMessageRouter(Participant2 participant, Channel readerChannel, Channel writerChannel) {
        this.participant = participant;
        this.readerChannel = readerChannel;
        this.writerChannel = writerChannel;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext pipelineContext, MessageEvent msgEvent) throws Exception {
        
        if (msgEvent.getMessage() instanceof RtpsHeader) {
            RtpsHeader message = (RtpsHeader) msgEvent.getMessage();

            //when DATA(p) are received, associate the GUID with the channel
            // so it can be later recovered 
            if(participant != null){
                // 21: DATA
                if(message.getFlags()==21){
                    // 65730: builtin participant writer
                    if(((DataMessageImpl)message).getWriterId()==65730){
                        // A DATA from the builtin participant writer carries the remote GUID
                        // prefix, so the connection it arrived on is registered under that prefix;
                        // a failure is only logged.
                        try {
                            participant.createChannel().registerParticipantConnection(((DataMessageImpl)message).getGuidPrefix(), msgEvent.getChannel());
                        } catch (Exception e) {
                            LOG.warn("Error registering the TCP connection established with remote Participant {} : {}.",
                                     GUID_t.guidPrefixToString(((DataMessageImpl)message).getGuidPrefix()), e);
                        }
                    }
                }
                // For this kind the message is cast to InfoDestinationMessage. Entity id 449
                // registers the connection for the whole remote participant, and any other id
                // registers it for the single remote entity named by prefix and id. The
                // participant registration is not inside a try, so an exception there leaves
                // messageReceived before routeSubMessage runs.
                if(message.getFlags()==-126){
                    // 449: participant entity id
                    if(((InfoDestinationMessage)message).getEntityId()==449){
                        //the remote GUID prefix is here
                        participant.createChannel().registerParticipantConnection(message.getGuidPrefix(), msgEvent.getChannel());
                    }
                    else{
                        GUID_t remoteGuid = new GUID_t(message.getGuidPrefix(), ((InfoDestinationMessage)message).getEntityId());
                        try {
                            participant.createChannel().registerEntityConnection(remoteGuid, msgEvent.getChannel());
                        } catch (Exception e) {
                            LOG.warn("Error registering the TCP connection established with remote Entity {} : {}.",
                                     remoteGuid, e);
                        }
                    }
                }
            }
            // Registration comes first, and Netty 3 passes upstream events synchronously, so the
            // connection is recorded before any handler on the target channel sees the message.
            routeSubMessage(message);
        }
    }
    
    
    
    /*
     * Forwards a sub-message to the channel handling its kind
     */
    public final void routeSubMessage(RtpsHeader header) throws Exception {
        if (header != null) {
            LOG.trace("Found sub-message: {}", header);
            // Kinds not listed here, including the info-destination kind handled above, fall
            // through without a log and reach neither channel.
            switch(header.getFlags()) {
            case 6: // ACKNACK
            case 18:{ // NACK_FRAG
                forwardToChannel(writerChannel, header);
                break;
            }
                /*
                 * DATA side
                 */
            case 7: // HEARTBEAT
            case 8: // GAP
            case 19: // HEARTBEAT_FRAG
            case 21: // DATA
            case 22:{ // DATA_FRAG
                // These are the kinds DataMessageHandler dispatches, just as ACKNACK and NACK_FRAG
                // above are the kinds AckNackHandler dispatches.
                forwardToChannel(readerChannel, header);
                break;
            }
            }
        }
    }

    private static void forwardToChannel(Channel channel, RtpsHeader header) throws Exception {
        // The event is created on the target channel with a null remote address and enters at the
        // head of that channel's pipeline. Handlers there see the sub-channel, not the socket
        // channel the message came in on.
        channel.getPipeline().sendUpstream(new UpstreamMessageEvent(channel, header, null));
    }
}
