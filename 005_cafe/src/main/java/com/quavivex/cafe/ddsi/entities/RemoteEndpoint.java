/*
 * Holds a remote endpoint's GUID, locators and QoS map, and chooses a locator to reach it. Static
 * helpers write a 24-byte header block into a Netty buffer: submessage header, zero word, version,
 * vendor and 12-byte GUID prefix. They read the block back by skipping its first 8 bytes.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

import gnu.trove.map.TLongObjectMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Remote endpoint with its GUID, locators and QoS.
 */
public class RemoteEndpoint {
    
    public EntityKey remoteGuid;
    public Locator[] unicastLocatorList;
    public Locator[] multicastLocatorList;
    public TLongObjectMap<Parameter<?>> QoS;
    
    /**
     * Stores the given arrays and map as passed, without copying them.
     */
    public RemoteEndpoint(EntityKey remoteGuid, Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<Parameter<?>> QoS) {
        this.remoteGuid = remoteGuid;
        this.unicastLocatorList = unicastLocatorList;
        this.multicastLocatorList = multicastLocatorList;
        this.QoS = QoS;
    }

    private void setQoS(TLongObjectMap<Parameter<?>> qos) {
        this.QoS = qos;
    }
    private TLongObjectMap<Parameter<?>> getQoS() {
        return this.QoS;
    }
    
    /**
     * Returns the unicast locator found by the selector, otherwise the first
     * multicast locator, otherwise the first unicast locator.
     */
    public final Locator selectLocator(NetworkInterfaceSelector localNIF) {
        Locator locator;
        // A locator the selector finds on a local subnet wins. Only when it returns null do the
        // multicast, then unicast, fallbacks apply. If both lists are null or empty, the result
        // stays null.
        if ((locator = localNIF.findAddressOnSubnet(unicastLocatorList)) == null) {
            if (multicastLocatorList != null && multicastLocatorList.length > 0) {
                locator = multicastLocatorList[0];
            }
            else if (unicastLocatorList != null && unicastLocatorList.length > 0) {
                locator = unicastLocatorList[0];
            }
        }
        return locator;
    }
    
    public RemoteEndpoint() {}

    private static void readRtpsHeader(RtpsHeader h, ChannelBuffer buf) {
        // Skip the first 8 bytes
        int r = buf.readerIndex();
        // Skips the 4-byte submessage header and the zero word that writeRtpsHeader puts first, so
        // the version bytes come next.
        r += 8;
        buf.readerIndex(r);
        h.protocolVersionMajor = buf.readByte();
        h.protocolVersionMinor = buf.readByte();
        h.vendorIdMajor = buf.readByte();
        h.vendorIdMinor = buf.readByte();
        buf.readBytes(h.guidPrefix, 0, 12);
    }

    public static void writeRtpsHeader(RtpsHeader h, ChannelBuffer buf) {
        // The flag byte records the buffer's order: 1 for little-endian, else 0.
        byte endianness = (buf.order() == ByteOrder.LITTLE_ENDIAN) ? (byte) 0x01 : (byte) 0x00;
        buf.writeByte(0x0c); // submessage id
        buf.writeByte(endianness);
        // Length 20 counts the bytes after this 4-byte header: zero word (4), version and vendor
        // (4), GUID prefix (12).
        buf.writeShort(0x0014);
        buf.writeInt(0);
        buf.writeByte(h.protocolVersionMajor);
        buf.writeByte(h.protocolVersionMinor);
        buf.writeByte(h.vendorIdMajor);
        buf.writeByte(h.vendorIdMinor);
        buf.writeBytes(h.guidPrefix, 0, 12);
    }
}
