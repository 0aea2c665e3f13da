/*
 * QoS policy holding one flag, whether created entities are enabled automatically. The flag
 * defaults to true and goes on the wire through the shared BooleanCodec.
 * withAutoEnableCreatedEntities returns a new policy instead of changing this one.
 */
package com.quavivex.cafe.ddsi.policy;

import com.quavivex.cafe.ddsi.messages.parameters.BooleanCodec;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.EntityFactory;
import org.omg.dds.core.policy.QosPolicy;

public class EntityFactoryPolicy extends BaseQosPolicy implements EntityFactory {

	private static final long serialVersionUID = -6949300472837825570L;
	private boolean isAutoEnableCreatedEntities = true;
	
	public EntityFactoryPolicy() {
	}
	
	@Override
	public void read(ChannelBuffer buffer) {
		// The codec returns an Object that is cast to Boolean and unboxed, so read and write must
		// use the same codec for the value to round-trip.
		this.isAutoEnableCreatedEntities = (Boolean)BooleanCodec.getInstance().read(buffer);
	}

	@Override
	public void write(ChannelBuffer buffer) {
		BooleanCodec.getInstance().write(buffer, isAutoEnableCreatedEntities);
	}

	@Override
	public boolean isAutoEnableCreatedEntities() {
		return isAutoEnableCreatedEntities;
	}

	@Override
	public EntityFactory withAutoEnableCreatedEntities(boolean autoEnable) {
		EntityFactoryPolicy newPolicy = new EntityFactoryPolicy();
		newPolicy.isAutoEnableCreatedEntities = autoEnable;
		return newPolicy;
	}

	@Override
	public final int getParameterId() {
		return 0x800c;
	}

	@Override
	public final Class<? extends QosPolicy> getPolicyClass() {
		return EntityFactory.class;
	}
	
	@Override
	public String toString() {
		return "\tEntityFactory: " + "AccessScope = "
				+ this.isAutoEnableCreatedEntities;
	}
}
