/*
 * Holds a share policy as a name and an enabled flag, disabled by default. Each with* method
 * returns a changed copy. read() and write() share one layout: a boolean, three zero pad bytes,
 * then the name as a string.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.core.policy.Share;
import com.quavivex.cafe.ddsi.messages.parameters.BooleanSerializer;
import com.quavivex.cafe.ddsi.messages.parameters.PID;
import com.quavivex.cafe.ddsi.messages.parameters.StringSerializer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

public class ShareImpl extends QoSPolicyImpl implements Share {
	private static final long serialVersionUID = -2488543677903943045L;

	private String name;
	private boolean enabled;

	public ShareImpl() {
		name="";
		enabled=false;
	}

	/**
	 * Copies through the getters, so the String reference is shared.
	 */
	private ShareImpl(Share qos) {
		name=qos.getName();
		enabled=qos.isEnabled();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public Share withName(String name) {
		ShareImpl result = new ShareImpl(this);
		result.name = name;
		return result;
	}

	@Override
	public Share withEnabled(boolean enabled) {
		ShareImpl result = new ShareImpl(this);
		result.enabled = enabled;
		return result;
	}

	@Override
	public void read(ChannelBuffer buffer) {
		enabled = BooleanSerializer.GetInstance().readValue(buffer);
		// Skips the three pad bytes written after the boolean, so the string is read from where
		// write() placed it.
		buffer.skipBytes( 3 );
		name = StringSerializer.GetInstance().readValue(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		BooleanSerializer.GetInstance().writeValue(buffer, isEnabled());
		buffer.writeZero( 3 );
		StringSerializer.GetInstance().writeValue(buffer, getName());
	}

	@Override
	public int PID() {
		return PID.PID_QUAVIVEX_SHARE;
	}

	@Override
	public Class<? extends QosPolicy> getPolicyClass() {
		return Share.class;
	}
}
