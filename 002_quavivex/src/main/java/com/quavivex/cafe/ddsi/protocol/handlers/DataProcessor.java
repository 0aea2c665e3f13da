/*
 * Delivers DATA, DATA_FRAG, HEARTBEAT, HEARTBEAT_FRAG and GAP sub-messages to the participant's
 * local readers. Each case reads the reader entity id from the sub-message. An id of 0 sends the
 * message to every reader from getReaders(). Any other id sends it to the single reader returned
 * by getReader, or logs a warning when there is none. Only the DATA broadcast catches failures per
 * reader, so one failing reader does not stop delivery to the others; in the other broadcasts an
 * exception from one reader ends the loop and leaves this method.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.DiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.Reader;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.DataFragSubMessage;
import com.quavivex.cafe.ddsi.messages.DataSubMessage;
import com.quavivex.cafe.ddsi.messages.GapSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatFragSubMessage;
import com.quavivex.cafe.ddsi.messages.HeartbeatSubMessage;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;

public class DataProcessor extends SimpleChannelUpstreamHandler {

    private final static Logger LOG = Loggers.LOGGER_MESSAGES;

    private DiscoveryParticipant<?, ?, ?> participant;
    
    public DataProcessor(DiscoveryParticipant<?, ?, ?> p_participant) {
        this.participant = p_participant;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent event) throws Exception {

        // Set only when the payload is a SubMessage; otherwise the method just logs the payload's
        // class.
        SubMessage subMessage = null;

        /* a reader id of 0 (unknown) addresses every local reader */
        int readerId = 0;
        
        // Returns before any payload is inspected, so no getReaders or getReader call is made on a
        // null participant.
        if (participant == null) {
          LOG.error("NULL participant in DataProcessor !! (this should only occur when unit testing)");
          return;
        }

        if (event.getMessage() instanceof SubMessage) {
            subMessage = (SubMessage) event.getMessage();
            // Every case casts the payload to the class matching this id, so the id must agree
            // with the payload's concrete class or a ClassCastException leaves this method.
            byte messageType = subMessage.getSubMessageId();
            switch (messageType) {

                case MessageTypeHelper.DATA_FRAG:
                    DataFragSubMessage dataFrag = (DataFragSubMessage) event.getMessage();
                    readerId = dataFrag.getReaderId();
                    LOG.trace("[ DATA_FRAG message received for Reader: : {}]",readerId);

                    // Broadcast case: with three local readers, one DATA_FRAG is handed to all
                    // three in the order getReaders() returns them.
                    if (readerId == 0) {
                        for (Reader r : participant.getReaders()) {
                        	LOG.trace("TRATTO CON Reader" + r.getGUID_t().getEntityId());
                            r.treatDataFragSubMessage(dataFrag);
                        }
                    } else {

                        // Direct delivery is not wrapped in a try, so an exception from the reader
                        // leaves this method.
                        Reader reader = participant.getReader(readerId);

                        if (reader != null) {
                            reader.treatDataFragSubMessage(dataFrag);
                        } else {
                            LOG.warn("Received DATA_FRAG message for unknown Reader: {}", EntityId_t.entityIdToString(readerId));
                        }
                    }
                    break;

                case MessageTypeHelper.DATA:

                    // The trace below builds a GUID_t from the message's GUID prefix and writer id
                    // only so it can print the sender.
                    DataSubMessage data = (DataSubMessage) event.getMessage();
                    readerId = data.getReaderId();
                    if (LOG.isDebugEnabled())
                       LOG.trace("Data " + data.getWriterSN() + " received from [" + new GUID_t(data.getGuidPrefix(), data.getWriterId()) + "] for [" + EntityId_t.entityIdToString(data.getReaderId()) + "]");

                    if (readerId == 0) {
                        // Each reader's call is in its own try, and Throwable is caught, so a
                        // failure in one reader is logged by message text only and delivery goes
                        // on to the next.
                        for (Reader r : participant.getReaders()) {
                            try {
                                r.treatDataSubMessage(data);
                            }
                            catch (Throwable t){
                                LOG.error(t.getMessage());
                            }
                        }
                    } else {

                        Reader reader = participant.getReader(readerId);
                        if (reader != null) {
                            // Unlike the broadcast loop above, a failure here is not caught in
                            // this method.
                            reader.treatDataSubMessage(data);
                        } else {
                            LOG.warn("Received DATA message for unknown Reader: {}", EntityId_t.entityIdToString(readerId));
                        }
                    }

                    break;

                case MessageTypeHelper.HEARTBEAT:

                    HeartbeatSubMessage heartbeatdata = (HeartbeatSubMessage) event.getMessage();
                    // A heartbeat addressed to reader 0 reaches every local reader, and each
                    // reader decides for itself whether the heartbeat concerns it.
                    readerId = heartbeatdata.getReaderId();
                    if (LOG.isDebugEnabled()) {
                         LOG.trace("      Heartbeat received from [{}] for [{}]", new GUID_t(heartbeatdata.getGuidPrefix(), heartbeatdata.getWriterId()),
                                    EntityId_t.entityIdToString(heartbeatdata.getReaderId()));
                    }

                    if (readerId == 0) {
                        for (Reader r : participant.getReaders()) {
                            r.treatHeartbeatSubMessage(heartbeatdata);
                        }
                    } else {

                        Reader reader = participant.getReader(readerId);
                        if (reader != null) {
                            reader.treatHeartbeatSubMessage(heartbeatdata);
                        } else {
                            LOG.warn("Received HEARTBEAT message for unknown Reader: {}", EntityId_t.entityIdToString(readerId));
                        }

                    }

                    break;

                case MessageTypeHelper.HEARTBEAT_FRAG:

                    // This case writes no trace line, unlike the other four.
                    HeartbeatFragSubMessage heartbeatFragData = (HeartbeatFragSubMessage) event.getMessage();
                    readerId = heartbeatFragData.getReaderId();

                    // An exception from one reader ends this loop, so readers later in the list do
                    // not get the HEARTBEAT_FRAG.
                    if (readerId == 0) {
                        for (Reader r : participant.getReaders()) {
                            r.treatHeartbeatFragSubMessage(heartbeatFragData);
                        }

                    } else {

                        Reader reader = participant.getReader(readerId);

                        if (reader != null) {
                            reader.treatHeartbeatFragSubMessage(heartbeatFragData);
                        } else {
                            LOG.warn("Received HEARTBEAT_FRAG message for unknown Reader: {}", EntityId_t.entityIdToString(readerId));
                        }
                    }

                    break;

                case MessageTypeHelper.GAP:

                    GapSubMessage gapdata = (GapSubMessage) event.getMessage();
                    // A GAP follows the same 0-means-all rule as DATA, but with no per-reader try
                    // around the call.
                    readerId = gapdata.getReaderId();
                    LOG.trace("[ GAP message received for reader : {}]", readerId);
                    if (readerId == 0) {
                        for (Reader r : participant.getReaders()) {
                            r.treatGapSubMessage(gapdata);
                        }
                    } else {

                        Reader reader = participant.getReader(readerId);

                        if (reader != null) {
                            reader.treatGapSubMessage(gapdata);
                        } else {
                            LOG.warn("Received GAP message for unknown Reader: {}", EntityId_t.entityIdToString(readerId));
                        }
                    }

                    break;

                default:
                    // Ids outside the five handled kinds are logged as errors and dropped.
                    LOG.error("INTERNAL ERROR: Received unknown message type: {}", MessageTypeHelper.getMessageType(messageType));
                    break;
            }
        } else {
            // Reached when an earlier handler passed something other than a SubMessage; the
            // payload's class is logged and nothing is delivered.
            LOG.warn("Internal Error: received a {} object instead of a {}", event.getMessage().getClass(), SubMessage.class);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Logs the cause and does not forward the event, so the exception ends at this handler.
        LOG.warn("Internal Error: unexpected Exception caught processing Data messages", e.getCause());
    }

}
