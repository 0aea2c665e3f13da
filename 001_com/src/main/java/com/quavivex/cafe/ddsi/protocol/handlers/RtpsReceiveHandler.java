/*
 * Copies each received buffer into a new dynamic buffer and checks that it starts with the RTPS
 * magic. If it does, the copy is forwarded upstream with the magic already consumed; otherwise it
 * is dropped with a debug log. A single lazily created instance is returned by getInstance for use
 * in pipelines.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.SystemUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.slf4j.Logger;

public final class RtpsReceiveHandler extends SimpleChannelUpstreamHandler {

  // this is a singleton
  private static RtpsReceiveHandler instance = null;
  private static final Logger LOG = Loggers.netLogger;

  public static RtpsReceiveHandler getInstance() {
    if (instance == null) {
      instance = new RtpsReceiveHandler();
    }
    return instance;
  }

  private RtpsReceiveHandler() {
    // Use static "RtpsReceiveHandler.getInstance()" instead.
  }

  @Override
  public final void messageReceived(final ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    LOG.trace("[ Message received ]");
    final ChannelBuffer buf = (ChannelBuffer) e.getMessage();
    int i = buf.readableBytes();
    // Initial capacity is derived from the readable byte count through SystemUtils.pow2roundup;
    // the dynamic buffer grows if needed.
    ChannelBuffer buffer = new DynamicChannelBuffer(SystemUtils.pow2roundup(i));
    // Drains the incoming buffer, so later handlers see only the copy.
    buf.readBytes(buffer, i);
    
    boolean isRtpsMessage = isRtpsMessage(buffer);
    if (isRtpsMessage) {
      LOG.trace("-RECEIVED RTPS Message!-");
      ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(), buffer, e.getRemoteAddress()));
    } else {
      LOG.debug("-Data received is not a RTPS Message!-");
    }
  }

  @Override
  public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
    // Exceptions continue upstream only while the channel is open; on a closed channel they are
    // traced and dropped.
    if (e.getChannel().isOpen()) {
      ctx.sendUpstream(e);
    } else {
      LOG.trace("Intercepted {} in UdpConnectionHandler (channel is closed)", e.getCause());
    }
  }

  // checks for the "RTPS" protocol magic
  private static boolean isRtpsMessage(ChannelBuffer buffer) {
    // readInt consumes the four magic bytes and throws when fewer than four are readable.
    return (buffer.readInt() == 0x52545053);
  }
}
