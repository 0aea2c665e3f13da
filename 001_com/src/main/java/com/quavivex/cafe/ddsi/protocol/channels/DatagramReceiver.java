/*
 * Runs a dedicated thread that blocks on a UDP DatagramChannel, wraps each received packet in a
 * Netty buffer and fires it on a LocalChannel as a message-received event tagged with the sender
 * address. start launches the thread once per instance. close first raises the volatile stop flag,
 * then closes the datagram channel to wake the blocked receive, then closes the local channel and
 * waits for that to finish.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.LocalChannel;
import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.utils.Loggers;

/**
 * Reads packets from a UDP port and passes them on to a local channel.
 */
public final class DatagramReceiver implements Runnable {
    private static final Logger LOG = Loggers.LOGGER_NETWORK;

    /**
     * This is the largest value a 16-bit UDP length field can hold; receive discards whatever part
     * of a datagram does not fit in the remaining buffer space.
     */
    private static final int MAX_PACKET_SIZE = 65535;

    private DatagramChannel datagramChannel;
    private LocalChannel localChannel;
    /**
     * Captured at construction so that warnings can still name the port after the socket is
     * closed.
     */
    private int localPort;
    private volatile boolean terminate = false;
    private Thread thread = null;

    public DatagramReceiver(DatagramChannel channel, LocalChannel local) {
        this.datagramChannel = channel;
        this.localChannel = local;
        this.localPort = channel.socket().getLocalPort();
    }

    public final DatagramChannel getDatagramChannel()
    {
        return this.datagramChannel;
    }

    private LocalChannel getLocalChannel() {
        return this.localChannel;
    }

    public final void start() {
        if (null == this.thread)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void run() {
        //block-on-read until terminate...
        ByteBuffer buf = ByteBuffer.allocateDirect(MAX_PACKET_SIZE); // maximum valid size
        SocketAddress from;
        while (!terminate) {
            buf.clear(); // ensure position and limit are in known state
            try {
                from = this.datagramChannel.receive(buf);
            } catch (IOException e) {
                // An exception caused by close() shutting the channel is expected and stays
                // silent; the loop then re-checks the flag and exits.
                if (!terminate) {
                    LOG.warn("{} reading UDP port {} : {}", e.getClass().getName(), this.localPort, e.getMessage());
                }
                continue;
            }
            buf.flip();
            ChannelBuffer cbuf = ChannelBuffers.wrappedBuffer(buf);
            Channels.fireMessageReceived(this.localChannel, cbuf, from);
        }
    }

    public final void close() {
        // Terminate 'run()' run loop
        terminate = true; //this will ensure that no further datagrams are sent into the system...
        if (null != this.datagramChannel)
        {
            try {
                this.datagramChannel.close(); // unblock receiver
            }
            catch (IOException e) {
                LOG.warn(e.getMessage());
            }
        }
        ChannelFuture f = this.localChannel.close();
        f.awaitUninterruptibly();
    }

}
