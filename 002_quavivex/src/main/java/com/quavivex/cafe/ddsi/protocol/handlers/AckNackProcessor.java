/*
 * Receives decoded sub-messages as Netty upstream events and handles the acknowledgement kinds,
 * ACKNACK and NACK_FRAG, by handing each one to the local writer it names. Each message passes a
 * small validity check first, and one that fails is dropped without any log line. The writer is
 * looked up on the participant by the writer entity id carried in the sub-message. An unknown
 * writer, an unexpected sub-message id or a payload that is not a SubMessage only produces a log
 * entry. The handler holds no state except the participant given to its constructor.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.Writer;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.messages.AckNackSubMessage;
import com.quavivex.cafe.ddsi.messages.NackFragSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public class AckNackProcessor extends SimpleChannelUpstreamHandler {

    private final static Logger LOG = Loggers.LOGGER_MESSAGES;
    
    /**
     * May be null; messageReceived then logs an error and returns before reading the event.
     */
    private DiscoveryParticipant<?, ?, ?> participant;
    
    public AckNackProcessor(DiscoveryParticipant<?, ?, ?> p_participant) {
        this.participant = p_participant;
    }
    
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        LOG.trace("[ message received.]");

        SubMessage data = null;
        
        // Checked before the payload is read, so a handler built with a null participant never
        // reaches getWriter and cannot throw a NullPointerException there.
        if (participant == null) {
          LOG.error("NULL participant in AckNackProcessor !! (this should only occur when unit testing)");
          return;
        }
        
        
        // Shared by both cases and overwritten before use; 0 is only a starting value and is never
        // looked up.
        int writerId = 0;

        if (e.getMessage() instanceof SubMessage) {

            data = (SubMessage) e.getMessage();

            // The cases below cast the event payload to the class matching this id, so they rely
            // on the id agreeing with the concrete class; a mismatch throws ClassCastException out
            // of this method.
            byte messageType = data.getSubMessageId();
            Writer writer = null;

            switch (messageType) {
                case MessageTypeHelper.ACKNACK:
                    AckNackSubMessage ackNackdata = (AckNackSubMessage) e.getMessage();
                    // An ACKNACK without a reader sequence number state is dropped with no
                    // warning, and the trace below still prints it.
                    if (!checkAckNack(ackNackdata)) {
                        break;
                    }

                    writerId = ackNackdata.getWriterId();
                    LOG.trace("[ ACKNACK message received.]");

                    /* find the Writer identified by the extracted writerId */
                    writer = participant.getWriter(writerId);

                    /* if the Writer has been found treat the message */
                    if (writer != null) {
                        writer.treatAckNackSubMessage(ackNackdata);
                    } else {
                        LOG.warn("ACKNACK received for a non existing Writer: {}", EntityId_t.entityIdToString(ackNackdata.getWriterId()));
                    }
                    break;

                case MessageTypeHelper.NACK_FRAG:
                    NackFragSubMessage nackFragdata = (NackFragSubMessage) e.getMessage();
                    if (!checkNackFragData(nackFragdata)) {
                        break;
                    }
                    writerId = nackFragdata.getWriterId();
                    LOG.trace("[ NACKFRAG message received.]");

                    /* find the Writer identified by the extracted writerId */
                    writer = participant.getWriter(writerId);

                    /* if the Writer has been found treat the message */
                    if (writer != null) {
                        writer.treatNackFragSubMessage(nackFragdata);
                    } else {
                        LOG.warn("NACKFRAG received for a non existing Writer: {}", EntityId_t.entityIdToString(nackFragdata.getWriterId()));
                    }
                    break;

                default:
                    LOG.error("INTERNAL ERROR: Received unknown message type: {}", MessageTypeHelper.getMessageType(messageType));
                    break;
            }

            // Runs after the switch for every SubMessage, including ones dropped by a check or
            // carrying an unknown id.
            LOG.trace(data.toString());
        } else {
            LOG.warn("Internal Error: received a {} object instead of a {}", e.getMessage().getClass(), SubMessage.class);
        }

    }

    /**
     * Both conditions must hold: a writer sequence number of 0 or below (for example 0 or -1)
     * rejects the message, and so does a null fragment number state.
     */
    private boolean checkNackFragData(NackFragSubMessage nackFragdata) {
        if (nackFragdata.getWriterSN() <= 0) {
            return false;
        }

        if (nackFragdata.getFragmentNumberState() == null) {
            return false;
        }
        return true;
    }

    /**
     * Only the reader sequence number state is checked; the writer id is not validated, and an
     * unknown id is reported later as a missing writer.
     */
    private boolean checkAckNack(AckNackSubMessage ackNackdata) {
        if (ackNackdata.getReaderSNState() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Logs the cause with its stack and does not forward the event, so exceptions raised while
        // processing acknowledgements stop here.
        LOG.warn("Internal Error: unexpected Exception caught processing AckNack messages", e.getCause());
    }

}
