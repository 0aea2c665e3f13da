/*
 * Partition QoS policy with id 41 holding a set of partition names, so duplicates collapse and
 * iteration order follows the HashSet. The wire form is a count, then for each name a length that
 * counts a trailing zero byte, the UTF-8 bytes, that zero byte, and zero padding to a 4-byte
 * boundary between names but not after the last one.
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

public class PartitionPolicy extends QosPolicyBase implements Partition {

	private static final long serialVersionUID = 8047040804893202388L;
	
	Set<String> name = new HashSet<String>();

	@Override
	public Set<String> getName() {
		// Returns the live set, so a caller adding or removing names changes this policy.
		return this.name;
	}

	@Override
	public Partition withName(final Collection<String> name) {
		PartitionPolicy policy;
		policy = new PartitionPolicy();
		
		policy.name.clear();
		// Duplicate names in the input are kept once, because the target is a set.
		for(String x: name) {
			policy.name.add(x);
		}
		return policy; 
	}

	@Override
	public Partition withName(final String... name) {
		PartitionPolicy policy;
		policy = new PartitionPolicy();
		
		policy.name.clear();
		for(String x: name) {
			policy.name.add(x);
		}
		return policy; 
	}

	@Override
	public final int getPolicyId() {
		return 41;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return Partition.class;
	}
	   
	@Override
    public final void readFrom(final ChannelBuffer buffer) {
		this.name.clear();
        int length = buffer.readInt();
        for(int i=0;i<length;i++)
        {
        	int size = buffer.readInt();
        	// The size counts the terminator, so 1 means an empty name. A size below 1 is rejected
        	// because the array is size minus 1 bytes long.
        	if (size < 1 || size > buffer.readableBytes()) {
        		throw new IndexOutOfBoundsException("Invalid partition name length: " + size);
        	}
        	byte dst[] = new byte[size-1];
        	buffer.readBytes(dst);
        	// Consumes the terminator byte without checking its value.
        	buffer.readByte();
        	String s = new String(dst,TextUtils.UTF8);
        	
        	if(i == length-1){
            	// nothing to pad, last element
            }
            else if(buffer.readerIndex() % 4 == 0) {
                // already aligned, do nothing
            }
            else {
            	// Alignment is measured on the buffer's absolute reader index; for example, index
            	// 13 skips 3 bytes to reach 16.
            	int pad = 4-(buffer.readerIndex() % 4);
            	buffer.skipBytes(pad);
            }

        	this.name.add(s);
        }
    }

    @Override
    public final void writeTo(final ChannelBuffer buffer) {
        buffer.writeInt(this.getName().size());
        
        for (Iterator<String> i = this.name.iterator(); i.hasNext();) {
			String s = i.next();
			byte[] bytes = s.getBytes(TextUtils.UTF8);
			// Writes the length as byte count plus one for the zero terminator, so "ab" is written
			// as 3.
			buffer.writeInt(bytes.length+1);
			buffer.writeBytes(bytes);
			buffer.writeByte(0);
			
            // Padding is written only between names, never after the last one, which matches what
            // readFrom skips.
            if(i.hasNext()){
            	// if its not the last element
            	if(buffer.writerIndex() % 4 == 0) {
                    // already aligned, do nothing
                }
                else {
                	int pad = 4-(buffer.writerIndex() % 4);
                	buffer.writeZero(pad);
                }
            }
		}
    }

}
