/*
 * Describes a remote entity by its GUID, locator lists and QoS map, and picks one locator to send
 * to. Its static helpers read and write a locator block: a four-byte header whose second byte
 * holds flags, a unicast count and list, and then a multicast count and list only when flag 0x02
 * is set.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.impl.InfoReply;
import com.quavivex.cafe.ddsi.messages.parameters.PidValue;
import com.quavivex.cafe.ddsi.utils.LocatorSelector;

import gnu.trove.map.TLongObjectMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;

public class RemoteEntity {
    public Guid remoteGuid;
    public Locator[] unicastLocatorList;
    public Locator[] multicastLocatorList;
    protected TLongObjectMap<PidValue<?>> QoS;

    public RemoteEntity(Guid remoteGuid, Locator[] unicastLocatorList, Locator[] multicastLocatorList, TLongObjectMap<PidValue<?>> QoS) {
        this.remoteGuid = remoteGuid;
        this.unicastLocatorList = unicastLocatorList;
        this.multicastLocatorList = multicastLocatorList;
        this.QoS = QoS;
    }

    public final void setQoS(TLongObjectMap<PidValue<?>> QoS) {
        this.QoS = QoS;
    }

    public final TLongObjectMap<PidValue<?>> getQoS() {
        return QoS;
    }

    /**
     * The selector picks first from the unicast locators. If it returns null, the first multicast
     * locator is used, then the first unicast one, and null results only when both lists are null
     * or empty.
     */
    public final Locator selectLocator(LocatorSelector locatorSelector) {
        Locator selectedLoc = locatorSelector.selectLocator(unicastLocatorList);
        if(selectedLoc == null) {
            if(multicastLocatorList != null && multicastLocatorList.length > 0)
                selectedLoc = multicastLocatorList[0];
            else if(unicastLocatorList != null && unicastLocatorList.length > 0)
                selectedLoc = unicastLocatorList[0];
        }
        return selectedLoc;
    }

    public RemoteEntity() {
    }

    public static void readLocators(InfoReply smh, ChannelBuffer buffer) {
        // The flags byte sits one past the submessage id; only its 0x02 bit is read, to decide
        // whether a multicast list follows.
        byte smlen       = buffer.getByte(buffer.readerIndex()+1);

        buffer.readerIndex(buffer.readerIndex()+4);
        long n = readLocatorCount(buffer);

        smh.unicastLocators = new Locator[(int) n];
        for(int i=0; i<n; i++)
            smh.unicastLocators[i] = Locator.readLocator(buffer);
        if((smlen & 0x02) == 0x02) {
            long n_mc = readLocatorCount(buffer);

            smh.multicastLocators = new Locator[(int) n_mc];
            for(int i=0; i<n_mc; i++)
                smh.multicastLocators[i] = Locator.readLocator(buffer);
        }
    }

    private static int readLocatorCount(ChannelBuffer buffer) {
        long n = buffer.readUnsignedInt();
        // A count larger than the bytes still readable is rejected before an array is sized from
        // it, so a count of 4,000,000,000 with 20 bytes left throws here.
        if(n > buffer.readableBytes())
            throw new IndexOutOfBoundsException("locator count " + n + " exceeds readable bytes " + buffer.readableBytes());
        return (int) n;
    }

    private static void writeLocators(InfoReply smh, ChannelBuffer buffer) {
        // 0x01 marks little-endian data, 0x02 marks a following multicast locator list
        byte flags = (byte) ((buffer.order() == ByteOrder.LITTLE_ENDIAN)?0x01:0x00);
        // The flag uses the same non-empty test as the multicast list below, keeping readLocators
        // in step with what was written.
        if((smh.multicastLocators != null) && (smh.multicastLocators.length > 0)) {
            flags |= 0x02;
        }
        buffer.writeByte(0x0F);
        buffer.writeByte(flags);
        buffer.writeShort(0x00);

        // Marks where the body begins, right after the placeholder length, which is later filled
        // in at offset -2; one unicast locator of L bytes and no multicast list gives a length of
        // 4 + L.
        final int octetsToNextHeader = buffer.writerIndex();

        // 3. Unicast locator list
        if(smh.unicastLocators != null) {
            buffer.writeInt(smh.unicastLocators.length);
            for (Locator l : smh.unicastLocators) {
                l.writeTo(buffer);
            }
        } else {
            // A zero count is still written, because readLocators always reads a unicast count.
            buffer.writeInt(0);
        }

        // 4. Multicast locator list
        if((smh.multicastLocators != null) && (smh.multicastLocators.length > 0)) {
            buffer.writeInt(smh.multicastLocators.length);
            for (Locator l : smh.multicastLocators) {
                l.writeTo(buffer);
            }
        }

        // 5. Update header's octets to next header
        buffer.setShort(octetsToNextHeader-2, (buffer.writerIndex()-octetsToNextHeader));
    }
}
