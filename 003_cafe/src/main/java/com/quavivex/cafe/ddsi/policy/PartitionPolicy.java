/*
 * Holds a set of partition names and encodes it as a count, then for each name a four-byte length
 * that includes a trailing NUL, the UTF-8 bytes and the NUL, with zero padding to a four-byte
 * boundary between entries.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.QosPolicy;

public class PartitionPolicy extends AbstractPolicy implements Partition {
    private static final long serialVersionUID = 8047040804893202388L;

    /**
     * A HashSet, so duplicate names collapse and the iteration order, which sets the wire order,
     * is not fixed; getName hands out this live set.
     */
    Set<String> name = new HashSet<String>();

    @Override
    public Set<String> getName() {
        return this.name;
    }

    @Override
    public Partition withName(Collection<String> name) {
        PartitionPolicy copy = new PartitionPolicy();
        copy.name.clear();
        for (String item : name) {
            copy.name.add(item);
        }
        return copy;
    }

    @Override
    public Partition withName(String... name) {
        PartitionPolicy copy = new PartitionPolicy();
        copy.name.clear();
        for (String item : name) {
            copy.name.add(item);
        }
        return copy;
    }

    @Override
    public final int getPolicyId() {
        return 41;
    }

    @Override
    public final void readFrom(ChannelBuffer source) {
        name.clear();
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            // The wire length counts the NUL, so nameSize is the text length and at least
            // nameSize+1 bytes must remain; a wire length of 0 also throws.
            int nameSize = source.readInt() - 1;
            if (nameSize < 0 || nameSize >= source.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid partition name length: " + (nameSize + 1));
            }
            byte[] data = new byte[nameSize];
            source.readBytes(data);
            source.readByte();
            String newName = new String(data, TextUtils.UTF8);
            if (i != size-1) {
                // Alignment uses the absolute readerIndex, so the buffer must start on the
                // writer's four-byte boundary; after name "ab" the index is 4+4+3=11, so one byte
                // is skipped to reach 12.
                source.skipBytes(source.readerIndex()%0x4 == 0 ? 0 : 4-source.readerIndex()%0x4);
            }
            name.add(newName);
        }
    }

    @Override
    public final void writeTo(ChannelBuffer destination) {
        destination.writeInt(getName().size());
        for (Iterator<String> it = name.iterator(); it.hasNext();) {
            String item = it.next();
            byte[] data = item.getBytes(TextUtils.UTF8);
            destination.writeInt(data.length+1);
            destination.writeBytes(data);
            destination.writeByte(0);
            if (it.hasNext()) {
                destination.writeZero(destination.writerIndex()%0x4 == 0 ? 0 : 4-destination.writerIndex()%0x4);
            }
        }
    }

    @Override
    public final Class<? extends QosPolicy> getPolicyClass() {
        return Partition.class;
    }
}
