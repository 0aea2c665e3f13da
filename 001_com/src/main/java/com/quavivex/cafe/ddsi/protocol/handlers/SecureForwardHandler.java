/*
 * Gates sub-messages on a SecurityCheck. Each SubMessage that reaches messageReceived is sent
 * upstream again as a new event when the check passes. Otherwise it is dropped with a warning
 * naming its kind and sending participant.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class SecureForwardHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.LOGGER_DISCOVERY;
    
    /**
     * Consulted once per message; the check takes no argument, so its answer cannot depend on the
     * message itself.
     */
    SecurityCheck securityCheck = null;
    
    public SecureForwardHandler(SecurityCheck securityCheck){
        this.securityCheck = securityCheck;
    }
    
    
    @Override
    public final void messageReceived(ChannelHandlerContext pipelineContext, MessageEvent msgEvent) throws Exception {
        
        // Objects that are not SubMessages are dropped silently.
        if (msgEvent.getMessage() instanceof SubMessage) {
            SubMessage message = (SubMessage) msgEvent.getMessage();
            if(this.securityCheck.passesSecurityChecks()){
                // The new event carries a null remote address, so handlers after this one see no
                // sender address on it.
                pipelineContext.sendUpstream(new UpstreamMessageEvent(pipelineContext.getChannel(), message, null));
            }
            else{
                LOG.warn("Drop SubMessage {} from {} : didn't pass security checks.",
                         MessageTypeHelper.getMessageType(message.getSubMessageId()), new GUID_t(message.getContext().sourceGuidPrefix, EntityId_t.ENTITYID_PARTICIPANT));
            }
        }
    }
}
