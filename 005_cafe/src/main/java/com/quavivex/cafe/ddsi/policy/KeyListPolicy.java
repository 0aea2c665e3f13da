/*
 * Keeps a flag and a set of unique strings behind the PartitionPolicy interface, where the flag
 * reads as exclusive and the set as the partitions. Each with or add method copies the current
 * instance through the private constructor and changes only the copy. readFrom and writeTo share
 * one layout: the flag, three zero bytes, an int count, then the strings with zero padding between
 * them.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.quavivex.cafe.ddsi.core.policy.PartitionPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanParameter;
import com.quavivex.cafe.ddsi.messages.parameters.StringParameter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public class KeyListPolicy extends QosPolicyBase implements PartitionPolicy
{
    private static final long serialVersionUID = -4761250463128673968L;
    private boolean useKeyList;
    private Set<String> keyList;

    public KeyListPolicy()
    {
        this.useKeyList = false;
        this.keyList = new HashSet<String>();
    }

    /**
     * A new HashSet is built from the other's partitions, so later changes to the copy's set do
     * not reach the source's set.
     */
    private KeyListPolicy(PartitionPolicy other)
    {
        this.useKeyList = other.isExclusive();
        this.keyList = new HashSet<String>(other.getPartitions());
    }

    @Override
    public final boolean isExclusive()
    {
        return this.useKeyList;
    }

    @Override
    public final Set<String> getPartitions()
    {
        return keyList;
    }

    @Override
    public final PartitionPolicy withExclusive(boolean useKeyList)
    {
        KeyListPolicy policy = new KeyListPolicy(this);
        policy.useKeyList = useKeyList;
        return policy;
    }

    @Override
    public final PartitionPolicy withPartitions(Collection<String> keyList)
    {
        KeyListPolicy policy = new KeyListPolicy(this);
        policy.keyList.clear();
        policy.keyList.addAll(keyList);
        return policy;
    }

    @Override
    public final PartitionPolicy addPartitions(String... keyLists)
    {
        KeyListPolicy policy = new KeyListPolicy(this);
        // Duplicate arguments collapse, because the set keeps one copy of each string.
        for (String list : keyLists)
        {
            policy.keyList.add(list);
        }
        return policy;
    }

    
    @Override
    public final void readFrom(ChannelBuffer buff)
    {
        // Strings are added to the set this instance already holds, so a string repeated on the
        // wire yields fewer entries than num.
        useKeyList = BooleanParameter.getInstance().readBoolean(buff);
        buff.skipBytes(3);
        int num = buff.readInt();
        // every entry occupies at least one byte of the remaining payload
        if (num < 0 || num > buff.readableBytes())
        {
            throw new IndexOutOfBoundsException("Key list count " + num + " exceeds readable bytes " + buff.readableBytes());
        }
        // Padding is worked out from the buffer's absolute reader index: if a string ends at index
        // 13, 13 % 4 is 1, so 3 bytes are skipped to reach 16.
        for (int i = 0; i < num; i++)
        {
            String str = StringParameter.getInstance().readString(buff);
            keyList.add(str);
            // strings after the first start on a 4-byte boundary
            if (i != (num -1))
                buff.skipBytes((buff.readerIndex() % 4 == 0) ? 0 : (4 - buff.readerIndex() % 4));
        }
    }

    @Override
    public final void writeTo(ChannelBuffer buff)
    {
        BooleanParameter.getInstance().writeBoolean(buff, useKeyList);
        buff.writeZero(3);
        // The count goes before the strings, and HashSet iteration order decides the order in
        // which they are written.
        buff.writeInt(keyList.size());
        Iterator<String> itr = keyList.iterator();
        while (itr.hasNext())
        {
            String str = itr.next();
            StringParameter.getInstance().writeString(buff, str);
            // No padding follows the last string, which matches readFrom skipping padding only
            // between entries.
            if (itr.hasNext())
                buff.writeZero((buff.writerIndex() % 4 == 0) ? 0 : (4 - buff.writerIndex() % 4));
        }
    }

    @Override
    public final int getPolicyId()
    {
        return 0x800F;
    }
    
    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
           return PartitionPolicy.class;
    }
}
