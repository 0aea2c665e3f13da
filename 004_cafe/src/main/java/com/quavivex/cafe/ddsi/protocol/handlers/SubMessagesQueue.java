/*
 * Collects outgoing submessages for one remote address and hands them downstream as one list,
 * either at once or after a delay. writeRequested appends each message and remembers the handler
 * context. A positive latency_budget schedules run on a shared timer, while a zero or negative one
 * cancels any pending flush and flushes immediately. run sends the list and then clears it, and
 * both methods hold this object's monitor.
 */
package com.quavivex.cafe.ddsi.protocol.handlers;

import com.quavivex.cafe.ddsi.messages.SubMessage;
import com.quavivex.cafe.ddsi.messages.impl.SubMessageImpl;
import com.quavivex.cafe.ddsi.utils.Loggers;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.slf4j.Logger;

public class SubMessagesQueue extends SimpleChannelDownstreamHandler implements
		Runnable {

	private final static Logger LOG = Loggers.LOGGER_MESSAGES;
	public static final int DEFAULT_QUEUE_TIMER_THREAD_POOL_SIZE = 1;
	/**
	 * Static, so the delayed flushes of every queue run on this one QueueTimer thread.
	 */
	private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(
			DEFAULT_QUEUE_TIMER_THREAD_POOL_SIZE, new NamedThreadFactory(
					"QueueTimer"));

	List<SubMessage> queue;
	private Channel subMsgChannel;
	ChannelHandlerContext context;

	InetSocketAddress remoteAddress = null;

	public ScheduledFuture<?> task;

	@Override
	public void run() {
		synchronized (this) {
			LOG.trace("Send {} subMessages to Aggregator for {}",
					queue.size(), remoteAddress);
			// The same list instance is cleared right after, so the next handler must consume it
			// before sendDownstream returns.
			context.sendDownstream(new DownstreamMessageEvent(subMsgChannel, subMsgChannel.getCloseFuture(), queue, remoteAddress));
			queue.clear();
		}

	}

	public SubMessagesQueue(Channel channel, InetSocketAddress remoteAddress) {
		LOG.trace("New SubMessagesQueue for remote {}",remoteAddress);
		queue = new ArrayList<SubMessage>();
		subMsgChannel = channel;
		this.remoteAddress = remoteAddress;
	}

	public synchronized void setChannel(Channel channel) {
		subMsgChannel = channel;
	}

	@Override
	public synchronized void writeRequested(ChannelHandlerContext ctx,
			MessageEvent e) throws Exception {
		SubMessageImpl message = (SubMessageImpl) e.getMessage();
		queue.add(message);
		// Stored because run has no context argument of its own when the timer fires it.
		context = ctx;
		if(message.latency_budget > 0) {
			// A task that already ran no longer flushes the queue: schedule a new one
			if(task == null || task.isDone()) {
				task = timer.schedule(this, message.latency_budget,
								TimeUnit.NANOSECONDS);
			} else if (task.getDelay(TimeUnit.NANOSECONDS) > message.latency_budget){
					task.cancel(false);
					timer.purge();
					task = timer.schedule(this, message.latency_budget,
							TimeUnit.NANOSECONDS);
			}
		} 
		else {
			if(task != null) {
				task.cancel(false);
				timer.purge();
				task = null;
			}
			// Called while still holding the monitor, which run re-enters, so the message just
			// added goes out in this flush.
			run();
		}
	}
}
