/*
 * Base class for set codecs: it writes a count aligned to 4, followed by each element through a
 * codec supplied by the subclass. Subclasses route the one-argument readValue and writeValue to
 * these methods.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.parameters.ParameterCodec;

import java.util.HashSet;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class SetSerializer<T, S extends ParameterCodec<T>> extends ParameterCodec<Set<T>> {
	
	public Set<T> readValue(ChannelBuffer in, S tSerializer) {
		super.readAlignment(in, 4);
		int nElem = in.readInt();
		// Duplicate elements collapse in the HashSet, so the set can hold fewer than nElem; a
		// negative count gives an empty set.
		Set<T> res = new HashSet<T>();
		for (int i = 0; i < nElem; i++) {
			res.add(tSerializer.readValue(in));
		}
		return res;
	}

	public void writeValue(ChannelBuffer out, Set<T> values, S tSerializer) {
		super.writeAlignment(out, 4);
		if(values == null){
			out.writeInt(0);
			return ;
		}
		
		out.writeInt(values.size());
		for(T ts : values){
			tSerializer.writeValue(out, ts);
		}
	}
}
