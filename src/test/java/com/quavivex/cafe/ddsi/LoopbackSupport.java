package com.quavivex.cafe.ddsi;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import org.jboss.netty.buffer.ChannelBuffer;

/** Set-up shared by the tests that run DDSI participants over loopback unicast. */
public final class LoopbackSupport {

    private LoopbackSupport() {
    }

    /** A UDP port that is free on the loopback interface right now. */
    public static int freePort(InetAddress loopback) throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, loopback)) {
            return s.getLocalPort();
        }
    }

    /** One participant on host: multicast off, the given unicast ports, discovery by the given peers. */
    public static Properties udpConfig(String host, int discoveryPort, int dataPort, String peers) {
        Properties props = new Properties();
        props.setProperty("ddsi.network.interface", host);
        props.setProperty("ddsi.discovery.udp.allowMulticast", "false");
        props.setProperty("ddsi.discovery.udp.peers", peers);
        props.setProperty("ddsi.discovery.udp.unicast.port", Integer.toString(discoveryPort));
        props.setProperty("ddsi.data.udp.unicast.port", Integer.toString(dataPort));
        return props;
    }

    /** One participant alone on loopback: two free ports (held open together, so they differ), itself as peer. */
    public static Properties soloConfig() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String host = loopback.getHostAddress();
        try (DatagramSocket s1 = new DatagramSocket(0, loopback); DatagramSocket s2 = new DatagramSocket(0, loopback)) {
            return udpConfig(host, s1.getLocalPort(), s2.getLocalPort(), host + ":" + s1.getLocalPort());
        }
    }

    /** A reader cache that queues the payload bytes of every ALIVE change it is given. */
    public static DDSIReaderHistoryCache collector(final BlockingQueue<byte[]> received) {
        return new DDSIReaderHistoryCache() {
            @Override
            public void add_change(CacheChange change) {
                if (change.getKind() == ChangeKind_t.ALIVE && change.getData_value() != null
                        && change.getData_value().getSerializedPayload() != null) {
                    ChannelBuffer payload = change.getData_value().getSerializedPayload();
                    byte[] bytes = new byte[payload.readableBytes()];
                    payload.getBytes(payload.readerIndex(), bytes);
                    received.add(bytes);
                }
            }

            @Override
            public void unregister_writer(DDSIInstanceHandle writerHandle, boolean autoDispose) {
            }
        };
    }

    /** Writer events that count matched down on each match with a remote reader. */
    public static DDSIWriterEventsManager matchLatch(final CountDownLatch matched) {
        return new DDSIWriterEventsManager() {
            @Override
            public void publicationMatch(DDSIInstanceHandle ih) {
                matched.countDown();
            }

            @Override
            public void publicationUnMatch(DDSIInstanceHandle ih) {
            }
        };
    }
}
