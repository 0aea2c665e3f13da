/*
 * Holds a boolean flag and a set of partition strings behind the PartitionPolicy interface. Each
 * with/add method copies this policy, giving the copy its own HashSet, and edits only the copy.
 * The wire form is the flag, three zero bytes, a 32-bit count, then each string, with zero padding
 * to a four-byte boundary between strings but not after the last. readFrom skips exactly that
 * padding.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public class KeyListPolicyImpl extends AbstractPolicy implements PartitionPolicy {

    private static final long serialVersionUID = -4761250463128673968L;

    private boolean useKeyList;
    private Set<String> keyList;

    public KeyListPolicyImpl() {

        this.useKeyList = false;
        // Because this is a HashSet, duplicates collapse and iteration order is unspecified, so
        // strings are not written in the order they were added.
        this.keyList = new HashSet<String>();
    }

    /**
     * Takes the flag and a copy of the Set returned by getPartitions() as its own field; the set
     * reference is not shared.
     */
    private KeyListPolicyImpl(PartitionPolicy instance) {

        // isEmpty returns the flag field, so the copy keeps the source's flag value.
        this.useKeyList = instance.isEmpty();
        this.keyList = new HashSet<String>(instance.getPartitions());
    }

    @Override
    public final boolean isEmpty() {
        return this.useKeyList;
    }

    @Override
    public final Set<String> getPartitions() {
        // Returns the live set, so a caller that modifies it changes this policy directly.
        return this.keyList;
    }

    @Override
    public final PartitionPolicy withEnabled(boolean enabled) {

        KeyListPolicyImpl instance = new KeyListPolicyImpl(this);
        instance.useKeyList = enabled;
        return instance;
    }

    @Override
    public final PartitionPolicy withPartitions(Collection<String> partitions) {

        KeyListPolicyImpl instance = new KeyListPolicyImpl(this);
        // Clears the copy's set, not this policy's, then adds every element; a name repeated in
        // the collection appears once.
        instance.keyList.clear();
        instance.keyList.addAll(partitions);
        return instance;
    }

    @Override
    public final PartitionPolicy addPartitions(String... partitions) {

        KeyListPolicyImpl instance = new KeyListPolicyImpl(this);
        // A null array throws NullPointerException here; null elements are added to the set as
        // given.
        for (String partition : partitions) {
            instance.keyList.add(partition);
        }
        return instance;
    }

    @Override
    public final void readFrom(ChannelBuffer buffer) {

        // Partitions are added to the existing set rather than replacing it, so reading into a
        // policy that already holds names merges the two.
        this.useKeyList = BooleanCodec.getInstance().readBoolean(buffer);
        buffer.skipBytes(3);
        // A zero or negative count runs the loop zero times.
        int listSize = buffer.readInt();
        for (int i = 0; i < listSize; i++) {
            String partition = StringCodec.getInstance().readString(buffer);
            this.keyList.add(partition);
            if(i != (listSize - 1)) {
                // Aligns to the next multiple of four measured from the buffer's reader index; for
                // example, index 13 skips 3 bytes to reach 16, while index 16 skips none.
                buffer.skipBytes((buffer.readerIndex()%4==0) ? 0 : (4 - (buffer.readerIndex()%4)));
            }
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buffer) {

        BooleanCodec.getInstance().writeBoolean(buffer, this.useKeyList);
        buffer.writeZero(3);
        buffer.writeInt(this.keyList.size());
        Iterator<String> it = this.keyList.iterator();
        while(it.hasNext()) {
            String partition = it.next();
            StringCodec.getInstance().writeString(buffer, partition);
            if(it.hasNext()) {
                // Pads by writer index in the same way; for example, index 10 gets 2 zero bytes.
                // readFrom mirrors this only when the reader and writer indices have the same
                // alignment relative to the start of the policy.
                buffer.writeZero((buffer.writerIndex()%4==0) ? 0 : 4 - (buffer.writerIndex()%4));
            }
        }
    }

    @Override
    public final int getPolicyId() {
        return 32783;
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return PartitionPolicy.class;
    }
}
