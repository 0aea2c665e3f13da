/*
 * Partition QoS policy holding an ordered set of names. Each name goes on the wire as a four-byte
 * length that counts a trailing zero byte, then the UTF-8 bytes and that zero. Zero padding aligns
 * each name to a four-byte boundary between names but not after the last one. Read reverses this.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import com.quavivex.cafe.ddsi.messages.utilities.EncodingUtils;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.QosPolicy;

public class PartitionPolicy extends BaseQosPolicy implements Partition {

	private static final long serialVersionUID = 8047040804893202388L;
	
	/**
	 * A LinkedHashSet keeps insertion order and drops duplicates, so withName("a", "b", "a") holds
	 * two names. getName hands out this live set.
	 */
	Set<String> name = new LinkedHashSet<String>();
	
	public PartitionPolicy() {
	}

	@Override
	public Set<String> getName() {
		return name;
	}

	@Override
	public Partition withName(Collection<String> name) {
		 PartitionPolicy newPolicy = new PartitionPolicy();
		 newPolicy.name.clear();
		 for(String s : name) {
			 newPolicy.name.add(s);
		 }
		 return newPolicy;
	}

	@Override
	public Partition withName(String... name) {
		 PartitionPolicy newPolicy = new PartitionPolicy();
		 newPolicy.name.clear();
		 for(String s : name) {
			 newPolicy.name.add(s);
		 }
		 return newPolicy;
	}

	@Override
	public final int getParameterId() {
		return 0x0029;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		this.name.clear();
		int size = buffer.readInt();
		for(int index = 0; index < size; index++){
			int len = buffer.readInt();
			// The length includes the terminator, so it must be at least 1. It is checked against
			// the bytes left before any allocation.
			if (len < 1 || len > buffer.readableBytes()) {
				throw new IndexOutOfBoundsException("Partition name length " + len
						+ " exceeds readable bytes " + buffer.readableBytes());
			}
			byte[] partition = new byte[len-1];
			buffer.readBytes(partition);
			buffer.readByte();// Discard 0x00
			String partitionName = new String(partition,EncodingUtils.UTF8);
			//Padding
			if(index != size -1){
				// Alignment uses the absolute reader index, so it lines up with the writer only if
				// the policy starts at the same offset modulo 4 on both sides.
				buffer.skipBytes((buffer.readerIndex()%4 == 0) ? 0 : (4 - (buffer.readerIndex()%4)));
			}
			this.name.add(partitionName);
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		buffer.writeInt(getName().size());
		Iterator<String> iter = this.name.iterator();
		while(iter.hasNext()){
			String s = iter.next();
			//Name length and name
			byte[] nameBytes = s.getBytes(EncodingUtils.UTF8);
			buffer.writeInt(nameBytes.length+1);// +1 for the 0x00 char
			buffer.writeBytes(nameBytes);
			buffer.writeByte(0x00);
			//Padding
			if(iter.hasNext()){
				// Example: the count sits at 0..3, "ab" is written as length 3 at 4..7, its bytes
				// at 8..9 and the zero at 10. The writer index is then 11, so one zero byte pads
				// to 12.
				buffer.writeZero((buffer.writerIndex()%4 == 0) ? 0 : (4- (buffer.writerIndex()%4)));
			}
		}
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Partition.class;
	}
	
	@Override
	public String toString(){
		StringBuffer ret = new StringBuffer();
		ret.append("\tPartition: [");
		for (String s:this.name){
			ret.append(s + ", ");
		}
		if(ret.toString().endsWith(", ")){
			ret = new StringBuffer(ret.toString().substring(0, ret.length()-2));
		}
		ret.append("]");
		return ret.toString();
	}
}
