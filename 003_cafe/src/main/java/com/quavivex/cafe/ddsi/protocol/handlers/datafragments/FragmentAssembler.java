/*
 * Collects the DATA_FRAG submessages of one sample and rebuilds them into a single DataSubmessage
 * once the received fragments cover the whole sample. Fragments are stored by their starting
 * fragment number. assembleIfComplete derives the expected count from fragment 1, walks the chain
 * of fragments and assembles the message only once. getMissingSequenceSet reports the gaps still
 * open, and getMessage stays null until assembly has succeeded.
 */
package com.quavivex.cafe.ddsi.protocol.handlers.datafragments;

import com.quavivex.cafe.ddsi.entities.struct.FragmentNumberSet;
import com.quavivex.cafe.ddsi.messages.DataFragMessage;
import com.quavivex.cafe.ddsi.messages.DataMessage;
import com.quavivex.cafe.ddsi.messages.impl.DataSubmessage;
import com.quavivex.cafe.ddsi.messages.impl.RtpsHeader;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * Incapsulate all the DataFragments together until they all are present and
 * then produce a DataMessage
 */
public final class FragmentAssembler {
    /**
     * Keyed by starting fragment number, so a later fragment with the same start replaces the
     * earlier one.
     */
    private TLongObjectMap<DataFragMessage> fragments;
    private DataSubmessage message;

    public FragmentAssembler() {
        this.message = null;
        this.fragments = new TLongObjectHashMap<DataFragMessage>();
    }

    public final void addFragment(DataFragMessage fragment) {
        fragments.put(fragment.getFragmentStartingNum(), fragment);
    }

    /**
     * Derives the total fragment count from fragment 1 alone, rounding up: a sample size of 2500
     * with a fragment size of 1000 gives 2 plus 1 = 3. It returns -1 when fragment 1 has not
     * arrived or when its sizes are unusable.
     */
    private int fragmentCount() {
        final DataFragMessage d;

        if (fragments.size() > 0 && fragments.containsKey(1)) {
            d = fragments.get(1L);

            if (d.getFragmentSize() <= 0 || d.getSampleSize() < 0) {
                return -1;
            }

            final int fragmentCount = (int) d.getSampleSize() / d.getFragmentSize();
            if (d.getSampleSize() % d.getFragmentSize() != 0) {
                return fragmentCount + 1;
            } else {
                return fragmentCount;
            }
        }

        return -1;
    }

    /**
     * Runs at most once; later calls keep the first result.
     */
    private final void assembleMessage() {
        if (message != null) {
            return;
        }

        // Header fields come from whichever fragment the map's values array lists first.
        final DataFragMessage firstFrag = (DataFragMessage) ((Object[]) fragments.values())[0];
        final RtpsHeader context = firstFrag.getContext();
        final short optionsToInlineQos = firstFrag.getOctetsToInlineQos();
        final long writerSN = firstFrag.getWriterSN();
        final int bodySize = firstFrag.getBodySize();
        final int headerSize = firstFrag.getHeaderSize();
        final boolean endianness = firstFrag.isLittleEndian();
        final ChannelBuffer serializedPayload = new DynamicChannelBuffer(endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, 1000);
        final ChannelBuffer inlineQos = new DynamicChannelBuffer(endianness ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, 1000);
        DataFragMessage nextDf;
        long count = 0;
        final int total = fragmentCount();
        // Each step jumps by the number of fragments the current submessage carries, so with total
        // 3, a submessage at 1 carrying 2 is followed by one at 3. Payload and inline QoS are
        // appended in that chain order.
        while (count < total) {
            nextDf = fragments.get(count + 1);
            if (nextDf != null && nextDf.getFragmentsInSubmessage() > 0) {
                count += nextDf.getFragmentsInSubmessage();
                if (nextDf.getInlineQos() != null) {
                    inlineQos.writeBytes(nextDf.getInlineQos(), nextDf.getInlineQos().readerIndex(), nextDf.getInlineQos().readableBytes());
                }

                serializedPayload.writeBytes(nextDf.getSerializedPayload(), nextDf.getSerializedPayload().readerIndex(),
                        nextDf.getSerializedPayload().readableBytes());
            } else {
                throw new RuntimeException("Problem recomposing fragments");
            }
        }

        message = new DataSubmessage(context, bodySize, headerSize, serializedPayload, optionsToInlineQos, writerSN, inlineQos);
        message.setEndiannessFlag(endianness);
    }

    /**
     * Performs the same walk as assembleMessage without copying anything, so assembly only starts
     * when every link exists.
     */
    private boolean chainReaches(final int total) {
        long count = 0;
        while (count < total) {
            final DataFragMessage nextDf = fragments.get(count + 1);
            if (nextDf == null || nextDf.getFragmentsInSubmessage() <= 0) {
                return false;
            }
            count += nextDf.getFragmentsInSubmessage();
        }
        return true;
    }

    /**
     * Returns true once the message is built, including on repeat calls.
     */
    public final boolean assembleIfComplete() {
        final int count = fragmentCount();
        if (count > 0 && chainReaches(count)) {
            assembleMessage();
            return true;
        }
        return false;
    }

    public final FragmentNumberSet getMissingSequenceSet() {
        final int count = fragmentCount();

        if (count == -1) {
            return FragmentNumberSet.EMPTY;
        }

        // Skips the run of fragments received contiguously from fragment 1; the set then starts at
        // the first hole.
        long first = 1;
        long i = 1;
        while (first <= count && fragments.get(i) != null) {
            first += Math.max(1, fragments.get(i).getFragmentsInSubmessage());
            i = first;
        }

        final FragmentNumberSet missing = new FragmentNumberSet(first);

        // Scans at most 256 numbers from that hole and hops over ranges that are already covered.
        // Trace with count 5 and submessages at 1, 2 and 4 (the last carrying 2): first becomes 3,
        // then 3 is added, 4 jumps to 6, and the result is {3}.
        for (i = first; i < first + 256 && i <= count; ++i) {
            if (fragments.get(i) == null) {
                missing.addFragment(i);
            } else {
                i += Math.max(1, fragments.get(i).getFragmentsInSubmessage()) - 1;
            }
        }

        return missing;
    }

    /**
     * Null until assembleIfComplete has returned true.
     */
    public final DataMessage getMessage() {
        return message;
    }

    private void clear() {
        this.fragments.clear();
    }
}
