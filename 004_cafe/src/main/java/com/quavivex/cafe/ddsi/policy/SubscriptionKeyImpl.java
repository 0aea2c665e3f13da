/*
 * Holds a subscription key policy as a use flag and a set of key strings. Each with* method copies
 * the keys into a fresh HashSet, so a result never shares its set with the receiver, while read()
 * fills this instance in place. The wire layout is a boolean, three zero pad bytes, a 4-byte
 * count, then the key strings. Each key except the last is padded to a 4-byte buffer index.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.SubscriptionKey;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public class SubscriptionKeyImpl extends QoSPolicyImpl implements SubscriptionKey {
	private static final long serialVersionUID = -4761250463128673968L;

	private boolean useKeyList;
	private Set<String> keyList;

	public SubscriptionKeyImpl() {
		useKeyList = false;
		keyList = new HashSet<String>();
	}

	private SubscriptionKeyImpl(SubscriptionKey qos) {
		useKeyList = qos.isKeyListUsed( );
		keyList = new HashSet<String>(qos.getKeyList( ));
	}

	@Override
	public boolean isKeyListUsed() {
		return useKeyList;
	}

	/**
	 * Returns the live set, so callers that change it change this policy.
	 */
	@Override
	public Set<String> getKeyList() {
		return keyList;
	}

	@Override
	public SubscriptionKey withKeyListUsed(boolean used) {
		SubscriptionKeyImpl result = new SubscriptionKeyImpl(this);
		result.useKeyList = used;
		return result;
	}

	@Override
	public SubscriptionKey withKeyList(Collection<String> keyList) {
		SubscriptionKeyImpl result = new SubscriptionKeyImpl(this);
		// Replaces rather than merges: the copied keys are cleared first, and duplicates in the
		// input collapse to one entry.
		result.keyList.clear();
		result.keyList.addAll(keyList);
		return result;
	}

	@Override
	public SubscriptionKey withKeyList(String... keys) {
		SubscriptionKeyImpl result = new SubscriptionKeyImpl(this);
		result.keyList.clear();
		for (String key : keys)
			result.keyList.add(key);
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		useKeyList = BooleanSerializer.GetInstance().readValue(buffer);
		buffer.skipBytes( 3 );
		
		// A count of zero or less reads no keys. Keys are added to the existing set without
		// clearing it, so reading into a populated instance merges the two.
		int size = buffer.readInt( );
		for (int i=0; i<size; i++){
			String key = StringSerializer.GetInstance().readValue(buffer);
			keyList.add( key );
			
			// Keys after the first start on a 4-byte boundary.
			if (i != (size -1) )
			{
				// Rounds the reader index up to a multiple of 4; for example, index 13 skips 3
				// bytes to reach 16. Alignment is measured from the buffer start, not from the
				// parameter.
				int numPadBytes = ((buffer.readerIndex() %4) == 0)?0:(4 - (buffer.readerIndex( ) %4));
				buffer.skipBytes( numPadBytes );
			}			
		}
	}

	@Override
	public void write(ChannelBuffer buffer) {
		BooleanSerializer.GetInstance().writeValue(buffer,useKeyList);
		buffer.writeZero( 3 );
		
		buffer.writeInt( keyList.size( ) );
		
    	// HashSet iteration order is unspecified, so the key order on the wire can differ from
    	// insertion order.
    	Iterator<String> iter = keyList.iterator( );
		while (iter.hasNext( )) {
			String part = iter.next( );
			StringSerializer.GetInstance().writeValue(buffer,part);
			if (iter.hasNext( )) {
				int numPadBytes = (buffer.writerIndex( ) %4)==0?0:(4 - buffer.writerIndex( ) %4);
				buffer.writeZero( numPadBytes );
			}
		}
	}

	@Override
	public int PID() {
		return PID.PID_QUAVIVEX_SUBSCRIPTION_KEYS;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return SubscriptionKey.class;
	}
}
