/*
 * Carries a name and an enabled flag. withName and withEnabled copy the policy through the private
 * constructor and change one field each, so the receiver keeps its values. On the wire the flag
 * comes first and is padded to four bytes, then the name follows through StringCodec, and readFrom
 * consumes exactly that layout. A new instance starts with an empty name and disabled.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.NamedPolicy;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;
import com.quavivex.cafe.ddsi.messages.parameters.StringCodec;

/**
 * Contains a name and whether it's enabled or not
 * 
 */
public class NamedEnabledPolicy extends AbstractPolicy implements NamedPolicy {

	private static final long serialVersionUID = -2488543677903943045L;
	
	private String name;
	private boolean enabled;

	public NamedEnabledPolicy() {
		name = "";
		enabled = false;
	}

	/**
	 * Copies from any NamedPolicy implementation. Both with* methods use it so that only the field
	 * they set differs from this instance.
	 */
	private NamedEnabledPolicy(NamedPolicy policy) {
		name = policy.getName();
		enabled = policy.isEnabled();
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public final NamedPolicy withName(String name) {
		NamedEnabledPolicy policy = new NamedEnabledPolicy(this);
		policy.name = name;
		return policy;
	}

	@Override
	public final NamedPolicy withEnabled(boolean enabled) {
		NamedEnabledPolicy policy = new NamedEnabledPolicy(this);
		policy.enabled = enabled;
		return policy;
	}

	@Override
	public final void readFrom(ChannelBuffer buffer) {
		BooleanCodec.getInstance();
		this.enabled = BooleanCodec.readBoolean(buffer); 
		// the boolean is padded to four bytes
		buffer.skipBytes(3);
		StringCodec.getInstance();
		this.name = StringCodec.readString(buffer);
	}

	@Override
	public final void writeTo(ChannelBuffer buffer) {
		BooleanCodec.getInstance();
		BooleanCodec.writeBoolean(buffer, enabled);
		// These three zero bytes pad the flag out to four bytes, and readFrom skips them with
		// skipBytes(3). If either side drops them, the string is read from the wrong offset.
		buffer.writeZero(3);
		StringCodec.getInstance();
		StringCodec.writeString(buffer, this.name);
	}
	
	@Override
	public final int getPolicyId() {
		return 32785;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return NamedPolicy.class;
	}
}
