package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.messages.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.utilities.SubmessageKind;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelSink;
import com.quavivex.cafe.ddsi.utils.Loggers;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class SecureForwardHandler extends SimpleChannelUpstreamHandler {
    private static final Logger LOG = Loggers.discLogger;
    
    ChannelSink.ConnectionListener securityCheck = null;
    
    public SecureForwardHandler(ChannelSink.ConnectionListener secureChannelHandler){
        this.securityCheck = secureChannelHandler;
    }
    
    
    @Override
    public final void messageReceived(ChannelHandlerContext pipelineContext, MessageEvent msgEvent) throws Exception {
        
        if (msgEvent.getMessage() instanceof RtpsHeader) {
            RtpsHeader message = (RtpsHeader) msgEvent.getMessage();
            if(this.securityCheck.isActive()){
                pipelineContext.sendUpstream(new UpstreamMessageEvent(pipelineContext.getChannel(), message, null));
            }
            else{
                // 449: participant entity id
                LOG.warn("Drop SubMessage {} from {} : didn't pass security checks.",
                         SubmessageKind.getSubmessageName(message.getFlags()), new GUID_t(message.getProtocolVersion().guidPrefix, 449));
            }
        }
    }
}
