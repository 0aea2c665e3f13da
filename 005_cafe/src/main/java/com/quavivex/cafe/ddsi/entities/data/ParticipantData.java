/*
 * Carries a participant's discovery data and converts it to and from a parameter-list payload.
 * readPayload checks the two-byte encapsulation header, wraps the rest in the matching byte order
 * and feeds each parameter to readParameter until the sentinel. It gathers locators into lists
 * that become the four arrays at the end. getSerializedPayload does the reverse: it writes a big-
 * or little-endian header, then the fields as PID-tagged parameters, closed by the sentinel. setup
 * fills the same fields directly, and toString lists the GUID and every locator.
 */
package com.quavivex.cafe.ddsi.entities.data;

import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.NativeEntities;
import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.ClassBasedParameter;
import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;
import com.quavivex.cafe.ddsi.messages.parameters.EntityKeyWriter;
import com.quavivex.cafe.ddsi.messages.parameters.EntityStructParameter;
import com.quavivex.cafe.ddsi.messages.parameters.FixedBytesParameter;
import com.quavivex.cafe.ddsi.messages.parameters.IntParameter;
import com.quavivex.cafe.ddsi.messages.parameters.IntegerParameter;
import com.quavivex.cafe.ddsi.messages.parameters.VersionInfoParameter;
import com.quavivex.cafe.ddsi.policy.UserDataPolicy;
import com.quavivex.cafe.ddsi.utils.BufferHelper;
import com.quavivex.cafe.ddsi.utils.Loggers;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.DynamicChannelBuffer;
import org.omg.dds.core.Duration;
import org.slf4j.Logger;

public class ParticipantData extends KeyHashData {

    private static final Logger LOG = Loggers.msgsLogger;

    /**
     * Bit set read from and written as the builtin endpoint set parameter; it is always written,
     * even when zero.
     */
    public int availableBuiltinEndpoints = 0;
    /**
     * Written under the vendor-specific PID only when nonzero, so a zero value leaves that
     * parameter out of the payload.
     */
    public int availableCmBuiltinEndpoints = 0;
    /**
     * Starts non-null so toString can be called before setup or readPayload has filled it.
     */
    public EntityKey participantGUID = new EntityKey(EntityKey.ZERO_PREFIX, 0);
    /**
     * Defaults to true and is changed only by setup or by an expects-inline-QoS parameter in the
     * payload.
     */
    public boolean expectsInlineQos = true;

    /**
     * When serializing, a null list is skipped with a trace log; readPayload replaces all four
     * lists with arrays, which are empty when no matching parameter arrived.
     */
    public Locator[] metatrafficMulticastLocatorList = null;
    public Locator[] metatrafficUnicastLocatorList = null;
    public Locator[] defaultMulticastLocatorList = null;
    public Locator[] defaultUnicastLocatorList = null;
    public int manualLivelinessCount = 0;
    /**
     * Null means no lease duration parameter is written.
     */
    public Duration leaseDuration = null;
    public NativeEntities.ParticipantRemover participantRemover = null;

    /**
     * Written only when non-null; readPayload sets it when a user data parameter is present.
     */
    public UserDataPolicy userData = null;

    /**
     * Set only from the vendor-specific version info parameter; getSerializedPayload never writes
     * it.
     */
    public VersionFlags participantVersionInfo = null;

    /**
     * Assigns each argument by reference, arrays included, so later changes to a passed array show
     * up in this object. userData, participantVersionInfo and participantRemover are left as they
     * were.
     */
    public void setup(EntityKey participantGUID, byte[] protocolVersion,
            int availableBuiltinEndpoints,
            int availableCmBuiltinEndpoints,
            boolean expectsInlineQos,
            byte[] vendorId,
            Locator[] metatrafficMulticastLocatorList,
            Locator[] metatrafficUnicastLocatorList,
            Locator[] defaultMulticastLocatorList,
            Locator[] defaultUnicastLocatorList,
            int manualLivelinessCount,
            Duration leaseDuration) {
        this.participantGUID = participantGUID;
        this.protocolVersion = protocolVersion;
        this.availableBuiltinEndpoints = availableBuiltinEndpoints;
        this.availableCmBuiltinEndpoints = availableCmBuiltinEndpoints;
        this.expectsInlineQos = expectsInlineQos;
        this.vendorId = vendorId;
        this.metatrafficMulticastLocatorList = metatrafficMulticastLocatorList;
        this.metatrafficUnicastLocatorList = metatrafficUnicastLocatorList;
        this.defaultMulticastLocatorList = defaultMulticastLocatorList;
        this.defaultUnicastLocatorList = defaultUnicastLocatorList;
        this.manualLivelinessCount = manualLivelinessCount;
        this.leaseDuration = leaseDuration;
    }

    /**
     * Decodes one parameter whose PID the caller has already read, storing its value in a field
     * or, for locators, appending it to the matching list. The caller reads the next PID straight
     * after this returns, so each branch must leave the reader index at the start of the following
     * parameter. Returns false only for an unknown PID.
     */
    public boolean readParameter(int pid,
            ChannelBuffer buf,
            List<com.quavivex.cafe.ddsi.entities.struct.Locator> metatrafficUnicastLocators,
            List<com.quavivex.cafe.ddsi.entities.struct.Locator> metatrafficMulticastLocators,
            List<com.quavivex.cafe.ddsi.entities.struct.Locator> defaultUnicastLocators,
            List<com.quavivex.cafe.ddsi.entities.struct.Locator> defaultMulticastLocators) {

        Locator loc;

        // A scalar parameter that occurs more than once overwrites its field each time, keeping
        // the last value, while locator PIDs accumulate every occurrence.
        switch (pid) {
        case 21: // PID_PROTOCOL_VERSION
            protocolVersion = FixedBytesParameter.getInstance().read(buf);
            break;
        case 22: // PID_VENDORID
            vendorId = FixedBytesParameter.getInstance().read(buf);
            break;
        case 67: // PID_EXPECTS_INLINE_QOS
            expectsInlineQos = BooleanParameter.getInstance().read(buf);
            break;
        case 50: // PID_METATRAFFIC_UNICAST_LOCATOR
            loc = EntityStructParameter.getInstance().read(buf);
            metatrafficUnicastLocators.add(loc);
            break;
        case 51: // PID_METATRAFFIC_MULTICAST_LOCATOR
            loc = EntityStructParameter.getInstance().read(buf);
            metatrafficMulticastLocators.add(loc);
            break;
        case 49: // PID_DEFAULT_UNICAST_LOCATOR
            loc = EntityStructParameter.getInstance().read(buf);
            defaultUnicastLocators.add(loc);
            break;
        case 72: // PID_DEFAULT_MULTICAST_LOCATOR
            loc = EntityStructParameter.getInstance().read(buf);
            defaultMulticastLocators.add(loc);
            break;
        case 88: // PID_BUILTIN_ENDPOINT_SET
            availableBuiltinEndpoints = IntegerParameter.getInstance().read(buf);
            break;
        case 2: // PID_PARTICIPANT_LEASE_DURATION
            leaseDuration = DurationParameter.getInstance().read(buf);
            break;
        case 80: // PID_PARTICIPANT_GUID
            participantGUID = (EntityKey) EntityKeyWriter.getInstance().read(buf);
            break;
        case 32775: // vendor-specific participant version info
            participantVersionInfo = VersionInfoParameter.getInstance().read(buf);
            break;
        case 52: // PID_PARTICIPANT_MANUAL_LIVELINESS_COUNT
            manualLivelinessCount = IntParameter.getInstance().read(buf);
            break;
        case 44: // PID_USER_DATA
            userData = new ClassBasedParameter<UserDataPolicy>(UserDataPolicy.class).read(buf);
            break;
        case 32768: // vendor-specific builtin endpoint set
            availableCmBuiltinEndpoints = IntegerParameter.getInstance().read(buf);
            break;
        // Skips an unknown parameter by its length. For PID 0x8001 followed by length 8, the log
        // shows 8001, the reader index moves 8 bytes past the length field, and the next read
        // yields the following PID.
        default:
            LOG.trace(String.format("Unrecognized parameter %04x, skipping it !", pid));
            int plen = buf.readUnsignedShort();
            buf.readerIndex(buf.readerIndex() + plen);
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the discovery fields from a serialized payload; null, empty or unsupported input
     * returns without touching any field.
     */
    public void readPayload(ChannelBuffer cb) {
        if (cb != null) {
            // resets the reader index
            cb.resetReaderIndex();

            if (cb.readableBytes() > 0) {
                ChannelBuffer sub;
                // The first byte must be zero and the second picks the byte order. Any other first
                // byte is logged in hex together with the second, and the payload is ignored.
                byte dummy1 = cb.readByte();
                byte dummy2 = cb.readByte();
                if (dummy1 != 0) {
                    LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                            String.format("0x%02X%02X", dummy1, dummy2));
                    return;
                }
                // Values 0 and 2 select big-endian, and 1 and 3 select little-endian. Each case
                // wraps the backing array from four bytes past the payload start, skipping the two
                // bytes read here and the next two, so the view holds the remaining bytes without
                // copying.
                switch (dummy2) {
                case 0:
                    sub = ChannelBuffers.wrappedBuffer(
                            ByteOrder.BIG_ENDIAN,
                            cb.array(),
                            cb.arrayOffset() + cb.readerIndex() + 2,
                            cb.readableBytes() - 2);
                    break;
                case 1:
                    sub = ChannelBuffers.wrappedBuffer(
                            ByteOrder.LITTLE_ENDIAN,
                            cb.array(),
                            cb.arrayOffset() + cb.readerIndex() + 2,
                            cb.readableBytes() - 2);
                    break;
                case 2:
                    sub = ChannelBuffers.wrappedBuffer(
                            ByteOrder.BIG_ENDIAN,
                            cb.array(),
                            cb.arrayOffset() + cb.readerIndex() + 2,
                            cb.readableBytes() - 2);
                    break;
                case 3:
                    sub = ChannelBuffers.wrappedBuffer(
                            ByteOrder.LITTLE_ENDIAN,
                            cb.array(),
                            cb.arrayOffset() + cb.readerIndex() + 2,
                            cb.readableBytes() - 2);
                    break;
                default:
                    LOG.warn("Can't read message payload with unsupported encapsulation scheme: {}",
                            String.format("0x%02X%02X", dummy1, dummy2));
                    return;
                }

                // Locators are collected in lists because their count is only known once the
                // sentinel is reached.
                List<Locator> metatrafficUnicastLocators = new ArrayList<Locator>();
                List<Locator> metatrafficMulticastLocators = new ArrayList<Locator>();
                List<Locator> defaultUnicastLocators = new ArrayList<Locator>();
                List<Locator> defaultMulticastLocators = new ArrayList<Locator>();

                try {
                    // The first PID is read before the loop, and each pass reads the next one
                    // after its parameter, so the loop stops on the sentinel PID or once the view
                    // is used up.
                    int pid = sub.readUnsignedShort();

                    // read parameters until the sentinel (PID 1)
                    while ((pid != 1) && (sub.readableBytes() > 0)) {
                        readParameter(pid, sub, metatrafficUnicastLocators, metatrafficMulticastLocators, defaultUnicastLocators, defaultMulticastLocators);
                        pid = sub.readUnsignedShort();
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A truncated or malformed parameter lands here. Locators read before the
                    // failure still reach the arrays below, and scalar fields keep what was
                    // decoded.
                    LOG.warn("Problem decoding Participant Data from buffer");
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Buffer : {}", BufferHelper.BufferToReadableString(sub));
                        e.printStackTrace();
                    }
                }
                // The zero-length array only fixes the element type; toArray allocates a
                // right-sized array for each list.
                Locator[] arr = new Locator[0];
                metatrafficUnicastLocatorList = metatrafficUnicastLocators.toArray(arr);
                metatrafficMulticastLocatorList = metatrafficMulticastLocators.toArray(arr);
                defaultUnicastLocatorList = defaultUnicastLocators.toArray(arr);
                defaultMulticastLocatorList = defaultMulticastLocators.toArray(arr);

            }
        }
    }

    /**
     * Builds a fresh payload on every call, and only when statusInfo is -1; any other value yields
     * null.
     */
    @Override
    public ChannelBuffer getSerializedPayload() {
        if (statusInfo == -1) {
            // The buffer grows past its initial 100 bytes as parameters are added.
            DynamicChannelBuffer buf = new DynamicChannelBuffer(100);
            // The header is a zero byte, then 0x03 for a little-endian buffer or 0x02 otherwise,
            // then two zero bytes; readPayload accepts both order values and skips those two
            // bytes.
            buf.writeByte(0x00);
            if (buf.order() == ByteOrder.LITTLE_ENDIAN) {
                buf.writeByte(0x03);
            } else {
                buf.writeByte(0x02);
            }
            buf.writeShort(0);

            // Protocol version, GUID, vendor id and the inline-QoS flag are written
            // unconditionally, whatever their values.
            buf.writeShort(21);
            FixedBytesParameter.getInstance().write(buf, protocolVersion);

            buf.writeShort(80);
            EntityKeyWriter.getInstance().write(buf, participantGUID);

            buf.writeShort(22);
            FixedBytesParameter.getInstance().write(buf, vendorId);

            buf.writeShort(67);
            BooleanParameter.getInstance().write(buf, expectsInlineQos);

            // Each locator becomes its own parameter with the same PID, which readPayload turns
            // back into one list entry each.
            if (metatrafficUnicastLocatorList != null) {
                for (Locator l : metatrafficUnicastLocatorList) {
                    buf.writeShort(50);
                    EntityStructParameter.getInstance().write(buf, l);
                }
            } else {
                LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_UNICAST_LOCATORS");
            }

            if (metatrafficMulticastLocatorList != null) {
                for (Locator l : metatrafficMulticastLocatorList) {
                    buf.writeShort(51);
                    EntityStructParameter.getInstance().write(buf, l);
                }
            } else {
                LOG.trace("Writing SPDPdiscoveredParticipantData without METATRAFFIC_MULTICAST_LOCATORS");
            }

            if (defaultUnicastLocatorList != null) {
                for (Locator l : defaultUnicastLocatorList) {
                    buf.writeShort(49);
                    EntityStructParameter.getInstance().write(buf, l);
                }
            } else {
                LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_UNICAST_LOCATORS");
            }

            if (defaultMulticastLocatorList != null) {
                for (Locator l : defaultMulticastLocatorList) {
                    buf.writeShort(72);
                    EntityStructParameter.getInstance().write(buf, l);
                }
            } else {
                LOG.trace("Writing SPDPdiscoveredParticipantData without DEFAULT_MULTICAST_LOCATORS");
            }

            buf.writeShort(88);
            IntegerParameter.getInstance().write(buf, availableBuiltinEndpoints);

            if (availableCmBuiltinEndpoints != 0) {
                buf.writeShort(32768);
                IntegerParameter.getInstance().write(buf, availableCmBuiltinEndpoints);
            }

            if (leaseDuration != null) {
                buf.writeShort(2);
                DurationParameter.getInstance().write(buf, leaseDuration);
            }

            // The manual liveliness count is always written, so a reader gets 0 rather than a
            // missing parameter.
            buf.writeShort(52);
            IntParameter.getInstance().write(buf, manualLivelinessCount);
            
            if (userData != null){
                buf.writeShort(44);
                new ClassBasedParameter<UserDataPolicy>(UserDataPolicy.class).write(buf, userData);
            }
            
            // sentinel
            buf.writeShort(1);
            // A zero length follows the sentinel PID, matching the PID 1 that stops readPayload's
            // loop.
            buf.writeShort(0);

            return buf;
        }
        return null;
    }

    @Override
    public String toString() {
        // Locators are appended in the order metatraffic multicast, metatraffic unicast, default
        // multicast, default unicast, each followed by a space; null lists are skipped.
        StringBuffer buff = new StringBuffer(participantGUID.toString()).append(" locators: ");

        if (metatrafficMulticastLocatorList != null) {
            for (int i = 0; i < metatrafficMulticastLocatorList.length; i++) {
                buff = buff.append(metatrafficMulticastLocatorList[i]).append(' ');
            }
        }
        if (metatrafficUnicastLocatorList != null) {
            for (int i = 0; i < metatrafficUnicastLocatorList.length; i++) {
                buff = buff.append(metatrafficUnicastLocatorList[i]).append(' ');
            }
        }
        if (defaultMulticastLocatorList != null) {
            for (int i = 0; i < defaultMulticastLocatorList.length; i++) {
                buff = buff.append(defaultMulticastLocatorList[i]).append(' ');
            }
        }
        if (defaultUnicastLocatorList != null) {
            for (int i = 0; i < defaultUnicastLocatorList.length; i++) {
                buff = buff.append(defaultUnicastLocatorList[i]).append(' ');
            }
        }

        return buff.toString();

    }

	public void clean(ManagedParticipant<?,?,?> managedParticipant) {
	}

}
