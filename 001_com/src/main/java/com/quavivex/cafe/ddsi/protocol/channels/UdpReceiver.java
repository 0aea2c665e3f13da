/*
 * Reads UDP datagrams from a blocking DatagramSocket on its own thread and fires each one, with
 * the sender's address, as a message event on a Netty local channel. start() launches the thread
 * once. close() stops the loop, closes the socket and waits for the local channel to close.
 */
package com.quavivex.cafe.ddsi.protocol.channels;

import com.quavivex.cafe.ddsi.utils.Loggers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.LocalChannel;
import org.slf4j.Logger;

public final class UdpReceiver implements Runnable {
    private static final Logger LOG = Loggers.LOGGER_NETWORK;
    private DatagramSocket socket;
    private LocalChannel localChannel;
    private volatile boolean terminate = false;
    private Thread thread = null;
    private int localPort;

    /**
     * 65535 bytes covers the largest possible UDP datagram, so no datagram is cut short.
     */
    private final static int MAX_PACKET_SIZE = 65535;

    public UdpReceiver(DatagramSocket socket, LocalChannel channel) {
        this.socket = socket;
        this.localChannel = channel;
        localPort = socket.getLocalPort();
    }

    public final DatagramSocket getSocket() {
        return this.socket;
    }

    private LocalChannel getLocalChannel() {
        return this.localChannel;
    }

    public final void start() {
        // Once the thread exists, further calls do nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }
    @Override
    public final void run() {
        // One packet and its buffer are reused for every receive.
        DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
        LocalChannel channel = this.getLocalChannel();
        while (!terminate) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Closing the socket in close() makes receive throw; terminate is set first, so
                // that expected error is not logged and the loop exits on its next check.
                if (!terminate) {
                    LOG.warn("{} reading UDP port {} : {}", e.getClass().getName(), localPort, e.getMessage());
                }
                continue;
            }
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(packet.getData(), packet.getOffset(), packet.getLength());
            Channels.fireMessageReceived(channel, buffer, packet.getSocketAddress());
        }
    }

    public final void close() {
        terminate = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        localChannel.close().awaitUninterruptibly();
    }

}
