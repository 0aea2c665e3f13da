/*
 * Checks ParameterListSerializer: write appends each parameter and then a sentinel, and read or
 * readCollection parse the list back, keyed by PID or as a collection. Unknown PIDs are skipped by
 * their length, and vendor-specific ones are kept only when the boolean argument is true. The last
 * two tests send CMParticipantDataImpl through its serialized payload and check that a process id
 * differing from the local one survives parsing and cloning.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavivex.cafe.ddsi.entities.data.CMParticipantDataImpl;
import com.quavivex.cafe.ddsi.entities.struct.EntityId_t;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.policy.DeadlineImpl;
import com.quavivex.cafe.ddsi.utils.ServiceType;

import gnu.trove.map.TLongObjectMap;

import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.jupiter.api.Test;
import org.omg.dds.core.policy.Deadline;

class ParameterListSerializerTest {

    private static ChannelBuffer newBuffer() {
        // All buffers are little-endian, so shorts and ints written by hand share one byte order
        // with what the serializer writes into the same buffer.
        return ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 256);
    }

    @Test
    void parameterListWrittenThenReadGivesSameValues() {
        GUID_t guid = new GUID_t(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, EntityId_t.ENTITYID_PARTICIPANT);
        Locator locator = new Locator(Locator.LOCATOR_KIND_UDPv4, 7410,
                InetAddress.getLoopbackAddress().getAddress());
        Deadline deadline = new DeadlineImpl().withPeriod(5, TimeUnit.SECONDS);

        // Four value types go through one list: a string, a GUID, a locator and a Deadline with a
        // 5-second period, and each must read back equal.
        List<Parameter<?>> list = new ArrayList<Parameter<?>>();
        list.add(new Parameter<String>(PID.PID_TOPIC_NAME, "Square"));
        list.add(new Parameter<GUID_t>(PID.PID_PARTICIPANT_GUID, guid));
        list.add(new Parameter<Locator>(PID.PID_UNICAST_LOCATOR, locator));
        list.add(new Parameter<Deadline>(PID.PID_DEADLINE, deadline));

        ChannelBuffer buf = newBuffer();
        ParameterListSerializer.write(buf, list);
        TLongObjectMap<Parameter<?>> read = ParameterListSerializer.read(buf, false);

        // Four entries means the sentinel was not taken as a parameter and no PID overwrote
        // another in the map.
        assertEquals(4, read.size());
        assertEquals("Square", read.get(PID.PID_TOPIC_NAME).getValue());
        assertEquals(guid, read.get(PID.PID_PARTICIPANT_GUID).getValue());
        assertEquals(locator, read.get(PID.PID_UNICAST_LOCATOR).getValue());
        assertEquals(deadline, read.get(PID.PID_DEADLINE).getValue());
        assertEquals(0, buf.readableBytes(), "the sentinel ends the list");
    }

    @Test
    void unknownParameterIsSkippedAndTheRestIsRead() {
        ChannelBuffer buf = newBuffer();
        // PID, then length 4, then a 4-byte value; the reader must use the length to skip those 4
        // bytes and land on the next header.
        buf.writeShort(0x0fff); // a PID no serializer knows
        buf.writeShort(4);
        buf.writeInt(0x12345678);
        List<Parameter<?>> list = new ArrayList<Parameter<?>>();
        list.add(new Parameter<String>(PID.PID_TYPE_NAME, "ShapeType"));
        ParameterListSerializer.write(buf, list);

        Collection<Parameter<?>> read = ParameterListSerializer.readCollection(buf, false);

        assertEquals(1, read.size());
        Parameter<?> p = read.iterator().next();
        assertEquals(PID.PID_TYPE_NAME, p.getPID());
        assertEquals("ShapeType", p.getValue());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void vendorSpecificParameterIsReadOnlyFromFriendVendors() {
        List<Parameter<?>> list = new ArrayList<Parameter<?>>();
        list.add(new Parameter<String>(PID.PID_QUAVIVEX_NODE_NAME, "node1"));

        ChannelBuffer fromOther = newBuffer();
        // The list is written into two buffers because reading consumes a buffer; with false the
        // node-name parameter is dropped, with true it is read.
        ParameterListSerializer.write(fromOther, list);
        assertFalse(ParameterListSerializer.read(fromOther, false).containsKey(PID.PID_QUAVIVEX_NODE_NAME));

        ChannelBuffer fromFriend = newBuffer();
        ParameterListSerializer.write(fromFriend, list);
        TLongObjectMap<Parameter<?>> read = ParameterListSerializer.read(fromFriend, true);
        assertTrue(read.containsKey(PID.PID_QUAVIVEX_NODE_NAME));
        assertEquals("node1", read.get(PID.PID_QUAVIVEX_NODE_NAME).getValue());
    }

    @Test
    void cmParticipantKeepsTheProcessIdOfTheWritingProcess() {
        // One above the local id, so a match can only come from the sending side's value.
        int remotePid = localProcessPid() + 1;

        assertEquals(remotePid, parsedFromProcess(remotePid).getProcessPid());
    }

    @Test
    void cmParticipantCloneKeepsTheProcessIdOfTheParsedData() {
        int remotePid = localProcessPid() + 1;

        assertEquals(remotePid, parsedFromProcess(remotePid).clone().getProcessPid());
    }

    private static final GUID_t REMOTE_GUID = new GUID_t(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, EntityId_t.ENTITYID_PARTICIPANT);

    /**
     * The process id that a newly built participant data reports is taken as the local one, and
     * remotePid is made different from it.
     */
    private static int localProcessPid() {
        return new CMParticipantDataImpl(REMOTE_GUID, "remote", "", "", null, null, null, ServiceType.NONE).getProcessPid();
    }

    /** Participant data that the process remotePid writes, parsed as it arrives here. */
    private static CMParticipantDataImpl parsedFromProcess(int remotePid) {
        CMParticipantDataImpl sent = new CMParticipantDataImpl(REMOTE_GUID, "remote", "", "", null, null, null, ServiceType.NONE);
        // The sending process's id is available only through the overridden getter, so the parsed
        // value equals remotePid only if copyFrom reads it there, the payload carries it and
        // parsing does not replace it with the local id.
        sent.copyFrom(new CMParticipantDataImpl(REMOTE_GUID, "remote", "", "", null, null, null, ServiceType.NONE) {
            @Override
            public int getProcessPid() {
                return remotePid; // another process
            }
        });
        // Parsing goes through the constructor that takes the serialized payload, as data arriving
        // from another participant would.
        return new CMParticipantDataImpl(sent.getSerializedPayload());
    }
}
