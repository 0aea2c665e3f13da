package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.QosPolicy;

/**
 * PARTITION QoS policy implementation class
 * 
 *
 */
public class PartitionImpl extends QoSPolicyImpl implements Partition {
	private static final long serialVersionUID = 8047040804893202388L;
	/**
	 * Being a HashSet, duplicate names collapse, and write emits them in the set's order, not in
	 * insertion order.
	 */
	Set<String> name = new HashSet<String>();

	@Override
	public Set<String> getName() {
		return this.name;
	}

	@Override
	public Partition withName(Collection<String> name) {
		PartitionImpl result = new PartitionImpl();
		result.name.clear();
		for(String part : name)
		{
			result.name.add(part);
		}
		return result;
	}

	public Partition withName(String... names) {
		PartitionImpl result = new PartitionImpl();
		result.name.clear();
		for(String part : names)
		{
			result.name.add(part);
		}
		return result;
	}

    @Override
    public int PID() {
        return PID.PID_PARTITION;
    }

    /*
    The wire representation is as follows: 4 bytes for the number n of partition strings, followed by n sequences of
    the 4 bytes of the length l of this partition string plus its terminating 0, followed by the l bytes of the
    partition string itself, padded to a 4-byte boundary except after the last one.
     */
    @Override
    public void read(ChannelBuffer buffer) {
        // Cleared first so a read replaces any earlier names rather than adding to them.
        this.name.clear();
        int size = buffer.readInt();
        for(int i = 0;i<size;i++)
        {
            int stringSize = buffer.readInt();
            // The length counts the terminating 0, so it must be at least 1. A length longer than
            // the remaining bytes is rejected before allocating.
            if (stringSize < 1 || stringSize > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("Invalid partition string length: " + stringSize);
            }
            // Takes length minus one bytes, and the following readByte drops the terminator. For
            // example, "ab" arrives as length 3: two bytes of text, then the 0.
            byte []nameBytes = new byte[stringSize - 1];
            buffer.readBytes(nameBytes);
            buffer.readByte();
            String partitionName = new String(nameBytes, StringHelper.utf8);
            
            if(i != size - 1) { // skip padding bytes unless this is the last element
                // Padding is based on the absolute reader index, so alignment is relative to the
                // start of the buffer. For example, index 14 skips 2 bytes.
                int numPadBytes = buffer.readerIndex() % 4 == 0 ? 0 : 4 - (buffer.readerIndex() % 4);
                buffer.skipBytes(numPadBytes);
            }

            this.name.add(partitionName);
        }
    }

    @Override
    public void write(ChannelBuffer buffer) {
        buffer.writeInt(this.getName().size());
        Iterator<String> iter = this.name.iterator();
        while(iter.hasNext())
        {
            String part = iter.next();
            byte []partBytes = part.getBytes(StringHelper.utf8);
            // The length is the UTF-8 byte count plus one for the trailing 0, not the character
            // count.
            buffer.writeInt(partBytes.length+1);
            buffer.writeBytes(partBytes);
            buffer.writeByte(0);
            // No padding after the last string, which is what read expects.
            if(iter.hasNext()) {
                int numPadBytes = buffer.writerIndex() % 4 == 0 ? 0 : 4 - (buffer.writerIndex() % 4);
                buffer.writeZero(numPadBytes);
            }
        }
    }

    @Override
    public Class<? extends QosPolicy> getPolicyClass() {
        return Partition.class;
    }
}
